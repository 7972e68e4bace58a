/*
 * Takes a list of genes, given as integer IDs or as names, with optional fold changes, and shows
 * the KEGG pathways those genes fall into. Each constructor records the genome and connection
 * string and may build foldMap, which labels each gene up ("1"), down ("0") or "N". It then starts
 * a ConnectPathwayGetData worker whose completion event reaches threadActionListener. On success,
 * buildupFrame opens a window with a sortable table of genes per map, category and Fisher P value,
 * plus menus for exporting or creating a gene list. Double-clicking rows, or choosing "Show
 * pathway" from the popup menu, goes through clickOnTable, which builds a KEGG mark-pathway URL
 * per selected row and opens it in a browser.
 */
package NCTR.compchem.kegg.newconnectpathway;
import NCTR.tablelib.ExcelAdapter;
import NCTR.tablelib.SetTable;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ConnectPathwayMapInterface {

  /**
   * A Cell Renderer for the List: output format.
   */
  class MyCellRenderer
      extends JList
      implements TableCellRenderer
  {
    /**
     * Renders a cell holding an Object[] of JLabels as a vertical JList, one gene per line, so a
     * single table row can list every gene that hit a map.
     */
    public MyCellRenderer()
    {
    }

    /**
     *  Prepare the list of uneditable values for display
     */
    public Component getTableCellRendererComponent(JTable mtable,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int rowIndex,
                                                   int vColIndex)
    {
      // set the background of the list
      if (isSelected)
      {
        setBackground(mtable.getSelectionBackground());
      }
      else
      {
        setBackground(Color.white);
      }
      // set the desired row height on each update
      int rowHight = mtable.getRowHeight() + mtable.getRowMargin() + 1;
      // The cell value must be an Object[] whose length sets the row height; with 3 genes, a
      // default height of 16 and a margin of 1, each entry takes 18 pixels and the row becomes 54.
      Object[] mlist = (Object[]) value;
      int fold = mlist.length;
      // The height is set only when it differs, so painting a row whose height is already right
      // does not resize and repaint the table again.
      if (mtable.getRowHeight(rowIndex) != fold * rowHight)
      {
        mtable.setRowHeight(rowIndex, fold * rowHight);
      }
      setListData( (Object[]) value);
      // Entries are drawn by myListCellRenderer, which requires every element to be a JLabel.
      setCellRenderer(new myListCellRenderer());
      return this;
    }
  }

  //how label looks in the JList
  class myListCellRenderer
      extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(JList list,
                                                  Object value, // value to display
                                                  int index, // cell index
                                                  boolean isSelected, // is the cell selected
                                                  boolean cellHasFocus) // the list and the cell have the focus
    {
      // The JLabel stored in the data is returned as the component itself, so its own text, icon
      // and colours are shown and the list's selection and focus state are not applied.
      JLabel tsymbol = (JLabel) value;
      return (tsymbol);
    }
  }

  /**
   * The Editor to cell in the Table - Input format
   */
  class MyListEditor
      extends AbstractCellEditor
      implements TableCellEditor
  {
    JList mlist;
    public MyListEditor()
    {
      mlist = new JList();

    }

    /**
     *  Return the edited value of the cell.
     */
    public Object[] getCellEditorValue()
    {
      DefaultListModel model1 = (DefaultListModel) mlist.getModel();
      return model1.toArray();
    }

    /**
    * Set up and return the editor component for a Table cell.
    */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
      // The editor shows the cell's Object[] in its own JList, which has no link to the renderer.
      mlist.setListData( (Object[]) value);
      return mlist;
    }
  }

  /**
   *  A Cell Editor for the TextArea
   */
  class MyTextAreaEditor
      extends AbstractCellEditor
      implements TableCellEditor
  {
    JTextArea _textArea;
    public MyTextAreaEditor()
    {
      _textArea = new JTextArea();
    }
    /**
     *  Return the edited value of the cell.
     */
    public Object getCellEditorValue()
    {
      return _textArea.getText();
    }
    /**
  * Set up and return the editor component for a Table cell.
  */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
      // The cell value must be a String, or this cast throws a ClassCastException.
      _textArea.setText( (String) value);
      return _textArea;
    }
  }

  class CenterRenderer
      extends DefaultTableCellRenderer
  {
    public CenterRenderer()
    {
      super();
      // Despite the class name, text is aligned left; SetupTable uses this for the Fisher P value
      // column.
      setHorizontalAlignment(LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                          row, column);
      return this;
    }
  }

  //Threshold for up/down regulation: 0 if any fold change is negative, otherwise 1.
  double detectFoldChange(double[] foldChange)
  {
    for (int i = 0; i < foldChange.length; i++)
    {
      if (foldChange[i] < 0)
        return 0.0;
    }
    return 1.0;
  }

  /**
   * A single listener instance is registered with whichever ConnectPathwayGetData worker a
   * constructor starts.
   */
  ActionListener threadDone = new threadActionListener();
  JPanel panel = new JPanel();
  JScrollPane bigPane;
  JTextField statusbar = new JTextField(" ");
  boolean success;
  String genome;
  SetTable model;
  newSetTable headername;
  SetTable model1;
  SetTable cat;
  SetTable tableComp;
  JTable table;
  JTable header;
  /**
   * The background worker that queries the pathways; its results (genome, found-gene text, table
   * data, cat, nfoundGene) are read after it reports completion.
   */
  ConnectPathwayGetData cpt;

  Vector mapNames;
  Vector mapNo;
  Vector mapCat;
  Vector nocompound;
  Vector nctrCompound;

  Box box1 = Box.createVerticalBox();
  Color select;
  Box maps = Box.createVerticalBox();
  Box mapnumber = Box.createVerticalBox();
  Box compound = Box.createVerticalBox();
  Box compound_nctr = Box.createVerticalBox();
  JPopupMenu popup;
  String genes;

  JFrame pathwayFrame;
  /**
   * Starts as a prefix, and each constructor appends the input gene count and a comma before
   * handing it to the worker; buildupFrame later replaces it with the worker's getFoundGene() text
   * for the status bar.
   */
  String foundGene = "Input genes = ";
  String connectionString;
  int i;
  /**
   * Set to true by the integer-ID constructors only; clickOnTable checks it, but both of its
   * branches append the same down colour.
   */
  boolean bLocus = false;
  String columnTitle = null;
  boolean isMicrobeDB = false;

  /**
   * Maps each gene key (String.valueOf of the integer ID, or the gene name) to "1", "0" or "N"; it
   * stays null when no fold changes are supplied.
   */
  HashMap<String, String> foldMap = null;

  //Used for get additional species information
  java.sql.Connection curConn = null;

  /**
   * Create the pathway which can connect with KEGG: LocusTag version for Microbe database
   * @param geneids int[]
   * @param geno String : kegg species name
   * @param connstr String : connection from user for kegg
   * @param foldChange double[]: fold change of each gene
   * @param conn Connection to ArrayTrack database
   * @param _isMicrobeDB boolean
   */
  public ConnectPathwayMapInterface(int[] geneids, String geno,
                                    String connstr, double[] foldChange, Connection conn, boolean _isMicrobeDB)
  {
    // The flag must be set before init, because init reads it to choose the column title and
    // passes it to the worker.
    isMicrobeDB = _isMicrobeDB;
    init(geneids, geno, connstr, foldChange, conn);
  }

  /**
   * Create the pathway which can connect with KEGG: Entrez Gene ID version.
   * @param gene_names int[]
   * @param geno String
   * @param connstr String
   * @param foldChange double[]
   * @param conn Connection
   */
  public ConnectPathwayMapInterface(int[] gene_names, String geno,
                                    String connstr, double[] foldChange, java.sql.Connection conn)
  {
    // isMicrobeDB keeps its default of false here, so the table column shows Entrez IDs only.
    init(gene_names, geno, connstr, foldChange, conn);
  }

  @Deprecated
  public ConnectPathwayMapInterface(int[] gene_names, String geno,
                                    String connstr, double[] foldChange)
  {
    genome = geno;
    connectionString = connstr;
    columnTitle = "Gene name(EntrezGeneID)";
    bLocus = true;
    String sf = "";
    // An empty array is not excluded here, unlike in init; foldChange is indexed by gene position,
    // so it needs at least as many entries as gene_names.
    if (foldChange != null)
    {
      foldMap = new HashMap<String, String> (gene_names.length);
      double ret = detectFoldChange(foldChange);
      for (i = 0; i < gene_names.length; i++)
      {
        // NaN fails both comparisons, so only NaN values reach the "N" branch.
        if (foldChange[i] >= ret)
          sf = "1";
        else if (foldChange[i] < ret)
          sf = "0";
        else
          sf = "N";
        foldMap.put(String.valueOf(gene_names[i]), sf);
      }
    }
    // With 25 input genes, foundGene becomes "Input genes = 25,".
    foundGene += gene_names.length + ",";
    totalGene = gene_names.length;
    cpt = new ConnectPathwayGetData(genome, gene_names, foundGene, totalGene,
                                    connstr, foldMap);
    cpt.addCompletionActionListener(threadDone);
    cpt.start();
  }

  /**
   * Shared by the two Connection-taking constructors; foldMap is reset to null so no fold labels
   * exist unless a non-empty foldChange array is given.
   */
  public void init(int[] gene_names, String geno, String connstr,
                   double[] foldChange, Connection conn)
  {
    genome = geno;
    foldMap = null;
    connectionString = connstr;
    curConn = conn;
    if (isMicrobeDB)
      columnTitle = "Gene name(EntrezGeneID:LocusTag)";
    else
      columnTitle = "Gene name(EntrezGeneID)";
    bLocus = true;
    String sf = "";
    if (foldChange != null && foldChange.length > 0)
    {
      foldMap = new HashMap<String, String> (gene_names.length);
      // With {2.0, -1.5, 0.3} a negative value makes the threshold 0, giving "1", "0", "1"; with
      // ratios {2.0, 0.5} the threshold is 1, giving "1", "0".
      double ret = detectFoldChange(foldChange);
      for (i = 0; i < gene_names.length; i++)
      {
        if (foldChange[i] >= ret)
          sf = "1";
        else if (foldChange[i] < ret)
          sf = "0";
        else
          sf = "N";
        foldMap.put(String.valueOf(gene_names[i]), sf);
      }
    }
    foundGene += gene_names.length + ",";
    totalGene = gene_names.length;
    // This overload also passes the database connection and the microbe flag to the worker;
    // cpt.start() must follow addCompletionActionListener so that the completion event has a
    // listener.
    cpt = new ConnectPathwayGetData(genome, gene_names, foundGene, totalGene,
                                    connstr, foldMap, conn, isMicrobeDB);
    cpt.addCompletionActionListener(threadDone);
    cpt.start();
  }

  /**
   * @param gene_names String[]
   * @param geno String
   * @param connstr String
   */
  public ConnectPathwayMapInterface(String[] gene_names, String geno,
                                    String connstr)
  {
    // foldMap is still null here, so the worker receives no regulation labels and no gene is
    // coloured as down-regulated.
    genome = geno;
    connectionString = connstr;
    columnTitle = "Gene name";
    foundGene += gene_names.length + ",";
    totalGene = gene_names.length;
    cpt = new ConnectPathwayGetData(genome, gene_names, foundGene, totalGene,
                                    connstr,
                                    foldMap);
    cpt.addCompletionActionListener(threadDone);
    cpt.start();
  }

  /**
   * @param gene_names String[]
   * @param geno String
   * @param connstr String
   * @param foldChange double[]
   */
  public ConnectPathwayMapInterface(String[] gene_names, String geno,
                                    String connstr, double[] foldChange)
  {
    genome = geno;
    connectionString = connstr;
    columnTitle = "Gene name";
    String sf = "";
    if (foldChange != null)
    {
      foldMap = new HashMap<String, String> (gene_names.length);
      double ret = detectFoldChange(foldChange);
      // Gene names are used directly as foldMap keys, so clickOnTable finds a label only when the
      // text it extracts from a table entry equals the name.
      for (int i = 0; i < gene_names.length; i++)
      {
        if (foldChange[i] >= ret)
          sf = "1";
        else if (foldChange[i] < ret)
          sf = "0";
        else
          sf = "N";
        foldMap.put(gene_names[i], sf);
      }
    }
    foundGene += gene_names.length + ",";
    totalGene = gene_names.length;
    cpt = new ConnectPathwayGetData(genome, gene_names, foundGene, totalGene,
                                    connstr,
                                    foldMap);
    cpt.addCompletionActionListener(threadDone);
    cpt.start();
  }

  class threadActionListener
      implements ActionListener
  {
    public void actionPerformed(ActionEvent ae)
    {
      String s = ae.getActionCommand();
      // The worker reports success through an action command that starts with "true"; any other
      // command counts as no result.
      if (s.startsWith("true"))
      {
        genome = cpt.getGenome();
        if(curConn != null){
          // The title adds a taxonomy name looked up by KEGG species code, and only does so when a
          // database connection was supplied.
          pathwayFrame = new JFrame("KEGG Pathway(" + genome + ":"+ConnectPathwayMap.getTaxName_by_KeggSpecies(curConn,genome)+")");
        }else
        pathwayFrame = new JFrame("KEGG Pathway(" + genome + ")");

        ClassLoader classloader = getClass().getClassLoader();
        ImageIcon foresticon = new ImageIcon(classloader.getResource(
            "NCTR/compchem/kegg/newconnectpathway/pathway.gif"));

        pathwayFrame.setIconImage(foresticon.getImage());
        // On closing, the window is disposed.
        pathwayFrame.addWindowListener(new newWindowClosing());
        buildupFrame();
      }
      else
        if(isMicrobeDB){
          // The no-result message is shown only for the microbe database; other callers get no
          // feedback.
          JOptionPane.showMessageDialog(ArrayTrackDesk.
                                        getSharedInstance(),
                                        "There is no matching pathway information in the database for selected Genes.",
                                        "About Searching Result",
                                        JOptionPane.INFORMATION_MESSAGE);
        }
    }
  }

  /**
   * Try to build the frame.
   */
  public void buildupFrame()
  {
    int inset = 30;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window sits 30 pixels in from the top-left corner; on a 1920x1080 screen it is 1860 wide
    // and 680 high.
    pathwayFrame.setBounds(inset, inset,
                           screenSize.width - inset * 2,
                           screenSize.height - 400);

    foundGene = cpt.getFoundGene();

    //setup popup menu
    popup = new JPopupMenu();
    // The popup must exist before SetupTable runs, because SetupTable sets the table as its
    // invoker.
    JMenuItem menuItem = new JMenuItem("Show pathway");
    menuItem.addMouseListener(new popupHandler());
    popup.add(menuItem);

    JMenuBar menuBar = new JMenuBar();
    JMenu savemenu = new JMenu("Save");
    savemenu.setMnemonic('S');
    saveAction = new FileAction("Export pathway data",
                                "Export pathway data to tab delimited text file");
    // Bound to Ctrl+E with a disk icon loaded from the classpath.
    addMenuItem(savemenu, saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_E,
        KeyEvent.CTRL_MASK),
                "NCTR/compchem/kegg/newconnectpathway/disk.gif");
    savemenu.add(new FileAction("Create significant gene list...",
                                "Create a new significant gene list"));
    menuBar.add(savemenu);
    pathwayFrame.setJMenuBar(menuBar);

    // SetupTable must run before the table is added to the frame, since it assigns the table
    // field.
    SetupTable();
    pathwayFrame.getContentPane().add(new JScrollPane(table),
                                      BorderLayout.CENTER);
    statusbar.setText(foundGene);
    statusbar.setBackground(Color.white);
    statusbar.setForeground(Color.red);
    statusbar.setEditable(false);

    pathwayFrame.getContentPane().add(statusbar, BorderLayout.SOUTH);

    pathwayFrame.setVisible(true);
  }

  /**
   * return the status of finding the pathway information.
   * @return boolean
   */
  public boolean getResult()
  {
    return success;
  }

  void SetupTable()
  {
    //get data for category table
    Vector name = new Vector(6);
    name.addElement(columnTitle);
    name.addElement("Map");
    name.addElement("Category");
    name.addElement("Fisher P Value");
    newSetTable mTable = new newSetTable();
    mTable.setColumnNames(name);
    // The worker's DATA vector supplies one row per pathway map, matching the four column names
    // above.
    Vector data = cpt.getDATA();

    mTable.setDataSet(data);
    TableSorter mpepsorter = new TableSorter(mTable);
    // The JTable's model is the TableSorter, so later getValueAt calls return rows in the
    // displayed sort order.
    table = new JTable(mpepsorter);
    //setup cell_editor and cell_renderer
    TableColumn column = table.getColumnModel().getColumn(0);
    MyListEditor area = new MyListEditor();
    column.setCellEditor(area);
    // Column 0 holds an Object[] of gene JLabels per row, drawn as a list and edited with
    // MyListEditor.
    column.setCellRenderer(new MyCellRenderer());
    //left alignment for the P value column
    column = table.getColumnModel().getColumn(3);
    CenterRenderer centerRenderer = new CenterRenderer();
    column.setCellRenderer(centerRenderer);

    mpepsorter.setTableHeader(table.getTableHeader());
    // The table opens sorted on the Fisher P value column.
    mpepsorter.setSortingStatus(3, 1);

    //copy
    new ExcelAdapter(table);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setRowSelectionAllowed(true);
    // popupHandler reaches the table through the popup's invoker, so this link is required.
    popup.setInvoker(table);
    table.addMouseListener(new HandleAction());
    table.addMouseListener(new PopupListener());

  }

  class popupHandler
      extends MouseAdapter
  {
    public void mouseReleased(MouseEvent e)
    {
      //equals to e.getComponent()
      JMenuItem mi = (JMenuItem) e.getSource();
      // The menu item's parent is the popup, and its invoker is the table set in SetupTable.
      JPopupMenu pm = (JPopupMenu) mi.getParent();
      JTable table = (JTable) pm.getInvoker();
      int[] rows = table.getSelectedRows();
      // With no rows selected, a message is shown and no URL is built.
      if (rows.length == 0)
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

  private void showPathway(String q)
  {
    LaunchBrowser.showURLByDesktop(q);
    System.out.println("After  lauch browser=" + q);
  }

  class PopupListener
      extends MouseAdapter
  {
    public void mousePressed(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e)
    {
      if (e.isPopupTrigger())
        popup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  class HandleAction
      extends MouseAdapter
  {
    public void mouseReleased(MouseEvent e)
    {
      // Only double-clicks with the left button open pathways; single clicks keep normal row
      // selection.
      if (e.getClickCount() < 2)
      {
        return;
      }
      if (e.getButton() != MouseEvent.BUTTON1)
        return;
      JTable mtable = (JTable) e.getSource();
      clickOnTable(mtable);
    }
  }

  //Used in HandleAction and popupHandler
  void clickOnTable(JTable mtable)
  {
    String q;
    // Selected rows come from the table field, while values come from the passed table's model;
    // both refer to the same table in the shown callers.
    int[] arrayRow = table.getSelectedRows();
    AbstractTableModel atm = (AbstractTableModel) mtable.getModel();
    for (int i = 0; i < arrayRow.length; i++)
    {
      int row = arrayRow[i];
      String mapid = (String) atm.getValueAt(row, 1);
      int index = mapid.lastIndexOf("(");
      // Takes the 8 characters after the last "(" in the map column, so "Glycolysis(hsa00010)"
      // gives "hsa00010"; fewer than 8 characters after "(" throws
      // StringIndexOutOfBoundsException.
      mapid = mapid.substring(index + 1, index + 9);

      //look for objects in column 0
      Object[] mdata = (Object[]) atm.getValueAt(row, 0);
      // The URL path starts with the map ID and a default colour for marked genes; each gene ID is
      // then appended as its own path segment.
      q = mapid + "/default%3dpink";
      String downColor = "%09%237FC9FF,black";
      String loc;
      //process down-regulated genes
      for (int j = 0; j < mdata.length; j++)
      {
        JLabel label = (JLabel) mdata[j];
        String stmp = label.getText();
        int nloc;
        if(isMicrobeDB){
          // For the microbe database the ID is taken after ":", otherwise after "(".
          nloc = stmp.indexOf(":");
        }else
          nloc = stmp.indexOf("(");
        String geneSymbol = stmp.substring(0, stmp.indexOf("("));
        loc = stmp.substring(nloc + 1);
        // The closing parenthesis is dropped, so "TP53(7157)" yields "7157"; for the microbe
        // format "x(123:b0001)" it yields "b0001".
        loc = loc.substring(0, loc.length() - 1);
        q += ("/" + loc);
        if (foldMap != null)
        {
          System.out.println("foldMap size  = " + foldMap.size());
          // A gene found in foldMap with "0" (down-regulated) gets the down colour suffix after
          // its ID; unknown, "1" and "N" genes keep the default colour.
          String ts = (String) foldMap.get(loc);
          if (ts != null)
          {
            if (bLocus)
            {
              if (ts.equals("0"))
                q += downColor;
            }
            else
            {
              if (ts.equals("0"))
                q += downColor;
            }
          }
        }
      }
      // The base mark-pathway URL is prepended last, so each selected row opens one browser page.
      q = pathway + q;
      //lauch browser to show the pathway
      showPathway(q);

    }

  }

  class newWindowClosing
      extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      pathwayFrame.dispose();
    }
  }

  /**
   * One chooser is kept for the frame's lifetime and starts in the user's home directory;
   * showDialog reconfigures it on every call.
   */
  JFileChooser files = new JFileChooser(System.getProperty("user.home"));
  int whichID;
  String tail = "&default=yellow";

  FileAction saveAction;
  int totalGene;
  /**
   * Base of the KEGG mark-pathway URL that clickOnTable completes with a map ID and gene IDs.
   */
  String pathway="http://www.genome.jp/kegg-bin/mark_pathway_www?@";

  private File showDialog(String dialogTitle, String approveButtonText,
                          String approveButtonTooltip,
                          char approveButtonMnemonic, File file)
  {
    // Set dialog text.
    files.setDialogTitle(dialogTitle);
    files.setApproveButtonText(approveButtonText);
    files.setApproveButtonToolTipText(approveButtonTooltip);
    files.setApproveButtonMnemonic(approveButtonMnemonic);

    // Set selection mode to files only.
    files.setFileSelectionMode(JFileChooser.FILES_ONLY);

    // Set selected file.
    files.setSelectedFile(file);

    // Show dialog, and return selected file if valid.
    int result = files.showDialog(null, null);
    // A null result means the user cancelled or dismissed the chooser.
    return (result == JFileChooser.APPROVE_OPTION) ? files.getSelectedFile() : null;
  }

  public void SaveActionPerformed()
  {
    File file;

    file = showDialog("Export data", "Save", "Save pathway data", 's', null);

    if (file == null)
    {
      return;
    }

    if (file.exists())
    {
      // Only an explicit No cancels; Yes or closing the dialog goes on to overwrite.
      if (JOptionPane.showConfirmDialog(null,
                                        file.getName() + " exists. Overwrite?",
                                        "Confirm Save as",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
      {
        return;
      }
    }
    else
    {
      // A file that does not exist yet always gets ".txt" appended, so choosing "results" writes
      // "results.txt".
      file = new File(file.getAbsolutePath() + ".txt");
    }
    saveData(file);
  }

  private void saveData(File f)
  {
    try
    {

      // Writes with the platform default charset.
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new
          FileOutputStream(f)));
      bw.write("Gene name \tMap title\tCategory\tFisher P value\n");

      AbstractTableModel atm = (AbstractTableModel) table.getModel();
      for (int i = 0; i < atm.getRowCount(); i++)
      {
        Object[] mdata = (Object[]) atm.getValueAt(i, 0);
        // Writes one line per gene rather than per table row, so a map hit by 3 genes produces 3
        // lines that repeat its map, category and P value.
        for (int k = 0; k < mdata.length; k++)
        {
          JLabel lb = (JLabel) mdata[k];
          bw.write(lb.getText());
          for (int j = 1; j < atm.getColumnCount(); j++)
          {
            // Columns come from the sorter model, so the file follows the on-screen sort order.
            bw.write("\t" + atm.getValueAt(i, j).toString());
          }
          bw.write("\n");
        }
      }
      bw.close();
    }
    catch (IOException e)
    {
      // Errors are only printed to standard output; the user is not told that the export failed.
      System.out.println("File error: \n" + e);
    }
  }

  private JMenuItem addMenuItem(JMenu menu, Action action, KeyStroke keystroke,
                                String icon)
  {
    ClassLoader classloader = this.getClass().getClassLoader();
    ImageIcon micon = new ImageIcon(classloader.getResource(icon));
    JMenuItem item = menu.add(action);
    // The icon is set on the action, so the menu item created from it shows the icon as well.
    action.putValue(Action.SMALL_ICON, micon);
    item.setAccelerator(keystroke);
    return item;
  }

  class FileAction
      extends AbstractAction
  {
    FileAction(String name)
    {
      super(name);
      // This constructor treats the name as a classpath resource path for an icon, unless the name
      // is empty.
      if (!name.equals(""))
      {
        ClassLoader classloader = this.getClass().getClassLoader();
        ImageIcon imageicon = new ImageIcon(classloader.getResource(name));
        putValue(SMALL_ICON, imageicon);
      }
    }

    FileAction(String name, String tooltip)
    {
      super(name);
      if (tooltip != null)
      {
        putValue(Action.SHORT_DESCRIPTION, tooltip);
      }
    }

    public void actionPerformed(ActionEvent e)
    {
      // The action's display name chooses what it does, so renaming a menu item without changing
      // these strings disables it.
      String name = (String) this.getValue(Action.NAME);
      if (name.equals("Export pathway data"))
        SaveActionPerformed();
      else if (name.equals("Create significant gene list..."))
        CreateSignificantGeneListFromPathway.promptCreateSignificantGeneListAsync(pathwayFrame,(AbstractTableModel) table.getModel());
      else if (name.equals("Statistics on pathway"))
      {
        AbstractTableModel atm = (AbstractTableModel) table.getModel();
        // The row count comes from the worker's cat table, while values are read from the
        // displayed table at the same row indexes.
        int nPathway = cpt.cat.getRowCount();
        int nFound = cpt.nfoundGene;
        int nNotFound = totalGene - nFound;
        try
        {
          BufferedWriter br = new BufferedWriter(new FileWriter("d:\\pathway.txt"));
          br.write("ratio\tNumber of genes\tMap\tCategory\tp values\n");
          for (int i = 0; i < nPathway; i++)
          {
            String mapID = atm.getValueAt(i, 1).toString();
            String catName = atm.getValueAt(i, 2).toString();
            String pV = atm.getValueAt(i, 3).toString();
            Object[] obj = (Object[]) atm.getValueAt(i, 0);
            int nGenes = obj.length;
            // The ratio is this map's genes over all found genes; 5 of 40 gives 0.125, and with 0
            // found the double division yields Infinity instead of throwing.
            double ratio = (double) nGenes / (double) nFound;
            br.write(String.valueOf(ratio) + "\t");
            br.write(String.valueOf(nGenes) + "\t");
            br.write(mapID + "\t");
            br.write(catName + "\t");
            br.write(pV + "\n");
          }
          // The final line gives found, not-found and total counts; 40 found out of 50 writes
          // "40\t10\t50".
          br.write(String.valueOf(nFound) + "\t" + String.valueOf(nNotFound) +
                   "\t" +
                   String.valueOf(totalGene));
          br.close();

        }
        catch (IOException er)
        {
          System.out.println(er.getMessage());
        }
      }

    }
  }
}
