/*
 * Builds and runs an internal desktop window that lists the pathway or Gene Ontology terms chosen
 * in a SysTox Venn diagram. Each of the two or three input lists gets one gene column and one
 * Fisher exact p-value column, with an optional summary tab and a bar chart above the tabs.
 * getModel turns a set of map keys into a table model, computes right-tail p-values from list and
 * background counts, and stores them back on each SysToxMap; the summary build later reads those
 * stored values. show wires the table to a TableSorter, colored headers, stacked-label cells and
 * one shared mouse handler. Column hiding relies on column maps captured right after each table
 * gets its model, and saving writes tab-separated text whose gene directions are read from the
 * label icons.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.FisherExactTest;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.tablelib.SortEvent;
import NCTR.tablelib.SortListener;
import NCTR.tablelib.TableSorter;
import NCTR.util.swing.SearchTableDialog;

import com.jbl.pathArt.genericPlugin.PathartPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table view of the SysTox Venn diagram selection: a data table, an optional
 * summary table and a bar chart.
 */
public class SysToxTablesView implements ActionListener, SortListener
{
    /**
     * Tab 0 is always the data panel and tab 1, when present, the summary; the save, search, link,
     * sort and mouse handlers pick their table by this index, so the tab order must not change.
     */
    protected JTabbedPane tabbedPane;
    protected JSplitPane splitPane;
    protected SysToxBarChartPanel chartPanel;    // holds the bar chart
    /**
     * Captured once in show after the frame is made visible, and handed to the chart through
     * getGraphics.
     */
    protected Graphics g;                        // graphics of the table frame

    protected MyTable dataTable;
    protected JTable sumTable;
    /**
     * Column identifier, which is the header name, mapped to its TableColumn. It is captured while
     * every column is still shown, so displayColumn can re-add a column that hideColumn removed;
     * sumTableColumnMap stays null until the summary tab is first built.
     */
    protected HashMap dataTableColumnMap;
    protected HashMap sumTableColumnMap;

    protected MouseAdapter ma;
    protected TableCellRenderer headerRenderer;
    /**
     * Unsorted model behind the data table's sorter; modifyModel rewrites its gene cells in place
     * when the display-name box is toggled.
     */
    protected DefaultTableModel pDataModel;
    protected DefaultTableModel sumModel;
    /**
     * View command passed to the per-array-type count lookups and, in GO mode, used to keep only
     * process, function or component terms.
     */
    protected String viewCmd;

    // ------------    Constant     ------------------------------------
    public static final String SAVE_TOXMAP_TABLE_CMD       = "save tox map table";
    public static final String SEARCH_CMD   				= "Search tox table view";
    /**
     * All four pathway link commands begin with PATHWAY_LINK_CMD, which actionPerformed depends on
     * when it tests with startsWith.
     */
    public static final String PATHWAY_LINK_CMD            = "link pathway";
    public static final String PATHWAY_LINK_A_CMD        = "link pathway for A";
    public static final String PATHWAY_LINK_B_CMD        = "link pathway for B";
    public static final String PATHWAY_LINK_C_CMD        = "link pathway for C";
    /**
     * Display modes for setDisplayMode; ALL is compared by identity there, so callers must pass
     * this constant and not an equal string.
     */
    public static final String ALL                      = "ALL";
    public static final String A                        = "A";
    public static final String B                        = "B";
    public static final String C                        = "C";

    protected String displayMode = ALL;
    /**
     * Scientific notation with up to three fraction digits and grouping off; for example,
     * 0.000123456 is formatted as 1.235E-4.
     */
    public DecimalFormat nFmt;

    /**
     * Copied from the diagram. The code branches on By GeneOntology, By KEGG and By PATHART, and
     * in GO mode the sysMap key sits in column 1 (the GO id) rather than column 0.
     */
    public String matchBy;

    /**
     * Size of each input list, used as the list-side total of each Fisher table; zero marks an
     * empty list and keeps its letter out of abc.
     */
    public int aRnum = 0;
    public int bRnum = 0;
    public int cRnum = 0;

    /**
     * Gene name mapped to fold value for each list; values are parsed with Double.valueOf when
     * labels are built, so each one must print as a number.
     */
    public HashMap aFoldMap, bFoldMap, cFoldMap;
    /**
     * True when any fold value of that list prints with a leading minus sign. This switches the
     * direction icons from ratio mode, where below 1 means down, to signed mode, where below 0
     * means down.
     */
    public boolean aMinusFold, bMinusFold, cMinusFold;

    public HashMap<String,SysToxMap> sysMap;     // link to the generated map
    /**
     * Keys of the rows last built, in row order; it is replaced by every model build and by
     * sortFinished, so it follows whichever table was built or sorted last.
     */
    public ArrayList mapKeyList;

    SysToxVennDiagram stvd;

    JCheckBox display_name_opt;
    /**
     * Letters of the lists with at least one row, kept in A, B, C order and filled once in the
     * constructor.
     */
    public ArrayList abc;

    // a, b, c - a is first column
    public static final String PinkColorHex = "FFC0CB";
    public static final String YellowDarkColorHex = "EEDD82";
    public static final String BlueDarkColorHex = "87CEEB";
    public static final String BlueColorHex = "00FFFF";

    /**
     * These fields are static, so setColorsBySigListsType recolors headers and menu icons for
     * every open view, not only this one.
     */
    public static Color aColColor = Color.decode("0x"+ PinkColorHex);
    public static Color bColColor = Color.decode("0x"+ YellowDarkColorHex);
    public static Color cColColor = Color.decode("0x"+ BlueDarkColorHex);
    public static ImageIcon aColIcon = ImageIcons.getPinkIcon();
    public static ImageIcon bColIcon = ImageIcons.getYellowIcon();
    public static ImageIcon cColIcon = ImageIcons.getBlueIcon();

    /**
     * Hex codes prefixed with %23, the percent-encoded hash sign, so they can go inside URLs; the
     * C entry uses BlueColorHex while the C header color uses BlueDarkColorHex.
     */
    public static String aColURLColor = "%23"+ PinkColorHex;
    public static String bColURLColor = "%23"+ YellowDarkColorHex;
    public static String cColURLColor = "%23"+ BlueColorHex;

    String aColName, bColName, cColName;       // setup in the initialization

    /**
     * Header prefixes for p-value and count columns. ColorHeaderRenderer and the show and hide
     * methods rebuild column names from these prefixes, so changing one also changes every column
     * lookup.
     */
    public static final String pre_data    = "P ";
    public static final String pre_sum     = "mi|ni ";     // number of input genes|total number of genes in a pathway

    // ------------    Data         ------------------------------------
    int num_set;

    /**
     * Copies counts, fold maps and column names from the diagram and opens the window only when
     * display is true; with display false the object can still serve getFullSysToxTableModel
     * without a frame. The view has three sets only when the diagram has a set C.
     */
    public SysToxTablesView(String cmd, SysToxVennDiagram s, boolean display)
    {
        this.viewCmd = cmd;
        this.stvd = s;
        this.matchBy = stvd.matchBy;
        this.sysMap = stvd.getSysMap();
        aRnum = stvd.aRnum;
        bRnum = stvd.bRnum;
        cRnum = stvd.cRnum;
        num_set = (stvd.getSetC() == null) ? 2 : 3;
        aColName = stvd.getATable().getName();
        bColName = stvd.getBTable().getName();
        cColName = stvd.getCTable().getName();

        abc = new ArrayList();                  // non-empty sets only
        if (aRnum > 0)  abc.add(A);
        if (bRnum > 0)  abc.add(B);
        if (cRnum > 0)  abc.add(C);

        aFoldMap = stvd.aFoldMap;
        bFoldMap = stvd.bFoldMap;
        cFoldMap = stvd.cFoldMap;

        // Computed once here from the maps as they are now; the flags are not recomputed later.
        aMinusFold = isMinusFold(aFoldMap);
        bMinusFold = isMinusFold(bFoldMap);
        cMinusFold = isMinusFold(cFoldMap);

        // Shared by MyTableCellRenderer and getString, so every p-value on screen uses this one
        // format.
        nFmt = new DecimalFormat("0.###E0");
        nFmt.setGroupingUsed(false);

        // Colors are reassigned only when all three list types are known; otherwise the static
        // colors keep whatever an earlier view set.
        if (stvd.a_SigListType!=null && stvd.b_SigListType!=null && stvd.c_SigListType!=null)
        {
            setColorsBySigListsType(stvd.a_SigListType, stvd.b_SigListType, stvd.c_SigListType);
        }

        // show needs every field above, so it must stay the last step.
        if (display)    show();
    }

	/**
	 * Return the table model built from the full set (instead of the selected set).
	 * @param view_cmd view command
	 * @return the table model
	 */
    public DefaultTableModel getFullSysToxTableModel(String view_cmd)
    {
    	// Stores the command first so later rebuilds in this view use the same one; rows come from
    	// the full set rather than the selection, with gene names shown and p-values computed.
    	setViewCmd(view_cmd);
		Set<String> sel_set = stvd.getFullSet();
		return getModel(sel_set, num_set, true, true, false, view_cmd);
    }

