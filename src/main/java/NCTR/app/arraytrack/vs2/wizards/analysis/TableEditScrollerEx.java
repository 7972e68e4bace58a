package NCTR.app.arraytrack.vs2.wizards.analysis;

import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.TableDataChangeEvent;
import NCTR.database.TableDataChangeListener;
import NCTR.util.IntVector;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A JTable scrollpane that can add row headers and extra toolbars.
 */
public class TableEditScrollerEx extends JPanel implements ActionListener {
  protected JTable tableEdit;
  protected JScrollPane scrollPane;
  protected RowHeadersTable rowHeaders;
  protected RowHeaderProducer rowHeaderProducer;
  protected JButton nextButton;
  protected JButton prevButton;
  protected JButton countRcdsButton;
  protected JPanel filterButtonsPanel;
  protected JPanel toolBarPanel;
  protected boolean autoAddFilterButtons = true;


  public TableEditScrollerEx (JTable table_edit) {
    super(new BorderLayout());
    this.tableEdit = table_edit;
    final int row_height = tableEdit.getRowHeight(); // use JTable.getRowHeight() for now as fixed height will always be used

    scrollPane = new JScrollPane() { // so we can customize force its vertical scrollbar model

      // JScrollPane's constructor calls this before the rest of the outer constructor runs, so the
      // row height must already sit in a final local; a field set later would not yet be available
      // here.
      public JScrollBar createVerticalScrollBar () {
        final JScrollBar sb = new ScrollBar(JScrollBar.VERTICAL);

        CustomVerticalScrollBarModel sb_model = new CustomVerticalScrollBarModel();
        sb_model.setRowHeight(row_height);
        sb.setModel(sb_model);
        return (sb);
      }
    };

    this.add(scrollPane, BorderLayout.CENTER);

    // setup row header viewport
    rowHeaders = new RowHeadersTable();
    JViewport rhvp = new JViewport();
    rhvp.setBackground(Color.LIGHT_GRAY);
    rhvp.setView(rowHeaders);
    // This must follow the RowHeadersTable construction, which fixes the maximum width; the
    // viewport takes that width as the header column width.
    rhvp.setPreferredSize(rowHeaders.getMaximumSize());
    scrollPane.setRowHeader(rhvp);

    scrollPane.setViewportView(tableEdit);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); // use a forced scrollbar model instead of AS_NEEDED
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    // create filter buttons panel
    this.add(filterButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)), BorderLayout.SOUTH); // empty area will be compressed
    // This runs inside the constructor, so an override executes before the subclass's own field
    // initializers and constructor body.
    createCornerButtons(); // NOTE: should normally be overriden
  }


  public void createCornerButtons () {
    // do nothing by default
  }


  public JScrollPane getScrollPane () {
    return (scrollPane);
  }


  public RowHeadersTable getRowHeadersTable () {
    return (rowHeaders);
  }


  public JTable getTable () {
    return (tableEdit);
  }


  public JToolBar getToolBar () {
    return (null);
  }


  /**
   * Returns the tool bars panel.
   *
   * @return		the panel
   */
  public JPanel getToolBarsPanel () {
    return (toolBarPanel);
  }


  // adds this scroller and its tool bars panel to the container
  public void embedIn (RootPaneContainer rpc) {
    rpc.getContentPane().add(this, BorderLayout.CENTER);
    // The content pane is expected to use BorderLayout; anything already in these two regions is
    // displaced.
    rpc.getContentPane().add(getToolBarsPanel(), BorderLayout.NORTH);
  }


  /** 
   * Set generator of row headers.
   * Set parameter to null to show the cell values instead.
   */
  public void setRowHeaderProducer (RowHeaderProducer row_hdr_prod) {
    this.rowHeaderProducer = row_hdr_prod;
    // The renderer reads the producer at paint time, so a repaint is enough to show the change.
    rowHeaders.repaint();
  }


  /**
   * Launches a query on the table model.
   */
  public void launchQuery () { } // do nothing by default


  /**
   * Sets whether the filter buttons panel is visible.
   *
   * @param v		true if visible
   * @see		#getFilterButtonsPanelVisible()
   */
  public void setFilterButtonsPanelVisible (boolean v) {
    filterButtonsPanel.setVisible(v);
  }


  /**
   * Returns if the filter buttons panel is visible
   *
   * @return		true if visible
   * @see		#setFilterButtonsPanelVisible(boolean)
   */
  public boolean getFilterButtonsPanelVisible () {
    return (filterButtonsPanel.isVisible());
  }


  /**
   * Sets whether filter buttons are added to the panel automatically.
   *
   * @param auto_add_btns 	whether to add button automatically
   */
  public void setAutoAddFilterButtons (boolean auto_add_btns) {
    autoAddFilterButtons = auto_add_btns;
  }


  /**
   * Returns if filter buttons are automatically added.
   */
  public boolean getAutoAddFilterButtons () {
    return (autoAddFilterButtons);
  }


  /**
   * Sets the table's filter; does nothing by default.
   */
  public void setFilter (int filter_lvl, String filter, String filter_descr) { // filter level is permanence hint
  }


  /**
   * Resets the table's filter; does nothing by default.
   */
  public void clearFilter (int filter_lvl) {
  }


  /**
   * Replaces any filter button at the filter level with a new one.
   */
  public FilterButton setFilterWithFilterButton (int filter_lvl, String filter, String filter_descr, String filter_btn_txt) {
    // A null filter is rejected before anything is removed, so a failed call leaves the existing
    // button in place.
    if (filter == null)
      throw (new IllegalArgumentException("Filter required for setFilterWithFilterButton()"));

    // remove any filter buttons at filter level
    removeFilterButtonForFilterLevel(filter_lvl);

    return (addFilterButton(filter_lvl, filter_btn_txt));
  }


  /**
   * Same as setFilterWithFilterButton() except that any relevant filter button
   * is removed.
   */
  public void setFilterWithoutFilterButton (int filter_lvl, String filter, String filter_descr) { // filter level is permanence hint
    // In this base class the filter and description are ignored; only the button at that level
    // goes.
    removeFilterButtonForFilterLevel(filter_lvl);
  }


  /**
   * Removes the filter button at the specified filter lvl.
   * NOTE: There should be only one filter button per filter level!!!
   */
  public void removeFilterButtonForFilterLevel (int filter_lvl) {
    FilterButton fbtn = getFilterButtonForFilterLevel(filter_lvl); // existing filter button
    if (fbtn != null)
      removeFilterButton(fbtn);
  }


  public void removeFilterButton (FilterButton fbtn) {
    filterButtonsPanel.remove(fbtn);
    // Removing a child does not re-lay out or repaint the panel by itself.
    filterButtonsPanel.revalidate();
    filterButtonsPanel.repaint();
  }


  public FilterButton addFilterButton (int filter_lvl, String btn_txt) {
    return (null);
  }


  /**
   * Returns the FilterButton at filter level. There should always be only 
   * one FilterButton per filterLevel.
   */
  public FilterButton getFilterButtonForFilterLevel (int filter_lvl) {
    // This takes the first match in component order; a duplicate level after it is never returned.
    for (Component c : filterButtonsPanel.getComponents())
      if (c instanceof FilterButton) {
	FilterButton fbtn = (FilterButton) c;
	if (fbtn.getFilterLevel() == filter_lvl)
	  return (fbtn);
      }

    return (null);
  }


  /**
   * Returns indices of selected rows.
   */
  public IntVector getSelectedDataRowIndexes () {
    // JTable returns the selected indexes in ascending order; an empty selection gives an empty
    // vector.
    int[] sel_rixs = tableEdit.getSelectedRows();
    IntVector data_rixs = new IntVector(sel_rixs.length);

    for (int i = 0; i < sel_rixs.length; i++)
      data_rixs.add(sel_rixs[i]);

    return  (data_rixs);
  }


  /**
   * Handle button actions.
   */
  public void actionPerformed (ActionEvent ae) {
    Object source = ae.getSource();
  }



  public static class FilterButton extends JButton implements ActionListener, MouseListener {
    protected TableEditScrollerEx tableEditScroller;
    protected int filterLevel;
    protected JPopupMenu popupMenu;

    public static final String DESCRIBE_CMD = "describe";
    public static final String REMOVE_CMD   = "remove";

    /**
     * Both icons are null, so the button starts with text only.
     */
    static final Icon pin_icon = null;
    static final Icon filter_icon = null;


    public FilterButton (TableEditScrollerEx tes, int filter_level, String btn_text) {
      super(filter_icon);
      this.tableEditScroller = tes;
      this.filterLevel = filter_level;
      this.setText(btn_text);
      this.setMargin(new Insets(0,0,0,0));
      this.setToolTipText(tes.getTable().toString());
      this.setForeground(Color.BLUE);
      this.setVerticalTextPosition(SwingConstants.CENTER);
      this.setHorizontalTextPosition(SwingConstants.RIGHT);

      // setup popup menu
      this.addMouseListener(this);
    }


    public int  getFilterLevel () { return (filterLevel); }
    public TableEditScrollerEx getTableEditScroller () { return (tableEditScroller); }

 
    public JPopupMenu createPopupMenu () {
      JPopupMenu popup = new JPopupMenu();
      JMenuItem mi;

      // describe filter
      mi = new JMenuItem("Describe Filter");
      mi.setActionCommand(DESCRIBE_CMD);
      mi.addActionListener(this);
      popup.add(mi);

      // make it permanent
      final JMenuItem pin_filter_mi = new JMenuItem("Prevent Replacement of This Filter", pin_icon);
      pin_filter_mi.addActionListener(new ActionListener() {
	public void actionPerformed (ActionEvent ae) {
	  tableEditScroller.getTable();
	  String filter = "te.getFilter(filterLevel)";
	  String filter_descr = "te.getFilterDescription(filterLevel)";
	  int new_filter_lvl = 1;

	  // This removes any button at the new level before this button takes that level. That
	  // includes this button itself only if it was already at that level.
	  tableEditScroller.setFilterWithoutFilterButton(new_filter_lvl, filter, filter_descr); // associate filter level with original table filter
	  filterLevel = new_filter_lvl;
	  setIcon(new MultiIcon(Arrays.asList(new Icon[] { pin_icon, filter_icon })));
	  // The pin item is removed after use, so a button can be pinned only once.
	  popup.remove(pin_filter_mi);
	}
      });
      popup.add(pin_filter_mi);

      popup.addSeparator();

      // remove filter
      popup.addSeparator();
      mi = new JMenuItem("Remove Filter");
      mi.setActionCommand(REMOVE_CMD);
      mi.addActionListener(this);
      popup.add(mi);

      return (popup);
    }


    public JPopupMenu getPopupMenu () {
      if (popupMenu == null)
	popupMenu = createPopupMenu();
      return (popupMenu);
    }


    // java.awt.event.MouseListener methods

    public void mouseClicked (MouseEvent me) { }
    public void mouseEntered (MouseEvent me) { }
    public void mouseExited (MouseEvent me) { }

    public void mousePressed (MouseEvent me) {
      // The menu opens on any mouse press, not only on the platform popup trigger, and is built
      // once on first use.
      getPopupMenu().show(this, (getWidth() / 2), (getHeight() / 2)); // show menu at center of button like a combobox
    }


    public void mouseReleased (MouseEvent me) {	  	
	  }


    public void mouseMoved (MouseEvent me) { }


    // java.awt.event.ActionListener interface

    public void actionPerformed (ActionEvent ae) {
      // Commands are compared by reference, so menu items must be given these exact constants.
      if (ae.getActionCommand() == REMOVE_CMD) {
	// Only the filter is cleared and the query relaunched; this button is not removed here.
	tableEditScroller.clearFilter(filterLevel);
	tableEditScroller.launchQuery();
      }
      else if (ae.getActionCommand() == DESCRIBE_CMD)
	JOptionPane.showMessageDialog(this, tableEditScroller.getTable().toString(), "Filter Description", JOptionPane.INFORMATION_MESSAGE);
    }
  } // end of inner class FilterButton




  public static class RowHeader {
    public String text;
    public Icon icon;
    public Color foreground;
    public Color background;
    public int hTextPos = SwingConstants.LEFT;
    public int vTextPos = SwingConstants.CENTER;
  }



  public interface RowHeaderProducer {
    public RowHeader getHeaderForRow (int row);
  }


  public class RowHeadersTable extends JTable implements MouseListener, TableDataChangeListener {
    private TableCellRenderer cellRenderer;
    private javax.swing.table.TableCellEditor qbeRowHeaderEditor;


    public RowHeadersTable () {
      setModel(new RowHeadersModel(tableEdit));
      // Sharing the main table's selection model keeps header rows and data rows selected together
      // in both directions.
      setSelectionModel(tableEdit.getSelectionModel());
      setBackground(Color.darkGray);
      setColumnSelectionAllowed(false);
      setCellSelectionEnabled(false);
      // The font is reduced before createCellRenderer() runs below, because the renderer copies
      // the table font once at creation.
      setFont(getFont().deriveFont(10f));

      // setup row height to match the counterpart table's
      setRowHeight(tableEdit.getRowHeight());

      // setup qbe row header editor
      cellRenderer = createCellRenderer();
      String[] operator_options = null;
      JComboBox operators_combo = new JComboBox();
      qbeRowHeaderEditor = new DefaultCellEditor(operators_combo);
      // Editing stops when the combo loses focus or a choice is made, so a value is committed
      // without pressing Enter.
      operators_combo.addFocusListener(new FocusListener() {
        public void focusGained (FocusEvent fe) { }
	public void focusLost (FocusEvent fe) {
	  CellEditor editor = getCellEditor();
	  if (editor != null) editor.stopCellEditing();
        }
      });
      ActionListener stop_editing_listener = new ActionListener() {
	 public void actionPerformed (ActionEvent e) {
	   CellEditor editor = getCellEditor();
	   if (editor != null) editor.stopCellEditing();
	 }
      };

      operators_combo.addActionListener(stop_editing_listener);

      setAutoResizeMode(AUTO_RESIZE_OFF);

      // fixed column size
      JLabel label = (JLabel) cellRenderer;
      label.setText("AND...)");
      label.setIcon(null);
      Dimension preferred_cell_size = label.getPreferredSize();
      setMaximumSize(new Dimension((preferred_cell_size.width + 14), Integer.MAX_VALUE));

      operators_combo.setMaximumSize(new Dimension((preferred_cell_size.width + 5), 200));

      addMouseListener(this);
    }


    protected TableCellRenderer createCellRenderer () {
      DefaultTableCellRenderer cell_renderer = new DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int rix, int view_cix) {
	  Utils.println_debug("createCellRenderer called....");
	  Icon icon;
	  String text, tooltip;
	  int h_text_pos = SwingConstants.RIGHT, v_text_pos = SwingConstants.CENTER;
	  Color fg = isSelected ? table.getSelectionForeground() : Color.black;
	  Color bg = isSelected ? table.getSelectionBackground() : Color.lightGray;

	  // get header for row
	  if (rowHeaderProducer != null) {
	    RowHeader hdr = rowHeaderProducer.getHeaderForRow(rix);
	    if (hdr != null) {
	      text = hdr.text;
	      icon = hdr.icon;
	      tooltip = null;
	      h_text_pos = hdr.hTextPos;
	      v_text_pos = hdr.vTextPos;

	      Color row_fg = hdr.foreground;
	      Color row_bg = hdr.background;
	      // Null colours in a RowHeader keep the selection-aware defaults above.
	      if (row_fg != null) fg = row_fg;
	      if (row_bg != null) bg = row_bg;
	    }
	    else {
	      text = null;
	      icon = null;
	      tooltip = null;
	    }
	  }
	  else {
	    // Without a producer, model values must be Strings or null, or this cast throws.
	    text = (String) value;
	    icon = null;
	    tooltip = null;
	  }

	  // update label properties
	  setText(text);
	  setIcon(icon);
	  setToolTipText(tooltip);
	  setHorizontalTextPosition(h_text_pos);
	  setVerticalTextPosition(v_text_pos);
	  setForeground(fg);
	  setBackground(bg);
          return (this);
        }
      };
      cell_renderer.setFont(this.getFont());
      return (cell_renderer);
    }


    // --- javax.swing.event.TableModelListener interface ---

    public void tableChanged (TableModelEvent e) {
      if (getCellEditor() != null) getCellEditor().cancelCellEditing(); // cancel any edit in progress before the model changes
      super.tableChanged(e);
    }


    // --- NCTR.database.TableDataChangeListener interface ---

    public void tableEditDataChanged (TableDataChangeEvent tdce) {
      // Header content can depend on the data, so sizes and painting are refreshed even when the
      // header model itself is unchanged.
      resizeAndRepaint();
    }


    // --- javax.swing.JTable methods ---

    // overriden to return the row header renderer for every cell
    public TableCellRenderer getCellRenderer (int row_ix, int col_ix) {
      // Every cell uses the same row header renderer, regardless of column or row.
      return (cellRenderer);
    }


    public javax.swing.table.TableCellEditor getCellEditor (int row_ix, int col_ix) {
      // Every cell uses the same combo editor.
      return (qbeRowHeaderEditor);
    }


    // no default editors; the row header editor is used for every cell
    protected void createDefaultEditors () {
      // This runs during JTable construction and leaves no per-class editors, so nothing else can
      // be chosen for a column class.
      defaultEditorsByColumnClass = new Hashtable(); 
    }


    // --- java.awt.event.MouseListener interface --- 

    public void mouseClicked (MouseEvent me) {
      int rix = rowAtPoint(me.getPoint());
    }


    public void mouseEntered (MouseEvent me) { }


    public void mouseExited (MouseEvent me) { }


    public void mousePressed (MouseEvent me) { }


    public void mouseReleased (MouseEvent me) { }


    public void mouseMoved (MouseEvent me) { }

  } // end of inner class RowHeadersTable
} // end of NCTR.app.arraytrack.vs2.wizards.analysis.TableEditScrollerEx
