/*
 * Shows the pathways found for a gene list in a Swing window and opens a chosen pathway in the
 * PathArt plugin. A constructor records the genes and any fold changes, which become up or down
 * marks, then starts a PathArtPathwayGetData thread. When that thread reports completion,
 * threadActionListener creates the frame, and buildupFrame turns the thread's result into a
 * sortable table through reorganizeDATA. Column 0 holds an array of gene JLabels drawn by
 * MyCellRenderer, and the other columns hold pathway fields. Mouse listeners on the table open
 * PathArt on a double click or show the copy/save popup, and FileAction routes menu, toolbar and
 * popup commands to copy, export or gene-list creation.
 */
package NCTR.compchem.pathart.pathway;
import NCTR.tablelib.ExcelAdapter;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.compchem.kegg.newconnectpathway.CreateSignificantGeneListFromPathway;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;

import com.jbl.pathArt.genericPlugin.PathartPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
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
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ConnectPathArtMapInterface {
  /**
   * Opens PathArt for the double-clicked row, reading the pathway name (column 1), organism (2),
   * physiology/disease name (3) and its kind (4) from the table model.
   */
  class HandleAction extends MouseAdapter {
    // Double click with the first button opens the pathway in PathArt
    @Override
    public void mouseReleased(MouseEvent e) {
      // Ignores clicks while an earlier showPathways call is still running; the flag is set just
      // before that call and cleared after it.
      if (PATHARTISRUNNING == true) {
        return;
      }

      if (e.getClickCount() < 2) {
        return;
      }

      if (e.getButton() != MouseEvent.BUTTON1) {
        return;
      }

      // saturn is created in buildupFrame, so this listener depends on the frame having been
      // built; the animation is stopped on both exits below.
      saturn.start();

      JTable mtable = (JTable) e.getSource();
      int row = mtable.rowAtPoint(new Point(e.getX(), e.getY()));
      AbstractTableModel atm = (AbstractTableModel) mtable.getModel();
      String tmp = (String) atm.getValueAt(row, 4);
      String dis = "";
      String phy = "";

      // Column 4 decides which argument gets the column 3 name: "Disease" fills dis, and any other
      // value fills phy, while the other one stays empty.
      if (tmp.equals("Disease")) {
        dis = ((String) atm.getValueAt(row, 3)).trim();
      } else {
        phy = ((String) atm.getValueAt(row, 3)).trim();
      }

      // check that the server is reachable
      try {
        // Opening a stream on the server URL serves as a reachability probe; any IOException
        // aborts with a message before the plugin is created.
        URL uu = new URL(url);
        uu.openStream();
      } catch (IOException ee) {
        JOptionPane.showMessageDialog(pathwayFrame, "Server failure", "Error",
            JOptionPane.INFORMATION_MESSAGE);
        saturn.stop();
        return;
      }

      // A new plugin is made on each double click and pointed at the same server URL that was
      // given to the constructor.
      pathartPlugin = new PathartPlugin();
      pathartPlugin.setServerURL(url);
      PATHARTISRUNNING = true;
      System.out.println("colun=" + ((String) atm.getValueAt(row, 2)).trim());
      System.out.println("dis=" + dis);
      System.out.println("phy" + phy);
      System.out.println("one" + ((String) atm.getValueAt(row, 1)).trim());

      pathartPlugin.showPathways(((String) atm.getValueAt(row, 2)).trim(), dis, phy,
          ((String) atm.getValueAt(row, 1)).trim());

      saturn.stop();
      PATHARTISRUNNING = false;
    }
  }

  /**
   * Runs copy for id 1 or export for id 2 on mouse release; any other id does nothing.
   */
  class PopupMenuAction extends MouseAdapter {
    int sel;

    public PopupMenuAction(int id) {
      sel = id;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      switch (sel) {
      case 1:
        copyData();
        break;
      case 2:
        SaveActionPerformed();
        break;
      default:
        break;
      }
    }
  }

  class PopupListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    /**
     * Checked on both press and release because platforms differ in which of the two events is the
     * popup trigger.
     */
    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        POPUPMENU.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  /**
   * Returns the list value itself as the cell component, so the list items must be JLabels, as
   * reorganizeDATA builds them; selection and focus are not drawn.
   */
  class myListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, // value
    // to
    // display
    int index, // cell index
    boolean isSelected, // is the cell selected
    boolean cellHasFocus) // the list and the cell have the focus
    {
      return (JLabel) value;
    }
  }

  class newWindowClosing extends WindowAdapter {
    // respond to user-initiated events on the window
    @Override
    public void windowClosing(WindowEvent e) {
      pathwayFrame.dispose();
    }
  }

  /**
   * Left-aligns the cell text; buildupFrame installs it on column 6, the Fisher P value.
   */
  class CenterRenderer extends DefaultTableCellRenderer {
    public CenterRenderer() {
      setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
          column);
      return this;
    }
  }

  /**
   * Draws the gene array of column 0 as a JList and sizes the row to fit it.
   */
  class MyCellRenderer extends JList implements TableCellRenderer {
    public MyCellRenderer() {
    }

    // Implement the one method defined by TableCellRenderer.
    public Component getTableCellRendererComponent(JTable mtable, Object value,
        boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
      if (isSelected) {
        setBackground(mtable.getSelectionBackground());
      } else {
        setBackground(Color.white);
      }

      // grow the row so that every gene label of the cell is visible
      int rowHight = mtable.getRowHeight() + mtable.getRowMargin() + 1;
      Object[] mlist = (Object[]) value;
      int fold = mlist.length;
      // Each label gets the default row height plus the margin plus one. With height 16 and margin
      // 1 that is 18 px per gene, so 3 genes make 54 px. Setting the height only when it differs
      // avoids starting a new layout on every paint.
      if (mtable.getRowHeight(rowIndex) != fold * rowHight) {
        mtable.setRowHeight(rowIndex, fold * rowHight);
      }

      setListData((Object[]) value);
      setCellRenderer(new myListCellRenderer());

      return this;
    }
  }

  /**
   * Edits a cell as plain text; the text in the area becomes the value handed back to the table.
   */
  class MyTextAreaEditor extends AbstractCellEditor implements TableCellEditor {
    JTextArea _textArea = new JTextArea();

    public MyTextAreaEditor() {
    }

    public Object getCellEditorValue() {
      return _textArea.getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column) {
      _textArea.setText((String) value);
      return _textArea;
    }
  }

  /**
   * Installed on column 0 by buildupFrame, it shows the cell's gene array in a JList while the
   * cell is being edited.
   */
  class MyListEditor extends AbstractCellEditor implements TableCellEditor {
    JList mlist = new JList();

    public MyListEditor() {
    }

    public Object getCellEditorValue() {
      return ((DefaultListModel) mlist.getModel()).toArray();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column) {
      mlist.setListData((Object[]) value);
      return mlist;
    }
  }

  /**
   * Receives the fetch thread's completion event. A command starting with "true" means the data is
   * ready, so the frame is built here; otherwise the command text is only printed.
   */
  class threadActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      String s = ae.getActionCommand();
      if (s.startsWith("true")) {
        // The frame must exist before buildupFrame runs, because buildupFrame adds the table,
        // toolbar and status bar to it.
        pathwayFrame = new JFrame("PathArt Pathways");
        ImageIcon foresticon = ImageIcons.getIcon("pathart.gif");
        pathwayFrame.setIconImage(foresticon.getImage());
        pathwayFrame.addWindowListener(new newWindowClosing());
        buildupFrame();
      } else {
        System.out.println("thread error=" + s);

        int index = s.indexOf("'");
      }
    }
  }

  /**
   * Shared by menu, toolbar and popup items. The one-argument constructor loads an icon named
   * after the action, and the two-argument one sets a tooltip instead.
   */
  class FileAction extends AbstractAction {
    FileAction(String name) {
      super(name);

      if (!name.equals("")) {
        ImageIcon imageicon = ImageIcons.getIcon(name);
        putValue(Action.SMALL_ICON, imageicon);
      }
    }

    FileAction(String name, String tooltip) {
      super(name);
      if (tooltip != null) {
        putValue(SHORT_DESCRIPTION, tooltip);
      }
    }

    private void showAbout(ActionEvent e) {
      JOptionPane.showMessageDialog((Component) e.getSource(),
          "Datamining Copyright Example Labs 2000", "About Decsion Forest",
          JOptionPane.INFORMATION_MESSAGE);
    }

    public void actionPerformed(ActionEvent e) {
      String name = (String) getValue(Action.NAME);
      // The action command is checked first because the "Create significant gene list ..." items
      // use saveAction as their listener, and a menu item's command is its own text, not the
      // action name. Other items fall back to the action name, so the popup "Save" item also
      // exports.
      if (e.getActionCommand().equals("Create significant gene list ...")) {
        CreateSignificantGeneListFromPathway.promptCreateSignificantGeneListAsync(
            pathwayFrame,
            (AbstractTableModel) ConnectPathArtMapInterface.this.table.getModel());
      } else if (name.equals("Export pathway data")) {
        SaveActionPerformed();
      } else if (name.equals("Copy")) {

        // copyData only checks that some rows are selected; the ExcelAdapter then does the
        // copying.
        if (!copyData()) {
          return;
        }

        excel.copyData();
      }
    }
  }

  /**
   * Holds the Copy, Save and Create significant gene list items, filled in by buildupFrame and
   * shown by PopupListener.
   */
  JPopupMenu POPUPMENU = new JPopupMenu();

  JTextField statusbar = new JTextField(" ");

  String genome;

  String genes;

  /**
   * Background fetch of the pathway data; reorganizeDATA and the status bar read its result after
   * it reports completion.
   */
  PathArtPathwayGetData cpt;

  JFrame pathwayFrame;

  JTable table;

  /**
   * True when the genes were given as integer locus IDs; reorganizeDATA then takes the fold change
   * key from inside the parentheses of each gene label.
   */
  boolean locusID = false;

  FileAction saveAction;

  FileAction copyAction;

  int totalGene;

  /**
   * Used only by showDialog; SaveActionPerformed creates its own chooser.
   */
  JFileChooser files = new JFileChooser(ArrayTrackDesk.getSharedInstance()
      .getFileBrowsingDir());

  String url;

  ExcelAdapter excel;

  boolean PATHARTISRUNNING = false;

  PathartPlugin pathartPlugin = null;

  animatedLabel saturn;

  String columnTitle = null;

  /**
   * Maps each gene key to "1" (up), "0" (down) or "N". It stays null when no fold changes are
   * supplied, which leaves the gene labels without icons.
   */
  HashMap FOLDCHANGE = null;

  /**
   * Starts the fetch for gene names without fold change data; the frame appears later, from
   * threadActionListener.
   */
  public ConnectPathArtMapInterface(String genes[], String geno, String sconn,
      String url) {
    genome = geno;
    this.url = url;

    columnTitle = "Gene Name";

    totalGene = genes.length;

    cpt = new PathArtPathwayGetData(genome, genes, sconn);
    cpt.addCompletionActionListener(new threadActionListener());
    cpt.start();

  }

  /**
   * Picks the up/down threshold: 0 if any value is negative, otherwise 1. For example, {-0.5, 1.2}
   * gives 0 and {0.5, 2.0} gives 1.
   */
  double detectFoldChange(double foldChange[]) {
    for (int i = 0; i < foldChange.length; i++) {
      if (foldChange[i] < 0) {
        return 0.0;
      }
    }

    return 1.0;
  }

  public ConnectPathArtMapInterface(String genes[], String geno, String sconn,
      String url, double[] foldChange) {
    genome = geno;
    this.url = url;

    columnTitle = "Gene Name";

    totalGene = genes.length;

    // Genes at or above the threshold map to "1" and genes below it map to "0"; with threshold 1,
    // 2.0 becomes "1" and 0.5 becomes "0". Only NaN fails both tests and gets "N". foldChange must
    // be at least as long as genes.
    if (foldChange != null) {
      FOLDCHANGE = new HashMap();

      double ret = detectFoldChange(foldChange);
      for (int i = 0; i < genes.length; i++) {
        if (foldChange[i] >= ret) {
          FOLDCHANGE.put(genes[i], "1");
        } else if (foldChange[i] < ret) {
          FOLDCHANGE.put(genes[i], "0");
        } else {
          FOLDCHANGE.put(genes[i], "N");
        }
      }
    }

    cpt = new PathArtPathwayGetData(genome, genes, sconn);
    cpt.addCompletionActionListener(new threadActionListener());
    cpt.start();
  }

  /**
   * Locus ID variant: the FOLDCHANGE keys are the IDs as decimal strings, matching the text that
   * reorganizeDATA cuts out of the parentheses.
   */
  public ConnectPathArtMapInterface(int genes[], String geno, String sconn,
      String url, double[] foldChange) // Locus ID
  {
    System.out.println("ConnectPathArtMapInterface()");

    locusID = true;
    genome = geno;
    this.url = url;

    columnTitle = "Gene Name(LocusID)";

    totalGene = genes.length;

    if (foldChange != null) {
      FOLDCHANGE = new HashMap();

      double ret = detectFoldChange(foldChange);
      for (int i = 0; i < genes.length; i++) {
        if (foldChange[i] >= ret) {
          FOLDCHANGE.put(String.valueOf(genes[i]), "1");
        } else if (foldChange[i] < ret) {
          FOLDCHANGE.put(String.valueOf(genes[i]), "0");
        } else {
          FOLDCHANGE.put(String.valueOf(genes[i]), "N");
        }
      }
    }

    cpt = new PathArtPathwayGetData(genome, genes, sconn);
    cpt.addCompletionActionListener(new threadActionListener());
    cpt.start();
  }

  /**
   * The icon is put on the action itself, so the toolbar buttons made later from the same action
   * also show it.
   */
  private JMenuItem addMenuItem(JMenu menu, // attach the menu item to this menu
      Action action, KeyStroke keystroke,
      // specify the key stroke to perform the action
      String icon) {
    ImageIcon micon = ImageIcons.getIcon(icon);
    JMenuItem item = menu.add(action);

    action.putValue(Action.SMALL_ICON, micon);
    item.setAccelerator(keystroke);

    return item;
  }

  private void ShowErrorMessage(String msg) {
    JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Returns false with a message when no rows are selected; callers copy only when it returns
   * true.
   */
  boolean copyData() {
    int[] rows = table.getSelectedRows();
    if (rows.length == 0) {
      JOptionPane.showMessageDialog(null, "No selected data", "Error",
          JOptionPane.INFORMATION_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * Turns each fetched row into a table row. Element 0, a newline-separated gene list, becomes a
   * sorted array of JLabels, and the remaining elements are copied unchanged as the pathway
   * columns.
   */
  Vector reorganizeDATA() {
    Vector mdata = cpt.getResult();

    Vector data = new Vector();

    String ssold = null;
    String ss = null;

    ImageIcon up = null;
    ImageIcon down = null;
    ImageIcon empty = null;
    String[] nameArr = null;

    if (FOLDCHANGE != null) {
      up = ImageIcons.getIcon("up.gif");
      down = ImageIcons.getIcon("down.gif");
      empty = ImageIcons.getIcon("empty.gif");
    }

    for (int i = 0; i < mdata.size(); i++) {
      Vector tmp = (Vector) mdata.elementAt(i);
      // Example: "b\na" splits into two tokens, which sort to {"a", "b"}.
      StringTokenizer st = new StringTokenizer((String) tmp.elementAt(0), "\n");

      nameArr = new String[st.countTokens()];
      // Both arrays are sized before any nextToken call, because countTokens shrinks as tokens are
      // read.
      Object[] obj = new Object[st.countTokens()];
      int j = 0;
      while (st.hasMoreTokens()) {
        nameArr[j] = st.nextToken();
        j++;
      }
      Arrays.sort(nameArr);

      j = 0;
      for (j = 0; j < nameArr.length; j++) {

        ssold = nameArr[j];

        if (locusID) {
          // the locus ID is written in parentheses after the gene name
          int id1 = ssold.indexOf("(");
          int id2 = ssold.indexOf(")");

          // For "TP53(7157)", the text between the first "(" and the first ")" gives "7157".
          ss = ssold.substring(id1 + 1, id2);
        } else {
          ss = ssold;
        }

        if (FOLDCHANGE != null) // has fold change data
        {
          // The key looked up in FOLDCHANGE chooses the up, down or empty icon, while the label
          // keeps the full gene text.
          if (((String) FOLDCHANGE.get(ss)).equals("1")) {
            obj[j] = new JLabel(ssold, up, SwingConstants.LEFT);
          }

          else if (((String) FOLDCHANGE.get(ss)).equals("0")) {
            obj[j] = new JLabel(ssold, down, SwingConstants.LEFT);
          } else {
            obj[j] = new JLabel(ssold, empty, SwingConstants.LEFT);
          }
        } else {
          obj[j] = new JLabel(ssold);
        }
      }

      Vector vtmp = new Vector();
      vtmp.addElement(obj);

      for (j = 1; j < tmp.size(); j++) {
        vtmp.addElement(tmp.elementAt(j));
      }

      data.addElement(vtmp);
    }

    return data;
  }

  /**
   * Must run after the fetch completes and after pathwayFrame is created; it also creates saturn,
   * which HandleAction uses.
   */
  public void buildupFrame() {
    // This column order fixes the indexes used elsewhere: 0 genes, 1 pathway name, 2 organism, 3
    // physiology/disease, 4 IS_PHYSIOLOGY, 6 Fisher P value.
    Vector name = new Vector(7);

    name.addElement(columnTitle);
    name.addElement("Pathway Name");
    name.addElement("Organism");
    name.addElement("Physiology/Disease");
    name.addElement("IS_PHYSIOLOGY");
    name.addElement("Pathway Type");
    name.addElement("Fisher P Value");

    Vector data = reorganizeDATA();

    newSetTable mTable = new newSetTable();
    mTable.setColumnNames(name);
    mTable.setDataSet(data);

    // The table shows the sorter, so table.getModel() in the listeners and in saveData returns the
    // sorter rather than mTable.
    TableSorter mpepsorter = new TableSorter(mTable);
    table = new JTable(mpepsorter);

    javax.swing.table.TableColumn column = table.getColumnModel().getColumn(0);
    MyListEditor area = new MyListEditor();
    column.setCellEditor(area);
    column.setCellRenderer(new MyCellRenderer());
    mpepsorter.setTableHeader(table.getTableHeader());

    // The initial sort is on column 6, the Fisher P value.
    mpepsorter.setSortingStatus(6, 1);

    excel = new ExcelAdapter(table);

    column = table.getColumnModel().getColumn(6);

    CenterRenderer centerRenderer = new CenterRenderer();

    column.setCellRenderer(centerRenderer);

    JScrollPane scroll = new JScrollPane(table);
    table.addMouseListener(new HandleAction());
    table.addMouseListener(new PopupListener());
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setRowSelectionAllowed(true);

    pathwayFrame.getContentPane().add(scroll, BorderLayout.CENTER);
    JToolBar toolBar = new JToolBar();
    JMenuBar menuBar = new JMenuBar();

    JMenu savemenu = new JMenu("Save");
    savemenu.setMnemonic(KeyEvent.VK_S);

    saveAction = new FileAction("Export pathway data",
        "Export pathway data to tab delimited text file");

    addMenuItem(savemenu, saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_S,
        ActionEvent.CTRL_MASK), "disk.gif");

    // Uses saveAction as its listener; FileAction tells this item apart by its action command.
    JMenuItem item1 = new JMenuItem("Create significant gene list ...");
    item1.addActionListener(saveAction);
    savemenu.add(item1);

    menuBar.add(savemenu);

    JMenu copymenu = new JMenu("Edit");
    copymenu.setMnemonic(KeyEvent.VK_E);

    copyAction = new FileAction("Copy", "Copy selected data");
    addMenuItem(copymenu, copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C,
        ActionEvent.CTRL_MASK), "copy.gif");

    menuBar.add(copymenu);

    ImageIcon icon = ImageIcons.getIcon("copy.gif");
    item1 = new JMenuItem("Copy", icon);
    item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
        ActionEvent.CTRL_MASK));
    item1.addActionListener(copyAction);
    POPUPMENU.add(item1);

    POPUPMENU.addSeparator();

    icon = ImageIcons.getIcon("disk.gif");
    item1 = new JMenuItem("Save", icon);
    item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
        ActionEvent.CTRL_MASK));
    item1.addActionListener(saveAction);
    POPUPMENU.add(item1);

    item1 = new JMenuItem("Create significant gene list ...");
    item1.addActionListener(saveAction);
    POPUPMENU.add(item1);

    POPUPMENU.setInvoker(table);

    pathwayFrame.setJMenuBar(menuBar);

    // The text is cleared so the toolbar shows only the icon that addMenuItem set on the action.
    JButton button = toolBar.add(saveAction);
    button.setText(null);
    button.setBorder(BorderFactory.createEmptyBorder());

    toolBar.addSeparator();

    button = toolBar.add(copyAction);
    button.setText(null);
    button.setBorder(BorderFactory.createEmptyBorder());

    toolBar.setRollover(true);

    saturn = new animatedLabel("saturnstatic.gif", "saturnani.gif");

    menuBar.add(Box.createHorizontalGlue());
    menuBar.add(saturn);

    pathwayFrame.getContentPane().add(toolBar, BorderLayout.NORTH);

    JTextField statusBar = new JTextField();

    statusBar.setEditable(false);
    // Found pathways is the number of rows built by reorganizeDATA.
    statusBar.setText("Total genes =" + totalGene + ", Found genes= "
        + cpt.getFoundGene() + ", Found pathways= " + data.size());
    statusBar.setBackground(new Color(223, 247, 242));
    pathwayFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);

    // the organism name is enclosed in quotes within the genome string
    int index = genome.indexOf("'") + 1;
    // The title takes the text after the first quote, up to but not including the last character;
    // the genome "'Homo sapiens'" gives "Homo sapiens".
    int llen = genome.length() - 1;
    pathwayFrame.setTitle("Pathart for " + genome.substring(index, llen));

    pathwayFrame.pack();
    pathwayFrame.setVisible(true);
  }

  /**
   * Configures the shared chooser and returns the chosen file, or null unless the user approves.
   */
  private File showDialog(String dialogTitle, String approveButtonText,
      String approveButtonTooltip, char approveButtonMnemonic, File file) {
    files.setDialogTitle(dialogTitle);
    files.setApproveButtonText(approveButtonText);
    files.setApproveButtonToolTipText(approveButtonTooltip);
    files.setApproveButtonMnemonic(approveButtonMnemonic);
    files.setFileSelectionMode(JFileChooser.FILES_ONLY);
    files.setSelectedFile(file);
    int result = files.showDialog(null, null);

    return result == JFileChooser.APPROVE_OPTION ? files.getSelectedFile() : null;
  }

  /**
   * A row with three genes yields three lines that repeat the same pathway fields. An IOException
   * is only printed, so the caller gets no failure signal.
   */
  private void saveData(File f) {
    try {
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
          f)));

      bw.write("Component Name \t Organism\t Physiology/Disease\t IS_PHYSIOLOGY\t Pathway Type\tFisher P Value\n");
      AbstractTableModel atm = (AbstractTableModel) table.getModel();

      // one output line per gene, followed by the pathway columns of its row
      for (int i = 0; i < atm.getRowCount(); i++) {
        Object[] mdata = (Object[]) atm.getValueAt(i, 0);
        for (int k = 0; k < mdata.length; k++) {
          JLabel lb = (JLabel) mdata[k];
          bw.write(lb.getText());

          for (int j = 1; j < atm.getColumnCount(); j++) {
            bw.write("\t" + atm.getValueAt(i, j).toString());
          }

          bw.write("\n");
        }

      }

      bw.close();
    } catch (IOException e) {
      System.out.println("File error: \n" + e);
    }

  }

  /**
   * Asks for a target file and stores its directory in the shared desk before writing.
   */
  void SaveActionPerformed() {
    JFileChooser filechooser = new JFileChooser(ArrayTrackDesk.getSharedInstance()
        .getFileBrowsingDir());

    int ret = filechooser.showSaveDialog(pathwayFrame);

    if (ret == JFileChooser.CANCEL_OPTION) {
      return;
    }

    File file = filechooser.getSelectedFile();
    ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(
        filechooser.getCurrentDirectory());
    if (file == null) {
      return;
    }

    if (file.exists()) {
      // The value 1 is JOptionPane.NO_OPTION, which leaves the existing file untouched.
      if (1 == JOptionPane.showConfirmDialog(null,
          file.getName() + " exists. Overwrite?", "Confirm Save as",
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
        return;
      }
    } else {
      // A new file name gets ".txt" appended, so "results" is saved as "results.txt"; an existing
      // file keeps its name.
      file = new File(file.getAbsolutePath() + ".txt");
    }

    saveData(file);
  }
}