    /**
     * Based on the sig list types, set colors, icons and URL colors of columns a, b, c
     * so that a metabolism list is shown in blue.
	 *
	 * @param slt_a
	 * @param slt_b
	 * @param slt_c
	 */
	public void setColorsBySigListsType(SigGeneList.SigListType slt_a, SigGeneList.SigListType slt_b, SigGeneList.SigListType slt_c)
	{
		// case 1 : a is metabolism
		if (slt_a != null && slt_a == SigGeneList.SigListType.METABOLISM)
		{
			// The metabolism list always gets blue, and the other two colors rotate so that pink,
			// yellow, blue keeps its cyclic order. A is tested first, so if both A and B are
			// metabolism lists, A gets blue.
			aColColor = Color.decode("0x"+ BlueDarkColorHex);
            bColColor = Color.decode("0x"+ PinkColorHex);
            cColColor = Color.decode("0x"+ YellowDarkColorHex);
            aColIcon = ImageIcons.getBlueIcon();
            bColIcon = ImageIcons.getPinkIcon();
            cColIcon = ImageIcons.getYellowIcon();
            aColURLColor = "%23"+ BlueColorHex;
            bColURLColor = "%23"+ PinkColorHex;
            cColURLColor = "%23"+ YellowDarkColorHex;
		}
		else
		{
			// case 2 : b is metabolism
			if (slt_b != null && slt_b == SigGeneList.SigListType.METABOLISM)
			{
				// B is metabolism: A becomes yellow, B blue and C pink.
				aColColor = Color.decode("0x"+ YellowDarkColorHex);
                bColColor = Color.decode("0x"+ BlueDarkColorHex);
                cColColor = Color.decode("0x"+ PinkColorHex);
                aColIcon = ImageIcons.getYellowIcon();
                bColIcon = ImageIcons.getBlueIcon();
                cColIcon = ImageIcons.getPinkIcon();
                aColURLColor = "%23"+ YellowDarkColorHex;
                bColURLColor = "%23"+ BlueColorHex;
                cColURLColor = "%23"+ PinkColorHex;
			}
			else
			{
					// seq : A, B, C (original)
					aColColor = Color.decode("0x"+ PinkColorHex);
		            // Neither A nor B is metabolism: the default order is restored, which also
		            // clears colors left by an earlier view because the fields are static.
		            bColColor = Color.decode("0x"+ YellowDarkColorHex);
		            cColColor = Color.decode("0x"+ BlueDarkColorHex);
		            aColIcon = ImageIcons.getPinkIcon();
		            bColIcon = ImageIcons.getYellowIcon();
		            cColIcon = ImageIcons.getBlueIcon();
		            aColURLColor = "%23"+ PinkColorHex;
		            bColURLColor = "%23"+ YellowDarkColorHex;
		            cColURLColor = "%23"+ BlueColorHex;
			}
		}
	}


    public void show()
    {
        // The selected keys are read once; the summary listener below captures this same set, so
        // later selections in the diagram do not change an open window.
        Set<String> sel_set = stvd.getSelectedSet();
        pDataModel = getModel(sel_set, num_set, true, true, false, viewCmd);
        // Resizable, closable, maximizable and iconifiable frame, added to the shared desktop
        // before it is filled.
        JInternalFrame table_frame = new JInternalFrame("SysToxTable "+ matchBy, true, true, true, true);
        ArrayTrackDesk.getSharedInstance().getDesktopPane().add(table_frame);

        ArrayTrackDesk.getSharedInstance().toFront();

        // create tool bar
        JToolBar tb = new JToolBar();
        JButton save_btn = new JButton(ImageIcons.getSaveIcon());
        save_btn.setActionCommand(SAVE_TOXMAP_TABLE_CMD);
        save_btn.addActionListener(this);
        save_btn.setMargin(new Insets(0,0,0,0));

        JButton search_btn = new JButton(ImageIcons.getSearchIcon());
        search_btn.setActionCommand(SEARCH_CMD);
        search_btn.addActionListener(this);
        search_btn.setMargin(new Insets(0,0,0,0));

        tb.add(save_btn);
        tb.add(search_btn);
        // A zero minimum size lets the split pane or frame shrink without the toolbar holding them
        // open.
        tb.setMinimumSize(new Dimension(0, 0));

        // -- table options
        display_name_opt = new JCheckBox("Display gene name", true);
        JCheckBox show_summ_opt = new JCheckBox("Display summary table", false);

        // -- data table
        dataTable = new MyTable();

        // do not allow changing column order
        dataTable.getTableHeader().setReorderingAllowed(false);

		// ----------------- Table Content ------------------------------------------

        TableSorter data_table_sorter = new TableSorter(pDataModel);
        // connects the table sorter to the table header
        data_table_sorter.addSortListener(this);
        // The sorter learns its header before it becomes the table model, so header clicks sort
        // the rows; each finished sort calls back sortFinished to reorder the chart.
        data_table_sorter.setTableHeader(dataTable.getTableHeader());
        dataTable.setModel(data_table_sorter);

        // set cell renderer
        dataTable.setCellRenderers();
        // Taken after the sorter is installed and before any column is hidden, so the map holds
        // every column; later hiding and showing depend on this.
        dataTableColumnMap = getColMap(dataTable);

        // set table header color
        dataTable.getTableHeader().setDefaultRenderer(new ColorHeaderRenderer(
                dataTable.getTableHeader().getDefaultRenderer()));

        // set table layout
        JScrollPane data_table_scroller = new JScrollPane(dataTable);
        data_table_scroller.setPreferredSize(new Dimension(500, 400));

        // -- table options panel
        JPanel opt_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        opt_panel.add(display_name_opt);
        opt_panel.add(show_summ_opt);

        // -- data panel
        JPanel data_panel = new JPanel(new BorderLayout());
        data_panel.add(opt_panel, BorderLayout.NORTH);
        data_panel.add(data_table_scroller, BorderLayout.CENTER);

        // *** tab pane ***
        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
        tabbedPane.add("Data", data_panel);

        // -------------------------------------------- split pane -----------------
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The tabs go in the bottom half; showBarChart later fills the top half, so splitPane must
        // exist before that call.
        splitPane.setBottomComponent(tabbedPane);
        splitPane.setOneTouchExpandable(true);

        // set table viewer layout
        table_frame.getContentPane().setLayout(new BorderLayout());
        table_frame.getContentPane().add(tb, BorderLayout.NORTH);
        table_frame.getContentPane().add(splitPane, BorderLayout.CENTER);
        table_frame.setSize(new Dimension(700, 600));
        table_frame.setVisible(true);
        table_frame.validate();
        // The frame is shown before its graphics are read and before the chart is built, since
        // both need the frame on screen.
        table_frame.show();

        // ---------------------------------------------------------------------
        g = table_frame.getGraphics();
        // Builds the chart only after splitPane and graphics are in place.
        showBarChart();

        // ----------------- Event Handler ------------------------------------------
        show_summ_opt.addItemListener(new ItemListener()
        {
            // Runs on both checking and unchecking, and each run rebuilds the Summary tab from
            // scratch. It passes p_value false and sum true, so it reads the p-values stored on
            // each SysToxMap by the data build instead of computing new ones.
            public void itemStateChanged(ItemEvent ie)
            {
                ArrayTrackDesk.getSharedInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                System.out.println("!!!"+ viewCmd);
                sumModel = getModel(sel_set, num_set, true, false, true, viewCmd);
                TableSorter sum_table_sorter = new TableSorter(sumModel);
                // Sorting the summary also triggers sortFinished, which then reads keys from
                // whichever tab is in view.
                sum_table_sorter.addSortListener(SysToxTablesView.this);
                // create table
                sumTable = new JTable()
                {
                    public boolean isCellEditable(int rix, int cix)
                    {
                        return false;
                    }
                };

                // ma is assigned later in show, but this listener fires only after show returns,
                // so the shared mouse handler is set by then.
                sumTable.addMouseListener(ma);
                // do not allow changing column order
                sumTable.getTableHeader().setReorderingAllowed(false);

                // connects the table sorter to the table header
                sum_table_sorter.setTableHeader(sumTable.getTableHeader());
                sumTable.setModel(sum_table_sorter);
                sumTableColumnMap = getColMap(sumTable);

                // set table layout
                JScrollPane sum_table_scroller = new JScrollPane(sumTable);
                sum_table_scroller.setPreferredSize(new Dimension(500, 400));

                sumTable.setColumnSelectionAllowed(false);
                sumTable.setRowSelectionAllowed(true);
                sumTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                // Ctrl+Find opens the search dialog on whichever table is in view.
                sumTable.registerKeyboardAction(SysToxTablesView.this, SysToxTablesView.SEARCH_CMD,
                                               KeyStroke.getKeyStroke(KeyEvent.VK_FIND, Event.CTRL_MASK),
                                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                // set cell renderer
                setMyTableCellRenderer(sumTable);

                // set table header color
                sumTable.getTableHeader().setDefaultRenderer(new ColorHeaderRenderer(
                        sumTable.getTableHeader().getDefaultRenderer()));

                // -- summary panel
                JPanel sumPanel = new JPanel(new BorderLayout());
                sumPanel.add(sum_table_scroller, BorderLayout.CENTER);

                // Drops any earlier summary so that tab 1 is always the newest summary.
                if (tabbedPane.getComponentCount() > 1)     tabbedPane.remove(1);
                tabbedPane.add("Summary", sumPanel);
                ArrayTrackDesk.getSharedInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // keep the selection from the data table
                ArrayList<String> sel_list = new ArrayList<String>();
                // The data-table selection is carried over by matching column-0 values; each
                // selected title is compared with every summary row, and every match is added to
                // the summary selection.
                int sel_ix[] = dataTable.getSelectedRows();
                for (int i=0; i<sel_ix.length; i++)  sel_list.add(dataTable.getValueAt(sel_ix[i],0).toString());

                if (sel_list.size() > 0)
                {
                    for (String key : sel_list)
                    {
                        for (int i=0; i<sumTable.getRowCount(); i++)
                        {
                            if (key.equals(sumTable.getValueAt(i,0).toString()))
                            {
                                sumTable.addRowSelectionInterval(i ,i);
                            }
                        }
                    }
                }

                // Switches to the new summary tab only after the selection is copied.
                tabbedPane.setSelectedIndex(1);

            }

        }); // show_summ_opt

        display_name_opt.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                // Saves the scroll position and selected rows so both can be restored after
                // modifyModel rewrites every gene cell.
                Rectangle rect = ((JViewport)dataTable.getParent()).getViewRect();
                int sel_ix[] = dataTable.getSelectedRows();

                // Rebuilds the gene labels with or without the display names in parentheses,
                // keeping the same rows and columns.
                if (display_name_opt.isSelected())  modifyModel(pDataModel, true);
                else                                modifyModel(pDataModel, false);

                for (int i=0; i < sel_ix.length; i++)
                {
                    dataTable.addRowSelectionInterval(sel_ix[i], sel_ix[i]);
                }

                dataTable.scrollRectToVisible(rect);
            }
        }); // display_name_opt


       // highlight the bars of the selected row
       ma = new MouseAdapter()
       {
           public void mousePressed(MouseEvent me)
           {
               // Works on the tab in view; the chart is highlighted by the key column, which is
               // the GO id in GO mode and the title otherwise.
               JTable table = (tabbedPane.getSelectedIndex() == 0) ? dataTable : sumTable;

               int sel_ix = table.getSelectedRow();
               if (sel_ix != -1)
               {
                  int key_col_ix = matchBy.equals("By GeneOntology") ? 1 : 0;
                  String key = table.getValueAt(sel_ix, key_col_ix).toString();
                  SysToxMap stm = sysMap.get(key);
                  if (chartPanel != null)   chartPanel.highlightBars(key);
               }
           }

           public void mouseClicked(MouseEvent me)
           {
                // The popup menu is offered only on the data tab; right clicks on the summary tab
                // do nothing here.
                if (SwingUtilities.isRightMouseButton(me) &&
                   (tabbedPane.getSelectedIndex() == 0)) // only data table
                {
                   JPopupMenu popup = new JPopupMenu();

                   JMenu show_url_menu = new JMenu("Show Pathway Map");
                   JMenuItem p_mi = new JMenuItem("For All Columns", ImageIcons.getKeggColor3Icon());
                   p_mi.setActionCommand(PATHWAY_LINK_CMD);
                   p_mi.addActionListener(SysToxTablesView.this);

                   JMenuItem a_mi = new JMenuItem("For "+ aColName, aColIcon);
                   a_mi.setActionCommand(PATHWAY_LINK_A_CMD);
                   a_mi.addActionListener(SysToxTablesView.this);

                   JMenuItem b_mi = new JMenuItem("For "+ bColName, bColIcon);
                   b_mi.setActionCommand(PATHWAY_LINK_B_CMD);
                   b_mi.addActionListener(SysToxTablesView.this);

                   JMenuItem c_mi = new JMenuItem("For "+ cColName, cColIcon);
                   c_mi.setActionCommand(PATHWAY_LINK_C_CMD);
                   c_mi.addActionListener(SysToxTablesView.this);

                   show_url_menu.add(p_mi);
                   show_url_menu.add(a_mi);
                   show_url_menu.add(b_mi);
                   // The C link is offered only when the diagram has three sets.
                   if (num_set == 3)   show_url_menu.add(c_mi);

                   // save option
                   JMenuItem save_mi = new JMenuItem("Save", ImageIcons.getSaveIcon());
                   save_mi.setActionCommand(SAVE_TOXMAP_TABLE_CMD);
                   save_mi.addActionListener(SysToxTablesView.this);

                   // search option
                   JMenuItem search_mi = new JMenuItem("Find (on This Table)", ImageIcons.getSearchIcon());
                   search_mi.setActionCommand(SEARCH_CMD);
                   search_mi.addActionListener(SysToxTablesView.this);

                   popup.add(save_mi);
                   popup.add(search_mi);

                   // Pathway links exist only for KEGG matching, so other modes get only Save and
                   // Find.
                   if (matchBy.equals("By KEGG"))       popup.add(show_url_menu);

               	if (popup != null)
               	{
	               	// select the row under the mouse before showing the menu
	           		int ix = dataTable.rowAtPoint(me.getPoint());
	           		// Selects the clicked row first because the link handlers in actionPerformed
	           		// read getSelectedRow.
	           		dataTable.getSelectionModel().setSelectionInterval(ix, ix);
	           		popup.show((Component) me.getSource(), me.getX(), me.getY());
           	}

            } else if (me.getClickCount() == 2)
            {
                if (tabbedPane.getSelectedIndex() == 0)
                {
                    // Relies on the first click of the double click having selected the row.
                    int sel_ix = dataTable.getSelectedRow();
                    int key_col_ix = matchBy.equals("By GeneOntology") ? 1 : 0;
                    String title = dataTable.getValueAt(sel_ix, key_col_ix).toString();
                    SysToxMap stm = sysMap.get(title);
                    if (matchBy.equals("By KEGG"))
                    {
                        // When the map has no combined URL, nothing is opened.
                        String url = stm.getAllUrl();

                        if (url != null)    Utils.openBrowser(url);
                    }
                    else if (matchBy.equals("By PATHART"))
                    {
                    	// The PathArt plugin is pointed at the desktop's configured server before
                    	// any lookup.
                    	PathartPlugin pathartPlugin = new PathartPlugin();
                    	pathartPlugin.setServerURL(ArrayTrackDesk.getSharedInstance().getPathartServerURL());
                        // first display name found in A, B or C
                        ArrayList al = stm.getDisplayNameAList();
                        String genename = null;
                        if(al!=null && al.size()>0){
                        	genename = al.get(0).toString();
                        }
                        else{
                        	al = stm.getDisplayNameBList();
                        	if(al!=null && al.size()>0){
                            	genename = al.get(0).toString();
                            }
                        	else{
                        		al = stm.getDisplayNameCList();
                        		if(al!=null && al.size()>0){
                            		genename = al.get(0).toString();
                            	}
                        	}
                        }
                        // The genename condition is added only when a display name was found, so
                        // the statement has one or two parameters, matching the setString calls
                        // below.
                        String sql = "select subcategory, category from pathwayall " +
                        		"where source='PATHART' and maptitle = ? " +
                        		(genename==null ? "" : " and genename = ?") +
                                " group by subcategory, category";
                        try
                        {
	                        PreparedStatement st = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
	                        st.setString(1, stm.getTitle());
	                        if (genename != null)   st.setString(2, genename);
	                        ResultSet rs = st.executeQuery();
	                        // Only the first grouped row is used. A category of disease, in any
	                        // letter case, passes the trimmed subcategory as the disease argument;
	                        // any other category passes it as the other argument.
	                        if (rs.next())
	                        {
	                            String sub = rs.getString(1);
	                            String cat = rs.getString(2);
	                            String dis = "";
	                            String phy = "";
	                            if(cat.toLowerCase().equals("disease")) dis = sub.trim();
	                            else phy = sub.trim();
								pathartPlugin.showPathways(stm.getOrganism(), dis, phy, stm.getTitle());
	                        }
	                        rs.close();
	                        st.close();
                        } catch (SQLException sqle)
                        {
                            // SQL failures are reported in a dialog and leave the window as it
                            // was.
                            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                          "Statistic map " + sqle.getMessage(),
                                                          "SQL Error",
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                else
                {
                    // On the summary tab, a double click switches to the data tab and selects the
                    // same title there, matched on column 0.
                    int sel_ix = sumTable.getSelectedRow();
                    String title = sumTable.getValueAt(sel_ix, 0).toString();
                    tabbedPane.setSelectedIndex(0); // switch to dataTable panel
                    highlightTable(dataTable, title);
                }
            }
           }
       }; // ma -- MouseAdapter over dataTable

      dataTable.addMouseListener(ma);

    // The same Ctrl+Find binding as the summary table, so search works on both tabs.
    dataTable.registerKeyboardAction(this, SysToxTablesView.SEARCH_CMD,
                                   KeyStroke.getKeyStroke(KeyEvent.VK_FIND, Event.CTRL_MASK),
                                   JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
   }// show

    protected void showBarChart()
    {
        // Re-applies a non-ALL display mode before the chart is built, so the columns stay hidden.
        if (displayMode != ALL)     setDisplayMode(displayMode);

        // The chart panel is given this view and reads the key list, maps and graphics through its
        // getters.
        chartPanel = new SysToxBarChartPanel(this);

        JScrollPane jsp = new JScrollPane(chartPanel);
        jsp.setPreferredSize(new Dimension(500, 200));
        JScrollBar bar = jsp.getVerticalScrollBar();
        bar.setValue(10);
        int cmp_num = splitPane.getComponentCount();

        // Drops an existing top child before the new chart panel is installed as the top
        // component.
        if (cmp_num > 2)   splitPane.remove(0);
        splitPane.setTopComponent(jsp);
        // Leaves 250 pixels for the chart above the tabs.
        splitPane.setDividerLocation(250);    // position of the split pane bar

    }

    /**
     * Each column gets its own new MyTableCellRenderer, because each renderer is a panel that is
     * refilled on every call.
     */
    public void setMyTableCellRenderer(JTable table)
    {
        TableColumnModel col_mod = table.getColumnModel();

        for (int vcix=table.getColumnCount()-1; vcix>=0; vcix--)
        {
            col_mod.getColumn(vcix).setCellRenderer(new MyTableCellRenderer());
        }

    }

    protected boolean isMinusFold(HashMap aFoldMap)
    {
        // A null or empty map means ratio mode; otherwise one value whose text starts with a minus
        // sign is enough. For example, values 1.5, 0.8 and -0.3 give true.
        if ((aFoldMap == null) || (aFoldMap.size() < 1))     return false;

        Iterator it = aFoldMap.values().iterator();
        while (it.hasNext())
        {
            if (it.next().toString().startsWith("-"))    return true;
        }

        return false;
    }

    public void clearTableSelection()
    {
       // Either table may be null: the data table before show, the summary before its first build.
       if (dataTable != null)    dataTable.clearSelection();
       if (sumTable!= null)    sumTable.clearSelection();
    }

    public void highlightTable(String title)
    {
        // Applies to both tables; the summary is skipped until it has been built.
        if (dataTable != null)    highlightTable(dataTable, title);
        if (sumTable != null)    highlightTable(sumTable, title);
    }

    // select the row with the given title and scroll to it
    public void highlightTable(JTable table, String title)
    {
      // height adds up the heights of the rows above the current one to give its y offset; with
      // rows of 16, 32 and 16 pixels, the third row starts at y = 48.
      int height = 0;
      for (int i=0; i<table.getRowCount(); i++)
      {
          String t = table.getValueAt(i,0).toString();
          // Every match clears the selection first, so with duplicate titles the last match ends
          // up selected and scrolled to the top. The table's parent must be a JViewport.
          if (t.equals(title))
          {
              table.clearSelection();
              table.addRowSelectionInterval(i ,i);

              Point scroll_pos = ((JViewport) table.getParent()).getViewPosition();
              ((JViewport) table.getParent()).setViewPosition(new Point(scroll_pos.x, height));
          }
         height += table.getRowHeight(i);
      }
    }

    /**
     * Older tab-separated export. A single label becomes ^:text, and label arrays become v:^:text
     * pieces joined by semicolons; for example, labels G1 and G2 give v:^:G1; v:^:G2.
     */
    protected void saveTableDeprecated(JTable table)
	{
        JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
        {
           try
           {
               StringBuilder buf = new StringBuilder();

               int col_num = table.getColumnCount();
               for (int cix=0; cix<col_num; cix++)
               {
                   String col_name = table.getColumnName(cix);
                   buf.append(col_name);

                   if (cix < col_num-1)     buf.append("\t");
               }
               buf.append("\n");

               int row_num = table.getRowCount();
               for (int rix=0; rix<row_num; rix++)
               {
                   for (int cix=0; cix<col_num; cix++)
                   {
                       char d = '^';
                       Object o = table.getValueAt(rix, cix);
                       if (o != null)
                       {
                           String val = "";
                           if (o instanceof JLabel)
                           {
                               val = d +":"+ ((JLabel) o).getText();
                           }
                           else if (o.getClass().isArray())
                           {
                               Object[] oo = (Object []) o;
                               val = "";
                               for (int m=0; m<oo.length; m++)
                               {
                                   if (oo[m] instanceof JLabel)
                                   {
                                       val += "; v:"+ d +":"+ ((JLabel) oo[m]).getText();
                                   }
                               }
                               // Removes the leading separator left by the first piece.
                               if (val.length() > 0)   val = val.substring(2);
                           }
                           else     val = o.toString();

                           buf.append(val);
                       }

                       if (rix < row_num)     buf.append("\t");
                   }

                   buf.append("\n");
               }

                // write buffer
                File sel_file = file_dlg.getSelectedFile();
                if (sel_file != null)
                {
                    // Remembers the chosen folder on the desktop for the next file dialog.
                    ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());

                }
                BufferedWriter bw = new BufferedWriter (new FileWriter(sel_file));
                bw.write(buf.toString());
                bw.close();
           }
           catch (IOException ioe)
           {
               JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                             "Can't write table contents to file: "+ ioe.getMessage(),
                                             "Writing Error",
                                             JOptionPane.ERROR_MESSAGE);
           }
        }
	}

    protected void saveTable(JTable table)
	{
        StatefulFileChooser file_dlg = new StatefulFileChooser(
                StatefulFileChooser.PathStoreMedia.Memory, "BioProDatatable");
        StringBuilder buf = new StringBuilder();
        boolean isUTF8 = false;

        // Only the data table offers a format choice; any other table, such as the summary, is
        // always saved one row per pathway.
        if (table instanceof MyTable)
        {
	        JPanel format_panel = new JPanel();
	        format_panel.setLayout(new BoxLayout(format_panel, BoxLayout.Y_AXIS));
	        ButtonGroup bg = new ButtonGroup();
	        JRadioButton single_radio = new JRadioButton("Single row per pathway");
	        bg.add(single_radio);
	        format_panel.add(single_radio);
	        JRadioButton multi_radio = new JRadioButton("Multiple rows per pathway");
	        bg.add(multi_radio);
	        format_panel.add(multi_radio);
	        // Multiple rows per pathway is the default; the third choice uses the same layout with
	        // arrow characters and UTF-8 output.
	        multi_radio.setSelected(true);
	        JRadioButton multi_radio_utf8 = new JRadioButton("Multiple rows per pathway (\u2191 \u2193)");
	        bg.add(multi_radio_utf8);
	        format_panel.add(multi_radio_utf8);
	        format_panel.setAlignmentX(0);
	        file_dlg.setAccessory(format_panel);
	        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
	        {
	        	if (multi_radio.isSelected())
	            {
	        		isUTF8 = false;
	 		        buf =  saveTableXrow(table, isUTF8);
	            }
	        	else if (multi_radio_utf8.isSelected())
	            {
	        		isUTF8 = true;
	 		        buf =  saveTableXrow(table, isUTF8);
	            }
	        	else
	            {
	        		buf =  saveTable1row(table);
	            }
	        }
        }
        else // when table is not MyTable
        {
	        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
	        {
	        	buf = saveTable1row(table);
	        }
        }
       try{
           File sel_file = file_dlg.getSelectedFile();
           if (sel_file == null)     return;
 		   String output = sel_file.getCanonicalPath();
 		   // Adds .txt unless the canonical path already ends with it, so a name like results is
 		   // saved as results.txt.
 		   if(!output.endsWith(".txt"))sel_file = new File(output+".txt");
 		   if (sel_file != null)   ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());

 		  java.io.BufferedWriter bw;
 		 // UTF-8 is forced only for the arrow format; the other formats go through FileWriter with
 		 // the platform's default encoding.
 		 if(isUTF8) {
 			 bw = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(sel_file),"UTF8"));
 		 	}else{
 		 		bw = new BufferedWriter (new FileWriter(sel_file));
 		 	}
           bw.write(buf.toString());
           bw.close();
      } catch (IOException ioe){
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                        "Can't write table contents to file: "+ ioe.getMessage(),
                        "Writing Error",
                        JOptionPane.ERROR_MESSAGE);
           }
	}
    /**
     * Writes one text line per table row after a header line of names. A label gives its text, a
     * label array gives its texts joined by semicolons with a direction suffix, and other values
     * give their text. NaN Doubles and nulls print empty, and every cell, the last included, is
     * followed by a tab.
     */
    protected StringBuilder saveTable1row(JTable table)
	{
	        StringBuilder buf = new StringBuilder();
            int col_num = table.getColumnCount();
            for (int cix=0; cix<col_num; cix++)
            {
                String col_name = table.getColumnName(cix);
                buf.append(col_name);

                if (cix < col_num-1)     buf.append("\t");
            }
            buf.append("\n");

            int row_num = table.getRowCount();
            for (int rix=0; rix<row_num; rix++)
            {
                for (int cix=0; cix<col_num; cix++)
                {
                	String val = null;
                    Object o = table.getValueAt(rix, cix);
                    if (o != null)
                    {
                        if (o instanceof JLabel)
                        {
                        	val = ((JLabel) o).getText();
                        }
                        else if (o.getClass().isArray())
                        {
                            Object[] oo = (Object []) o;
                            val = "";
                	        String strUp = ImageIcons.getUpIcon().toString();
                	        String strDn = ImageIcons.getDownIcon().toString();
                            for (int m=0; m<oo.length; m++)
                            {
                                if (oo[m] instanceof JLabel)
                                {
                                	JLabel j = (JLabel) oo[m];
                            		// The direction comes from comparing the icon's string from
                            		// its last slash onward with the same tail of the up and down
                            		// icons. A label without an icon is left out, and an unmatched
                            		// icon gives (?). For example, G1 up and G2 down give G1(Up);
                            		// G2(Down).
                            		String arrow = "(?)";
                                	if(j != null && j.getIcon() != null){
                            	        // compare icon file names to find the direction
                            	        String s = j.getIcon().toString();
                            	        if(s.substring(s.lastIndexOf('/')).equals(strUp.substring(strUp.lastIndexOf('/')))){
                            	        	arrow =  "(Up)";
                            	        }else if(s.substring(s.lastIndexOf('/')).equals(strDn.substring(strUp.lastIndexOf('/')))){
                            	        	arrow =  "(Down)";
                            	         }
                                	   	val += "; " + j.getText()+ arrow;
                                	}
                                }
                            }
                            if (val.length() > 0)   val = val.substring(2);
                        } else {
                        	val =  o.toString();
                        }
                        // NaN p-values, stored for lists with no hits, are written as empty
                        // fields.
                        if (val == null ||
                            ((o instanceof Double) && (o.equals(Double.NaN)))) val="";

                        buf.append(val);
                    }
                    if (rix < row_num)     buf.append("\t");
                }
                buf.append("\n");
            }
	 return buf;
   }
    /**
     * Writes each table row as several lines, so every gene in a list cell gets its own line with
     * its direction in an extra column.
     */
    protected StringBuilder saveTableXrow(JTable table, boolean isUTF8)
	{
            String strUp = ImageIcons.getUpIcon().toString();
	        String strDn = ImageIcons.getDownIcon().toString();
	        StringBuilder buf = new StringBuilder();
            int col_num = table.getColumnCount();
            int row_num = table.getRowCount();
            for (int cix=0; cix<col_num; cix++){
                String col_name = table.getColumnName(cix);
                buf.append(col_name);

                if (cix < col_num-1)     buf.append("\t");
                // A column gets an extra Gene Direction_<name> header when its value in the last
                // row is an array; this needs at least one row, with array columns holding arrays
                // in every row.
                Object o = table.getValueAt(row_num-1, cix);
                if (o != null && o.getClass().isArray()){
                	buf.append("Gene Direction"+ "_" + col_name+ "\t");
                }
            }
            buf.append("\n");
            for (int rix=0; rix<row_num; rix++){

                // number of output lines needed for this row
            	int maxRow = 1;
                // maxRow is the largest label count among the row's array cells and is never below
                // 1; a row whose A list has 3 genes and whose B list has 1 is written as 3 lines.
                for (int cix=0; cix<col_num; cix++){

                	int max = 0;
                    Object o = table.getValueAt(rix, cix);
                    if (o != null  && o.getClass().isArray())
                    {
                        Object[] oo = (Object []) o;
                        for (int m=0; m<oo.length; m++)
                        {
                            if (oo[m] instanceof JLabel)   max++;
                        }
                    }

                    if(max>maxRow){
                    	maxRow = max;
                    }
                }

                for (int r = 0; r<maxRow; r++){
                    // Set when a shorter list has run out, so the next column on that line gets
                    // only a tab. On padding lines the gene, its direction and the following
                    // value, such as the p-value, are left blank.
                    boolean afterEmptyCell = false;
                	for (int cix=0; cix<col_num; cix++){
                	    if (afterEmptyCell)
                	    {
                	    	buf.append("\t");
                	    	afterEmptyCell = false;
                	    }
                	    else
                	    {
	                	    // Non-array cells are repeated on every line of the row, so each line
	                	    // carries the title and the other plain values.
	                	    Object o = table.getValueAt(rix, cix);
	                    	String val = null;
	                    	if(o != null){
		                    	if (o instanceof JLabel)
		                    	   	val =  ((JLabel) o).getText();
		                    	else if(o.getClass().isArray()){
		                    		Object[] oo = (Object []) o;
		                    		// Only the r-th label of the array is written on line r.
		                    		if(r<oo.length && oo[r] != null && (oo[r] instanceof JLabel)){
		                    		 	JLabel j = (JLabel) oo[r];
		                    		 	String arrow = "?";
		                                String arrowUP = "Up";
		                                String arrowDN = "Down";

		                                if(j != null && j.getIcon() != null)
		                   	        	{
						                    	String s = j.getIcon().toString();
						                     	if (s.substring(s.lastIndexOf('/')).equals(strUp.substring(strUp.lastIndexOf('/'))))
						                	    {
						                    		if (isUTF8){
						                    			arrow =  "\u2191";
						                    		}else{
						                    			arrow = arrowUP;
						                    		}
						                     	}
						                 	    else if(s.substring(s.lastIndexOf('/')).equals(strDn.substring(strUp.lastIndexOf('/'))))
					             	    		{
						                 	    	if(isUTF8){
						                 	    		arrow =  "\u2193";
						                 	    	}else{
						                 	    		arrow = arrowDN;
						                 	    	}
					             	    		}
		                                   	// The gene text and its direction become two
		                                   	// tab-separated fields. With isUTF8 the direction is
		                                   	// an up or down arrow character, otherwise Up or Down,
		                                   	// and ? when the icon matches neither.
		                                   	val = j.getText() +"\t"+ arrow;
		               	        	  }else{
					                	   // A single empty label, the placeholder for an empty
					                	   // list, still emits a tab so the direction field
					                	   // exists.
					                	   if(oo.length == 1 && (j != null && j.getText()==""))
					                	   {
					                		   buf.append("\t");
					                	   }
		               	        	  }

	                    		}else{
	                    			// This line is past the end of a list shorter than the longest
	                    			// one in the row.
	                    			if(oo.length < maxRow && r >= oo.length){
	                    				val = "\t";
	                    				afterEmptyCell = true;
	                			}
	                    		}
	                    	}else {
	                    		val = o.toString();
	                    	}
	                    	// Null values and NaN Doubles add nothing, leaving only the separating
	                    	// tab.
	                    	if (val != null && !((o instanceof Double) && (o.equals(Double.NaN)))){
	                    		buf.append(val);
	                        } else {
	                        	buf.append("");
	                        }
	                    } // if o != null
                        if (rix < row_num)     buf.append("\t");
                    } // afterEmptyCell
                } // end of each row
                buf.append("\n");
            }
            }
        return buf;
	}

    protected void clearTable(JTable table)
    {
        // An empty model drops every row and column; the column maps are left as they were.
        DefaultTableModel dtm = new DefaultTableModel();
        table.setModel(dtm);
    }

    /**
     * Applies the same sorter, header renderer and cell renderer wiring as show, for a model built
     * later.
     */
    protected void loadTable(DefaultTableModel model, JTable table)
    {
        TableSorter data_table_sorter = new TableSorter(model);
        // connects the table sorter to the table header
        data_table_sorter.addSortListener(this);
        data_table_sorter.setTableHeader(table.getTableHeader());
        table.setModel(data_table_sorter);
        table.getTableHeader().setDefaultRenderer(
                new ColorHeaderRenderer(table.getTableHeader().getDefaultRenderer()));

        if (table instanceof MyTable)   ((MyTable) table).setCellRenderers();
    }

    /**
     * Keys are column identifiers, which fall back to the header value when none is set, so in
     * practice the keys are column names.
     */
    protected HashMap getColMap(JTable table)
    {
        HashMap map = new HashMap();
        TableColumnModel tcm = table.getColumnModel();
        for (int i=0; i<tcm.getColumnCount(); i++)
        {
            map.put(tcm.getColumn(i).getIdentifier(), tcm.getColumn(i));
        }
        return map;
    }

    /**
     * Searches model columns by name and returns -1 when none matches, as for a C name on a
     * two-set model.
     */
    protected int getColumnIndex(DefaultTableModel tm, String col_name)
    {
        int col_num = tm.getColumnCount();
        for (int i = 0; i < col_num; i++)
        {
            if (col_name.equals(tm.getColumnName(i)))     return i;
        }

        return -1;
    }

    /**
     * For example, 0.0042 is returned as 4.2E-3.
     */
    protected String getString(double d)
    {
        return nFmt.format(d);
    }

    protected Double getFormatDouble(double d)
    {
        // Keeps the raw value as a Double; MyTableCellRenderer formats it when drawn, and the save
        // code blanks NaN.
        return new Double(d);
    }

    // rewrite the gene columns with or without display names
    protected void modifyModel(DefaultTableModel tm, boolean display)
    {
        int a_col_ix = getColumnIndex(tm, aColName);
        int b_col_ix = getColumnIndex(tm, bColName);
        int c_col_ix = -1;
        if (cColName != null)  c_col_ix = getColumnIndex(tm, cColName);

        // Returns unchanged when the A or B column is absent from the model, as in an empty model
        // from getModel.
        if ((a_col_ix == -1) || (b_col_ix == -1))     return;

        int row_num = tm.getRowCount();
        int key_col_ix = matchBy.equals("By GeneOntology") ? 1 : 0;

        for (int i = 0; i < row_num; i++)
        {
            // Each row's key cell must be a sysMap key, the title or, in GO mode, the GO id.
            SysToxMap map = sysMap.get(tm.getValueAt(i, key_col_ix).toString());
            Object val = getArrayLabelFromList(map.getInputNameAList(),
            		(display) ? map.getDisplayNameAList() : null, aFoldMap, aMinusFold);
            tm.setValueAt(val, i, a_col_ix);

            val = getArrayLabelFromList(map.getInputNameBList(),
            		(display) ? map.getDisplayNameBList() : null, bFoldMap, bMinusFold);
            tm.setValueAt(val, i, b_col_ix);

            if (c_col_ix != -1)
            {
                val = getArrayLabelFromList(map.getInputNameCList(),
                        		(display) ? map.getDisplayNameCList() : null, cFoldMap, cMinusFold);
                tm.setValueAt(val, i, c_col_ix);
            }
        }
    }

    // asks for the organism if unknown, then builds the GO or pathway model
    protected DefaultTableModel getModel(Set sel_set, int num_set,
                                         boolean display, boolean p_value,
                                         boolean sum, String view_cmd)
    {
        // An unknown organism for list A prompts once. Choosing one sets the species and all three
        // organisms on the shared diagram, so later builds, here or in other views, skip the
        // prompt.
        if (stvd.aOrg == null)
        {
            JPanel sp_panel = new JPanel(new FlowLayout());
            JRadioButton h_rb = new JRadioButton("Human");
            JRadioButton m_rb = new JRadioButton("Mouse");
            JRadioButton r_rb = new JRadioButton("Rat");

            ButtonGroup bg = new ButtonGroup();
            bg.add(h_rb);
            bg.add(m_rb);
            bg.add(r_rb);

            sp_panel.add(h_rb);
            sp_panel.add(m_rb);
            sp_panel.add(r_rb);

            int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                                                       sp_panel,
                                                       "Select an organism",
                                                       JOptionPane.OK_CANCEL_OPTION);
            // Cancel, or OK with no button chosen, leaves the organisms null.
            if (answer == JOptionPane.OK_OPTION)
            {
                if (h_rb.isSelected())
                {
                    stvd.species = "HUMAN";
                    stvd.aOrg = "Homo sapiens";
                    stvd.bOrg = "Homo sapiens";
                    stvd.cOrg = "Homo sapiens";
                }
                else if (m_rb.isSelected())
                {
                    stvd.species = "MOUSE";
                    stvd.aOrg = "Mus musculus";
                    stvd.bOrg = "Mus musculus";
                    stvd.cOrg = "Mus musculus";
                }
                else if(r_rb.isSelected())
                {
                    stvd.species = "RAT";
                    stvd.aOrg = "Rattus norvegicus";
                    stvd.bOrg = "Rattus norvegicus";
                    stvd.cOrg = "Rattus norvegicus";
                }
            }
        }

        System.out.println("!!! get model view_cmd="+view_cmd);

        // Locus-id lists need an organism. If any such list still lacks one, the user is told and
        // an empty model is returned; lists of other array types go ahead without one.
        if ((stvd.aArrayType.equals("DATABASE_LOCUSID") && (stvd.aOrg == null)) ||
            (stvd.bArrayType.equals("DATABASE_LOCUSID") && (stvd.bOrg == null)) ||
            ((num_set == 3) && (stvd.cArrayType.equals("DATABASE_LOCUSID") && (stvd.cOrg == null))))
        {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                          "Organism is unknown or not supported.");
            return new DefaultTableModel();
        }
        else
        {
            // Only the GO and pathway builders exist, so any match mode other than By GeneOntology
            // gets the pathway layout.
            return (matchBy.equals("By GeneOntology")) ?
                    getGoModel(sel_set, num_set, display, p_value, sum, view_cmd) :
                    getPathwayModel(sel_set, num_set, display, p_value, sum, view_cmd);
        }

    } // end of getModel(...)

    protected DefaultTableModel getPathwayModel(Set sel_set, int num_set,
                                         boolean display, boolean p_value,
                                         boolean sum, String view_cmd)
    {
        // Column classes are read from row 0.
        DefaultTableModel model = new DefaultTableModel()
        {
            public Class getColumnClass(int col_ix)
            {
                return getValueAt(0, col_ix).getClass();
            }
        };


        HashMap stat_map_a = null;
        HashMap stat_map_b = null;
        HashMap stat_map_c = null;
        int stat_num_a = -1;
        int stat_num_b = -1;
        int stat_num_c = -1;

        System.out.println("aRnum="+aRnum);
        System.out.println("aArrayType="+stvd.aArrayType);
        System.out.println(view_cmd);
        // Per list, the map gives each title's term-side count ni and the number gives the overall
        // total; with the list size they fill the four cells of the Fisher table.
        stat_map_a = stvd.getSPMapByArrayType(stvd.aArrayType, view_cmd, stvd.aOrg);
        stat_map_b = stvd.getSPMapByArrayType(stvd.bArrayType, view_cmd, stvd.bOrg);
        stat_num_a = stvd.getSPNumByArrayType(stvd.aArrayType, view_cmd, stvd.aOrg);
        stat_num_b = stvd.getSPNumByArrayType(stvd.bArrayType, view_cmd, stvd.bOrg);
        if (num_set == 3)
        {
            stat_map_c = stvd.getSPMapByArrayType(stvd.cArrayType, view_cmd, stvd.cOrg);
            stat_num_c = stvd.getSPNumByArrayType(stvd.cArrayType, view_cmd, stvd.cOrg);
        }

        // data_vec is data table, row_vec element by element
        Vector data_vec = new Vector();
        Vector row_vec = null;
        mapKeyList = new ArrayList();
        Iterator it = sel_set.iterator();

        while (it.hasNext())
        {
            row_vec = new Vector();
            data_vec.addElement(row_vec);

            String key = it.next().toString();
            SysToxMap map = sysMap.get(key);
            mapKeyList.add(key);
            String title = map.toString();

            row_vec.addElement(title);

            if (p_value)
            {
                double p = Double.NaN;

                // Example: 3 of list A's 50 genes hit a pathway with ni = 20 in a total of 1000,
                // giving the table 3, 47, 17, 933, whose cells add up to 1000.
                Integer ni = (Integer) stat_map_a.get(title);

                if ((map.getInputNameAList().size() > 0) && (ni != null))
                {
                    p = getPValue(title, map.getInputNameAList().size(),
                                  aRnum-map.getInputNameAList().size(),
                                  ni.intValue()-map.getInputNameAList().size(),
                                  stat_num_a-aRnum-ni.intValue()+map.getInputNameAList().size());
                }
                // Stored on the SysToxMap even when NaN, so a later summary build with p_value
                // false reads the current values.
                map.setApvalue(p);

                p = Double.NaN;
                ni = (Integer) stat_map_b.get(title);

                if ((map.getInputNameBList().size() > 0) && (ni != null))
                {
                    p = getPValue(title, map.getInputNameBList().size(),
                            bRnum- map.getInputNameBList().size(),
                            ni.intValue()-map.getInputNameBList().size(),
                            stat_num_b-bRnum-ni.intValue()+map.getInputNameBList().size());
                }
                map.setBpvalue(p);

                p = Double.NaN;
                if (num_set == 3)
                {
                    ni = (Integer) stat_map_c.get(title);

                    if ((map.getInputNameCList().size() > 0) && (ni != null))
                    {
                        p = getPValue(title, map.getInputNameCList().size(),
                                      cRnum-map.getInputNameCList().size(),
                                      ni.intValue()-map.getInputNameCList().size(),
                                      stat_num_c-cRnum-ni.intValue()+map.getInputNameCList().size());
                    }
                    map.setCpvalue(p);
                }
            }   // if (p_value)

            // The data row holds the title, then for each list its gene labels followed by its
            // p-value when p_value is set.
            if (!sum)
            {
                row_vec.addElement(getArrayLabelFromList(map.getInputNameAList(),
                        (display) ? map.getDisplayNameAList() : null, aFoldMap, aMinusFold));

                if (p_value)   row_vec.addElement(getFormatDouble(map.getApvalue()));

                row_vec.addElement(getArrayLabelFromList(map.getInputNameBList(),
                        (display) ? map.getDisplayNameBList() : null, bFoldMap, bMinusFold));

                if (p_value)   row_vec.addElement(getFormatDouble(map.getBpvalue()));

                if (num_set == 3)
                {
                    row_vec.addElement(getArrayLabelFromList(map.getInputNameCList(),
                    		(display) ? map.getDisplayNameCList() : null, cFoldMap, cMinusFold));
                    if (p_value)	row_vec.addElement(getFormatDouble(map.getCpvalue()));

                }
            }
            else    // summary table
            {
                // In the summary, the column named after a list holds its p-value and the prefixed
                // column holds m|n text, for example 3|20 for 3 input genes in a pathway of 20; an
                // empty list gives an empty string.
                row_vec.addElement(getFormatDouble(map.getApvalue()));

          		if (map.getInputNameAList().size() >0){
          			row_vec.addElement(map.getInputNameAList().size()+"|"+((Integer) stat_map_a.get(title)).intValue());
          		}else {
          			row_vec.addElement("");
          		}
                row_vec.addElement(getFormatDouble(map.getBpvalue()));

          		if (map.getInputNameBList().size() >0){

          			row_vec.addElement(map.getInputNameBList().size()+"|"+((Integer) stat_map_b.get(title)).intValue());
          		}else {
          			row_vec.addElement("");
          		}

                if (num_set == 3)
                {
                    row_vec.addElement(getFormatDouble(map.getCpvalue()));
             		if (map.getInputNameCList().size() >0){
              			row_vec.addElement(map.getInputNameCList().size()+"|"+((Integer) stat_map_c.get(title)).intValue());
              		}else {
              			row_vec.addElement("");
              		}
                }
            }
        }   // while (it.hasNext())

        // set column names
        Vector header_vec = new Vector();
        String pre = sum ? pre_sum : pre_data;
        ArrayList header_list = new ArrayList();
        header_list.add("Title");

        header_list.add(aColName);
        // Headers must follow the order in which row cells were added above; prefixed columns
        // appear only when sum or p_value is set.
        if (sum || p_value)   header_list.add(pre+aColName);

        header_list.add(bColName);
        if (sum || p_value)   header_list.add(pre+bColName);
        if (num_set == 3)
        {
            header_list.add(cColName);
            if (sum || p_value)   header_list.add(pre+cColName);

        }

        header_vec.addAll(header_list);
        // Replaces any earlier data and columns in one step.
        model.setDataVector(data_vec, header_vec);
        return model;
    }

    /**
     * Same layout as the pathway model with GOID, GOLEVEL and CLASS after the title, except that
     * counts are looked up by GO id rather than title and terms can be filtered by class.
     */
    protected DefaultTableModel getGoModel(Set sel_set, int num_set,
                                         boolean display, boolean p_value,
                                         boolean sum, String view_cmd)
    {
        System.out.println("aRnum="+aRnum);
        System.out.println("aArrayType="+stvd.aArrayType);
        System.out.println(view_cmd);

        DefaultTableModel model = new DefaultTableModel()
        {
            public Class getColumnClass(int col_ix)
            {
                return getValueAt(0, col_ix).getClass();
            }
        };


        HashMap stat_map_a = null;
        HashMap stat_map_b = null;
        HashMap stat_map_c = null;
        int stat_num_a = -1;
        int stat_num_b = -1;
        int stat_num_c = -1;

    	stat_map_a = stvd.getSGMapByArrayType(stvd.aArrayType, view_cmd, stvd.aOrg);
    	stat_map_b = stvd.getSGMapByArrayType(stvd.bArrayType, view_cmd, stvd.bOrg);

    	stat_num_a = stvd.getSGNumByArrayType(stvd.aArrayType, view_cmd, stvd.aOrg);
    	stat_num_b = stvd.getSGNumByArrayType(stvd.bArrayType, view_cmd, stvd.bOrg);
        if (num_set == 3)
        {
        	stat_map_c = stvd.getSGMapByArrayType(stvd.cArrayType, view_cmd, stvd.cOrg);
            stat_num_c = stvd.getSGNumByArrayType(stvd.cArrayType, view_cmd, stvd.cOrg);
        }

        Vector data_vec = new Vector();         // data_vec is data table, row_vec element by element
        Vector row_vec = null;
        mapKeyList = new ArrayList();

        Iterator it = sel_set.iterator();
        while (it.hasNext())
        {

            String key = it.next().toString();
            SysToxMap map = sysMap.get(key);

            // skip terms outside the selected GO class
            if ((view_cmd != "view all go data") &&(
                    (view_cmd == "view data by process" && (map.getClassId().toLowerCase().indexOf("process") == -1)) ||
                    (view_cmd == "view data by function" && (map.getClassId().toLowerCase().indexOf("function") == -1)) ||
                    (view_cmd == "view data by component" && (map.getClassId().toLowerCase().indexOf("component") == -1))))
                    continue;

            // Only kept terms enter mapKeyList, so it stays aligned with the table rows.
            mapKeyList.add(key);
            row_vec = new Vector();
            data_vec.addElement(row_vec);

            String title = map.toString();
            row_vec.addElement(title);
            row_vec.addElement(map.getGoId());

            row_vec.addElement(map.getGoLevel());
            row_vec.addElement(map.getClassId());

            if (p_value)
            {
                double p = Double.NaN;
                // Same Fisher table as the pathway model, with the term count looked up by GO id.
                if (map.getInputNameAList().size() > 0 && (stat_map_a.get(map.getGoId()) != null))
                {
                    p = getPValue(title, map.getInputNameAList().size(),
                                  aRnum-map.getInputNameAList().size(),
                                  ((Integer) stat_map_a.get(map.getGoId())).intValue() -map.getInputNameAList().size(),
                                 stat_num_a - aRnum -((Integer) stat_map_a.get(map.getGoId())).intValue()+map.getInputNameAList().size());
                }
                map.setApvalue(p);

                p = Double.NaN;
                if (map.getInputNameBList().size() > 0 && (stat_map_b.get(map.getGoId()) != null) )
                {
                    p = getPValue(title, map.getInputNameBList().size(),
                                  bRnum-map.getInputNameBList().size(),
                                  ((Integer) stat_map_b.get(map.getGoId())).intValue() -map.getInputNameBList().size(),
                                 stat_num_b - bRnum -((Integer) stat_map_b.get(map.getGoId())).intValue()+map.getInputNameBList().size());

                };
                map.setBpvalue(p);

                p = Double.NaN;
                if (num_set == 3)
                {
                    if (map.getInputNameCList().size() > 0 && (stat_map_c.get(map.getGoId()) != null))
                    {
                        p = getPValue(title, map.getInputNameCList().size(),
                                cRnum-map.getInputNameCList().size(),
                                ((Integer) stat_map_c.get(map.getGoId())).intValue() -map.getInputNameCList().size(),
                               stat_num_c - cRnum -((Integer) stat_map_c.get(map.getGoId())).intValue()+map.getInputNameCList().size());
                    }
                    map.setCpvalue(p);
                }

            }   // if (p_value)

            if (!sum)
            {
                row_vec.addElement(getArrayLabelFromList(map.getInputNameAList(),
                		(display) ? map.getDisplayNameAList() : null, aFoldMap, aMinusFold));
                if (p_value)   row_vec.addElement(getFormatDouble(map.getApvalue()));

                row_vec.addElement(getArrayLabelFromList(map.getInputNameBList(),
                		(display) ? map.getDisplayNameBList() : null, bFoldMap, bMinusFold));
                if (p_value)   row_vec.addElement(getFormatDouble(map.getBpvalue()));

                if (num_set == 3)
                {
                    row_vec.addElement(getArrayLabelFromList(map.getInputNameCList(),
                    		(display) ? map.getDisplayNameCList() : null, cFoldMap, cMinusFold));
                    if (p_value)	row_vec.addElement(getFormatDouble(map.getCpvalue()));

                }
            }
            else    // summary table
            {
                row_vec.addElement(getFormatDouble(map.getApvalue()));
          		// Both this build and the data build need the GO id in the count map before the
          		// count is read.
          		if (map.getInputNameAList().size() > 0 && stat_map_a.containsKey(map.getGoId())){
          			row_vec.addElement(map.getInputNameAList().size()+"|"+((Integer) stat_map_a.get(map.getGoId())).intValue());
          		}else {
          			row_vec.addElement("");
          		}

          		row_vec.addElement(getFormatDouble(map.getBpvalue()));
          		if (map.getInputNameBList().size() > 0 && stat_map_b.containsKey(map.getGoId())){
          			row_vec.addElement(map.getInputNameBList().size()+"|"+((Integer) stat_map_b.get(map.getGoId())).intValue());
          		}else {
          			row_vec.addElement("");
          		}

                if (num_set == 3)
                {
                    row_vec.addElement(getFormatDouble(map.getCpvalue()));
              		if (map.getInputNameCList().size() > 0 && stat_map_c.containsKey(map.getGoId())){
              			row_vec.addElement(map.getInputNameCList().size()+"|"+((Integer) stat_map_c.get(map.getGoId())).intValue());
              		}else {
              			row_vec.addElement("");
              		}
                }
            }
        }   // while (it.hasNext())

        // set column names
        Vector header_vec = new Vector();

        String pre = sum ? pre_sum : pre_data;
        ArrayList header_list = new ArrayList();
        header_list.add("Title");
        header_list.add("GOID");
        header_list.add("GOLEVEL");
        header_list.add("CLASS");
        header_list.add(aColName);
        if (sum || p_value)   header_list.add(pre+aColName);

        header_list.add(bColName);
        if (sum || p_value)   header_list.add(pre+bColName);
        if (num_set == 3)
        {
            header_list.add(cColName);
            if (sum || p_value)   header_list.add(pre+cColName);

        }

        header_vec.addAll(header_list);
        model.setDataVector(data_vec, header_vec);
        return model;
    }

    /**
     * n11 is list genes in the term, n12 list genes outside it, n21 term genes outside the list,
     * and n22 the rest, so the four add up to the total. A negative n21 means the term count is
     * below the list's hits; NaN is then returned with a console note.
     */
    public double getPValue(String name, int n11, int n12, int n21, int n22)
    {
        if (n21 < 0)
        {
          System.out.println(name +" has problem:n21="+ n21);
          return Double.NaN;
        }

        // The right-tail value of this table is returned as the p-value.
        FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
        double d = fet.getRightTail();

        return d;
    }

    // labels for the gene names, with an up/down icon when a fold value is known
    private JLabel[] getArrayLabelFromList(ArrayList<String> al, ArrayList<String> id_list, HashMap fold_map, boolean minus_fold)
    {
        // Returns one label per gene name, or a single empty label when the list is null or empty,
        // so every gene cell holds a non-empty array.
        ArrayList list = new ArrayList();

        if (al!=null && al.size() >= 1)
        {
            int ix = 0;
            Icon icon = null;
            for (String s:al)
            {
                double fold = Double.NaN;
                // Genes without a fold value get a plain label with no icon, which the save code
                // treats as having no direction.
                if ( (fold_map != null) && (fold_map.containsKey(s)) )
                {
                    fold = Double.valueOf(fold_map.get(s).toString());

                 	// Signed mode: -0.4 is down, 0.7 is up. Ratio mode: 0.5 is down, 1.3 is up,
                 	// and exactly 0 counts as up.
                 	if (minus_fold) {
	                	if (!Double.isNaN(fold) && (fold < 0))    icon = ImageIcons.getDownIcon();
	                    else 								      icon = ImageIcons.getUpIcon();
                 	} else {
	                	if (!Double.isNaN(fold) && (fold < 1) && (fold != 0))       icon = ImageIcons.getDownIcon();
	                    else                                   						icon = ImageIcons.getUpIcon();
                 	}
                    // id_list, when given, must line up with al: the i-th name gets the i-th
                    // display name in parentheses, as in N1(G1).
                    list.add(new JLabel(s +((id_list == null) ? "" : "("+ id_list.get(ix++) +")"), icon,
                            JLabel.RIGHT));
                }
                else
                {
                    list.add(new JLabel(s +((id_list == null) ? "" : "("+ id_list.get(ix++) +")")));
                }
            }
        }
        else    list.add(new JLabel(""));

        JLabel[] label = new JLabel[list.size()];
        for (int i=0; i<list.size(); i++)
        {
            label[i] = (JLabel) list.get(i);
        }

        return label;
    }

    protected int getNumGeneForSelectedSet(Set sel_set, String field)
    {
        // A set, so a gene found in several selected terms is counted once; two terms sharing one
        // of their genes count three genes, not four.
        HashSet gene_set = new HashSet();

        ArrayList al = new ArrayList();

        Iterator it = sel_set.iterator();
        while (it.hasNext())
        {
            String key = it.next().toString();
            SysToxMap map = sysMap.get(key);

            // A field other than A, B or C reuses the previous list, starting from an empty one.
            if (field.equals("A"))
            {
                al = map.getInputNameAList();
            }
            else if (field.equals("B"))
            {
                al = map.getInputNameBList();
            }
            else if (field.equals("C"))
            {
                al = map.getInputNameCList();
            }

            for (int i=0; i<al.size(); i++)
            {
                gene_set.add(al.get(i));
            }

        }

        return gene_set.size();
    }   // getNumGeneForSelectedSet

    public int getNoneEmptySet()
    {
        // Counts lists with at least one row; for example, aRnum 5, bRnum 0 and cRnum 7 give 2.
        if (aRnum == 0 && bRnum == 0 && cRnum == 0)
        {
            return 0;
        }

        if ((aRnum > 0) && (bRnum > 0) && (cRnum > 0))    return 3;
        else if (((aRnum > 0) && (bRnum > 0)) ||
                 ((aRnum > 0) && (cRnum > 0)) ||
                 ((bRnum > 0) && (cRnum > 0)))    return 2;
        else return 1;
    }

    public int getSetNum()
    {
        // Comes from the diagram rather than num_set.
        return stvd.getSetNum();
    }

    public ArrayList getMapKeyList()
    {
        return mapKeyList;
    }

    public HashMap getSysToxMap()
    {
        return sysMap;
    }

    public SysToxVennDiagram getSysToxVennDiagram()
    {
        return stvd;
    }

    public Graphics getGraphics()
    {
        return g;
    }

    public Color getTableSelectionBackground()
    {
        return dataTable.getSelectionBackground();
    }

    // display / hide all the A B C columns
    public void displayAllDataColumn()
    {
        // Shows every list's columns; C is included only for three-set diagrams.
        displayDataColumn("A");
        displayDataColumn("B");
        if (getSetNum() == 3)   displayDataColumn("C");
    }

    public void displayDataColumn(String field)
    {
        String id = null;

        if (field.equals("A"))     id = aColName;
        else if (field.equals("B"))   id = bColName;
        else if (field.equals("C"))   id = cColName;

        // Restores the gene and P columns of the data table and, in the summary, the p-value
        // column that bears the plain list name plus its mi|ni column; an unknown field does
        // nothing.
        if (id != null)
        {
            displayColumn(dataTable, id, dataTableColumnMap);
            displayColumn(dataTable, pre_data+ id, dataTableColumnMap);
            displayColumn(sumTable, id, sumTableColumnMap);
            displayColumn(sumTable, pre_sum+ id, sumTableColumnMap);
        }
    }

    public void displayColumn(JTable table, String id, HashMap table_col_map)
    {
        // A null table is skipped, so the summary calls are harmless before its first build, when
        // its map is also null.
        if (table == null)   return;

        int num_col = table.getColumnCount();
        for (int i=0; i<num_col; i++)
        {
            String col_name = table.getColumnName(i);
            if (col_name.equals(id))
            {
                return;
            }
        }

        // Appends the saved column at the right end of the table, so restored columns follow the
        // visible ones in call order.
        TableColumn tc = (TableColumn) table_col_map.get(id);
        if (tc != null)    table.addColumn(tc);
    }

    public void hideAllDataColumn()
    {
        hideDataColumn("A");
        hideDataColumn("B");
        if (getSetNum() == 3)   hideDataColumn("C");
    }

    public void hideDataColumn(String field)
    {
        String id = null;

        if (field.equals("A"))     id = aColName;
        else if (field.equals("B"))   id = bColName;
        else if (field.equals("C"))   id = cColName;

        // Hides the same four column names that displayDataColumn restores.
        if (id != null)
        {
            hideColumn(dataTable, id);
            hideColumn(dataTable, pre_data+ id);
            hideColumn(sumTable, id);
            hideColumn(sumTable, pre_sum+ id);
        }
    }

    /**
     * Removes the first column with that name from the view only; the model keeps its data, so
     * displayColumn can bring the column back.
     */
    private void hideColumn(JTable table, String id)
    {
        if (table == null)   return;

        int num_col = table.getColumnCount();
        for (int i=0; i<num_col; i++)
        {
            String col_name = table.getColumnName(i);
            if (col_name.equals(id))
            {
                TableColumn tc = table.getColumn(col_name);
                table.removeColumn(tc);
                return;
            }
        }
    }

    public void setViewCmd(String cmd)
    {
        this.viewCmd = cmd;
    }

    public String getViewCmd()
    {
        return this.viewCmd;
    }


    public void setDisplayMode(String field)
    {
        // The mode is remembered so showBarChart can re-apply it.
        this.displayMode = field;
        if (field == ALL)
        {
            // Hiding all and then showing all also resets the list columns to A, B, C order after
            // the fixed columns.
            hideAllDataColumn();
            displayAllDataColumn();
        }
        else
        {
            hideAllDataColumn();
            displayDataColumn(field);
        }
    }

    /**
     * process actions on the tab panel
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        if (cmd.equals(SAVE_TOXMAP_TABLE_CMD))
        {
            int sel_ix = tabbedPane.getSelectedIndex();
           // Saves the table on the tab in view.
           saveTable((sel_ix == 0) ? dataTable : sumTable);
        }
        else if (cmd.startsWith(PATHWAY_LINK_CMD))
        {
            // The title comes from column 0 of the selected row; the popup that issues these
            // commands selects the row under the mouse first.
            JTable table = (tabbedPane.getSelectedIndex() == 1) ? sumTable : dataTable;
            String title = table.getValueAt(table.getSelectedRow(), 0).toString();
            SysToxMap stm = sysMap.get(title);
            // Picks the URL by command suffix: all columns, or list A, B or C.
            String url = cmd.equals(PATHWAY_LINK_CMD) ? stm.getAllUrl() : cmd.equals(PATHWAY_LINK_A_CMD) ? stm.getAUrl() :
                         cmd.equals(PATHWAY_LINK_B_CMD) ? stm.getBUrl() :
                         cmd.equals(PATHWAY_LINK_C_CMD) ? stm.getCUrl() : stm.getUrl();
            Utils.openBrowser(url);
        }
        else if (cmd.equals(SEARCH_CMD))
        {
        	JTable table = (tabbedPane.getSelectedIndex() == 1) ? sumTable : dataTable;
            // Searches whichever table is in view, matching the key bindings on both tables.
            SearchTableDialog std = new SearchTableDialog(ArrayTrackDesk.getSharedInstance(), table);
            std.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
            std.show();
        }
    }

    // SortListener: rebuild the key list in the new order and refresh the chart
    public void sortFinished(SortEvent se)
    {
        // Re-reads keys from the table's model, which is the sorter, in its current row order; in
        // GO mode the key is column 1.
        JTable table = (tabbedPane.getSelectedIndex() == 0) ? dataTable : sumTable;
        mapKeyList = new ArrayList();
        TableModel model = table.getModel();
        int key_col_ix = matchBy.equals("By GeneOntology") ? 1 : 0;
        int row_num = model.getRowCount();
        for (int i=0; i<row_num; i++)
        {
            mapKeyList.add(model.getValueAt(i, key_col_ix).toString());
        }

        // The chart is redrawn in the new row order.
        if (chartPanel != null)   chartPanel.setData(mapKeyList, sysMap, null);
    } // sortFinished

// ----  MyTable inner class ----

    class MyTable extends JTable implements ActionListener
    {
        public static final String COPY_SEL_ROWS_CMD = "copy selected rows";

        public MyTable()
        {
            super();
            setting();
       }

       public MyTable(TableModel dm)
       {
           super(dm);
           setting();
       }

       protected void setting()
       {
           setColumnSelectionAllowed(false);
           setRowSelectionAllowed(true);
           setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

           // Ctrl+C copies the selected rows, with a header line, as tab-separated text to the
           // system clipboard.
           registerKeyboardAction(this, COPY_SEL_ROWS_CMD,
                                  KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK),
                                  JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
       }

       public void setCellRenderers()
       {
           TableColumnModel col_mod = getColumnModel();
           for (int vcix=getColumnCount()-1; vcix>=0; vcix--)
           {
               TableModel tm = getModel();
               Class class_name = tm.getColumnClass(vcix);

               // Every column gets MyTableCellRenderer whatever its class.
               col_mod.getColumn(vcix).setCellRenderer(new MyTableCellRenderer());

           }
       }

       public boolean isCellEditable(int rix, int cix)
       {
           return false;
       }

       // copies the selected rows to the clipboard
       public void actionPerformed(ActionEvent ae)
       {
           String cmd = ae.getActionCommand();

           // The identity check works because the key binding passes this same constant.
           if (cmd == COPY_SEL_ROWS_CMD)
           {
               StringBuilder buf = new StringBuilder();

               int num_cols = this.getColumnCount();
               int num_rows = this.getSelectedRowCount();
               int rixs[] = this.getSelectedRows();

               for (int cix = 0; cix < num_cols; cix++)
               {
                   String col_name = this.getColumnName(cix);
                   if (col_name != null)
                   {
                       buf.append(col_name);
                   }

                   if (cix < num_cols - 1)
                   {
                       buf.append("\t");
                   }
               }
               buf.append("\n");

               for (int i = 0; i < num_rows; i++)
               {
                   for (int cix = 0; cix < num_cols; cix++)
                   {
                       // Strings, Doubles and single labels give their text, a NaN Double giving
                       // NaN; label arrays join their texts with semicolons and no direction.
                       Object o = this.getValueAt(rixs[i], cix);
                       if (o != null)
                       {
                           String val = "";
                           if (o instanceof String)
                           {
                               val = o.toString();
                           }
                           else if (o instanceof Double)
                           {
                               val = o.toString();
                           }
                           else if (o instanceof javax.swing.JLabel)
                           {
                               val = ((JLabel) o).getText();
                           }

                           if (o.getClass().isArray())
                           {
                               Object[] oo = (Object[]) o;
                               val = "";
                               for (int m = 0; m < oo.length; m++)
                               {
                                   if (oo[m] instanceof javax.swing.JLabel)
                                   {
                                       val += "; " + ((JLabel) oo[m]).getText();
                                   }
                               }
                               if (val.length() > 0)
                               {
                                   val = val.substring(2);
                               }
                           }
                           buf.append(val);
                       }

                       if (i < num_rows - 1)
                       {
                           buf.append("\t");
                       }
                   }
                   buf.append("\n");
               }

               StringSelection str_sel = new StringSelection(buf.toString());
               // The selection acts as its own clipboard owner.
               Toolkit.getDefaultToolkit().getSystemClipboard().setContents(str_sel, str_sel);
           }
       }
    }   // Inner class MyTable end

    /**
     * Wraps the header's original renderer and changes only the background of its component,
     * keeping its text and borders.
     */
    class ColorHeaderRenderer implements TableCellRenderer
    {
        private TableCellRenderer tableCellRenderer;

        public ColorHeaderRenderer(TableCellRenderer tableCellRenderer)
        {
            this.tableCellRenderer = tableCellRenderer;
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            Component c = tableCellRenderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            // The wrapped component is reused for every header, so each call sets a background,
            // light gray by default; otherwise one header's color would carry over to the next.
            if (c instanceof JLabel)
            {
                // process only JLabel renderer class
                JLabel l = (JLabel) c;
                if (isColumns(table, column, aColName))
                {
                    c.setBackground(aColColor);
                }
                else if (isColumns(table, column, bColName))
                {
                    c.setBackground(bColColor);
                }
                else if (isColumns(table, column, cColName))
                {
                    c.setBackground(cColColor);
                }
                else
                {
                    c.setBackground(Color.lightGray);
                }
            }
            return c;
        }

        /**
         * A column belongs to a list when its name is the list name alone or with the P or mi|ni
         * prefix.
         */
        boolean isColumns(JTable table, int view_ix, String name)
        {
            int num_col = table.getColumnCount();
            String col_name = table.getColumnName(view_ix);
            if (col_name.equals(name) || col_name.equals(pre_data+ name) ||
                col_name.equals(pre_sum+ name))     return true;

            return false;
        }
    }   // Inner class  ColorHeaderRenderer -- end

    /**
     * One panel per column draws every cell of that column; it is emptied and refilled on each
     * call.
     */
    class MyTableCellRenderer extends JPanel implements TableCellRenderer{

        public MyTableCellRenderer(){
        	super();
            setLayout(new BorderLayout());
        	setAlignmentX(0.5f);
        	setAlignmentY(0.5f);
        }
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected,
                boolean hasFocus, int row, int column){
            // Clears the previous cell's content, since the same panel is reused.
            removeAll();

            JPanel p = new JPanel();
            p.setBackground(java.awt.Color.white);
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
            if(isSelected){
                p.setForeground(table.getSelectionForeground());
                p.setBackground(table.getSelectionBackground());
            }else{
                p.setForeground(table.getForeground());
                p.setBackground(table.getBackground());
            }

            // Strings get one label, Doubles are formatted with nFmt, and a NaN Double is shown
            // blank.
            if(value instanceof String){
                JLabel l = new JLabel((String)value);
        		p.add(l);
        	}else if(value instanceof Double){
        		JLabel l;
        		if (((Double) value).isNaN()){
        			l = new JLabel("");
        		}else{
        			l = new JLabel(nFmt.format((Double)value));
        		}
                p.add(l);
            }else{
            	// Any other value must be an array, normally the JLabel arrays built by
            	// getArrayLabelFromList; each element becomes its own stacked label, keeping its
            	// icon.
            	Object []values = (Object [])value;
            	for (int i=0; i<values.length; i++){
            		String s = "";
            		Icon icon = null;
            		if(values[i] instanceof JLabel){
            			s = ((JLabel) values[i]).getText();
            			icon = ((JLabel) values[i]).getIcon();
            		}else {
            			s = values[i].toString();
            		}

            		JLabel l = (icon == null) ? new JLabel(s) : new JLabel(s, icon, JLabel.RIGHT);
            		p.add(l);
            	}
            }
            add(p, "Center");

            // grow the row to fit the stacked labels
            int height = (int) p.getPreferredSize().getHeight();

            // Rows only grow: three stacked labels that need 48 pixels raise a 16-pixel row to 48,
            // and shorter content later leaves it at 48.
            if(height > table.getRowHeight(row)){
                table.setRowHeight(row, height);
            }
        	return this;
        }
    }// end of  MyTableCellRenderer

}
