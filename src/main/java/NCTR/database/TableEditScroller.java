/*
 * Wraps a TableEdit in a scroll pane with a row-header column, corner buttons for adding filter
 * and insert rows and for paging, and a bottom panel holding one FilterButton per filter level.
 * The scroller registers itself on its TableEdit for query events, which show or hide the
 * next-page button and show the record total on it. It also registers for filter events, which
 * add, remove or retitle filter buttons. The row-header table is an inner class that reads this
 * scroller's tableEdit and rowHeaderProducer, and it shares the table's selection model so header
 * rows and data rows select together. Methods that manage filter buttons themselves detach the
 * scroller as filter listener around tableEdit.setFilter, so filterAdded does not add a second
 * button.
 */
package NCTR.database;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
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
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import NCTR.util.swing.MultiIcon;

public class TableEditScroller
    extends JPanel
    implements ActionListener, 
               QueryListener,
               FilterListener
{
    /**
     * The wrapped table: it is the scroll pane's view, it backs the row headers, and its query and
     * filter events drive this panel.
     */
    protected TableEdit tableEdit;
    protected JScrollPane scrollPane;
    /**
     * Inner, non-static table whose constructor reads tableEdit, so it can only be built after
     * tableEdit is assigned.
     */
    protected RowHeadersTable rowHeaders;
    /**
     * When null, data rows show the row-header model's value as their header text.
     */
    protected RowHeaderProducer rowHeaderProducer;
    /**
     * nextButton is always made by createCornerButtons; prevButton stays null unless the table has
     * option 65536 on.
     */
    protected JButton nextButton, prevButton, countRcdsButton;
    /**
     * Searched by filter level in getFilterButtonForFilterLevel; the add and remove methods
     * revalidate it after each change.
     */
    protected JPanel filterButtonsPanel;
    /**
     * When true, filterAdded makes a button for each newly added filter; the setFilterWith...
     * methods get round this by detaching the listener.
     */
    protected boolean autoAddFilterButtons = true;

    /**
     * Builds a TableEdit from table metadata and delegates to the main constructor; an
     * SQLException from TableEdit is thrown before any Swing component is made.
     */
    public TableEditScroller( String tablename, Field[] field_info,
        Map<String,String[]> table_to_display_fields,
        DynamicFieldsLocator dyn_fields_locator, int options,
        int page_size, ConnectAbility conn_ability
    ) throws SQLException {
        this(new TableEdit( tablename, field_info, table_to_display_fields,
            dyn_fields_locator, options, page_size, conn_ability ));
    }
    
    /**
     * Builds a TableEdit over a query with named columns and a primary table, then delegates to
     * the main constructor.
     */
    public TableEditScroller( String qry_sql, List<String> col_names,
        String qry_name, String primary_table,
        String primary_table_alias_in_qry, int options, int page_size,
        ConnectAbility conn_ability
    ) throws SQLException {
        this(new TableEdit( qry_sql, col_names, qry_name, primary_table,
            primary_table_alias_in_qry, options, page_size, conn_ability ));
    }

    /**
     * Builds a TableEdit from just a query and its name, then delegates to the main constructor.
     */
    public TableEditScroller( String qry_sql, String qry_name,
            ConnectAbility conn_ability )
        throws SQLException
    {
        this(new TableEdit( qry_sql, qry_name, conn_ability ));
    }
    
    public TableEditScroller(TableEdit table_edit)
    {
        super(new BorderLayout());
        tableEdit = table_edit;
        // Copied to a final local because JScrollPane's own constructor calls
        // createVerticalScrollBar, before the scrollPane field is assigned, so the override can
        // only reach a captured local.
        final int row_height = tableEdit.getRowHeight();        
        scrollPane = new JScrollPane() {
            @Override
            public JScrollBar createVerticalScrollBar() {
                JScrollBar sb = new ScrollBar(Adjustable.VERTICAL);
                // The custom model gets the table's row height so the vertical bar's model works
                // in units of that height.
                CustomVerticalScrollBarModel sb_model =
                    new CustomVerticalScrollBarModel();
                sb_model.setRowHeight(row_height);
                sb.setModel(sb_model);
                return sb;
            }        
        };
        add(scrollPane, BorderLayout.CENTER);
        rowHeaders = new RowHeadersTable();
        JViewport rhvp = new JViewport();
        rhvp.setBackground(java.awt.Color.LIGHT_GRAY);
        rhvp.setView(rowHeaders);
        // The row headers' maximum width is derived in their constructor from a sample label, so
        // this gives the header column that fixed width.
        rhvp.setPreferredSize(rowHeaders.getMaximumSize());
        scrollPane.setRowHeader(rhvp);
        scrollPane.setViewportView(tableEdit);
        // Both bars are always shown so the lower-left corner, which holds the paging buttons
        // beside the row header, keeps its space.
        scrollPane.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        scrollPane.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
        add(filterButtonsPanel = new JPanel(new FlowLayout(
            FlowLayout.LEFT )), BorderLayout.SOUTH );
        // Listeners are added last: queryFinished and the others use nextButton, which exists only
        // once createCornerButtons has run.
        createCornerButtons();
        tableEdit.addQueryListener(this);
        tableEdit.addFilterListener(this);
    }
    
    /**
     * Fills the upper-left corner with a new-filter-row button and the lower-left corner with a
     * horizontal box of an optional insert-row button, the next-page button and an optional
     * previous-page button. Called by the constructor after the scroll pane exists.
     */
    public void createCornerButtons() {
        JButton new_filter_row_btn = new JButton(null, tableEdit.getNewFilterRowIcon());
        new_filter_row_btn.setToolTipText("add a new filter row, for specifying query conditions");
        new_filter_row_btn.setActionCommand("c");
        // The action command goes to tableEdit, not to this scroller, so tableEdit decides what
        // "c" does.
        new_filter_row_btn.addActionListener(tableEdit);
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, new_filter_row_btn);

        Box lowerleft_corner_btns_panel = Box.createHorizontalBox();

        // The insert-row button exists only when option 4 is on; its "e" command is also handled
        // by tableEdit.
        if (tableEdit.isOptionOn(4)) {
            JButton new_insert_row_btn = new JButton(null, tableEdit.getNewInsertRowIcon());
            new_insert_row_btn.setToolTipText("add a new insert row, for entering data to be inserted");
            new_insert_row_btn.setActionCommand("e");
            new_insert_row_btn.addActionListener(tableEdit);
            new_insert_row_btn.setMargin(new Insets(0, 0, 0, 0));
            lowerleft_corner_btns_panel.add(new_insert_row_btn);
        }
        
        lowerleft_corner_btns_panel.add(nextButton = new JButton(tableEdit.getNextPageIcon()));
        scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, lowerleft_corner_btns_panel);
        nextButton.setToolTipText("Fetch More Results");
        // Clicks on the next button come to this scroller's actionPerformed, which pages tableEdit
        // forward.
        nextButton.addActionListener(this);
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        // The small font keeps the record count, which recordCountingFinished writes on this
        // button, within the narrow corner.
        nextButton.setFont(getFont().deriveFont((float)9));
        nextButton.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                // A popup trigger or right press opens a one-item menu for the page size, shown
                // below the button and centered horizontally.
                if (me.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(me)) {
                    JPopupMenu paging_popup = new JPopupMenu();
                    JMenuItem pagesize_mi = new JMenuItem("Adjust page size");
                    pagesize_mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            tableEdit.promptAdjustPageSize();
                        }
                    });
                    paging_popup.add(pagesize_mi);
                    paging_popup.show(nextButton, nextButton.getWidth()/2, nextButton.getHeight());
                }
            }
        });

        // Without option 65536 no previous button is made, and prevButton stays null.
        if (tableEdit.isOptionOn(65536)) {
            lowerleft_corner_btns_panel.add(prevButton = new JButton(tableEdit.getPrevPageIcon()));
            prevButton.setToolTipText("Back to Previous Results");
            prevButton.addActionListener(this);
            prevButton.setMargin(new Insets(0, 0, 0, 0));
        }
    }
    
    public JScrollPane getScrollPane() { return scrollPane; }
    
    /**
     * Does nothing when the table is not directly inside a viewport. Otherwise it takes the first
     * selected row's rect and subtracts the view position, because JViewport.scrollRectToVisible
     * works in viewport coordinates. It also shifts the rect down one row height, so the row below
     * the selection is brought into view. Example: row 10 at height 16 has y 160; with the view at
     * y 100 the rect is placed at y 76.
     */
    public void scrollFirstSelectedRowToVisible() {
        TableEdit table = getTable();
        if (!(table.getParent() instanceof JViewport))
            return;
        JViewport viewport = (JViewport) table.getParent();
        int rowIndex = table.getSelectedRow();
        Rectangle rect = table.getCellRect(rowIndex, 0, true);
        Point pt = viewport.getViewPosition();
        rect.setLocation(rect.x-pt.x, rect.y-pt.y+rect.height);
        viewport.scrollRectToVisible(rect);
     }

    public RowHeadersTable getRowHeadersTable() { return rowHeaders; }
    
    public TableEdit getTable() { return tableEdit; }

    public JToolBar getToolBar() { return tableEdit.getToolBar(); }

    public JPanel getToolBarsPanel() { return tableEdit.getToolBarsPanel(); }

    /**
     * Puts this panel at CENTER and the table's toolbars at NORTH of the container's content pane,
     * which must use a BorderLayout, and installs the table's menu bar in place of any existing
     * one.
     */
    public void embedIn(RootPaneContainer rpc) {
        rpc.getContentPane().add(this, BorderLayout.CENTER);
        rpc.getContentPane().add(getToolBarsPanel(), BorderLayout.NORTH);

        JMenuBar mb = getTable().getMenuBar();
        rpc.getRootPane().setJMenuBar(mb);
    }

    /**
     * Repaints at once so the headers redraw with the new producer; passing null restores the
     * default headers.
     */
    public void setRowHeaderProducer(RowHeaderProducer row_hdr_prod) {
        rowHeaderProducer = row_hdr_prod;
        rowHeaders.repaint();
    }

    public void launchQuery() { tableEdit.launchQuery(); }

    public void setFilterButtonsPanelVisible(boolean v) {
        filterButtonsPanel.setVisible(v);
    }
    public boolean getFilterButtonsPanelVisible() {
        return filterButtonsPanel.isVisible();
    }

    public void setAutoAddFilterButtons(boolean auto_add_btns) {
        autoAddFilterButtons = auto_add_btns;
    }
    public boolean getAutoAddFilterButtons() { return autoAddFilterButtons; }

    public void setFilter(int filter_lvl, String filter, String filter_descr) {
        tableEdit.setFilter(filter_lvl, filter, filter_descr);
    }
    /**
     * A null filter and description tell tableEdit to clear that level.
     */
    public void clearFilter(int filter_lvl) {
        tableEdit.setFilter(filter_lvl, null, null);
    }

    /**
     * Rejects a null filter, then removes any button at the level so at most one exists. It sets
     * the filter with the listener detached and adds a button with the given text. The button
     * reads its tooltip from tableEdit after setFilter, so the tooltip shows the new description.
     */
    public FilterButton setFilterWithFilterButton(int filter_lvl, String filter, String filter_descr, String filter_btn_txt) {
        if (filter == null)
            throw new IllegalArgumentException("Filter required for setFilterWithFilterButton()");
        removeFilterButtonForFilterLevel(filter_lvl);
        tableEdit.removeFilterListener(this);  // don't handle it accidentally during tableEdit.setFilter() as it will want to add but we instructed not to
                                               // because we immediately recreate one with addFilterButton()
        tableEdit.setFilter(filter_lvl, filter, filter_descr);  // but we want the listener so we get filterChanged events and can set the tooltip description ourselves
        tableEdit.addFilterListener(this);
        return addFilterButton(filter_lvl, filter_btn_txt);
    }

    /**
     * Like setFilterWithFilterButton but leaves the level with no button; a pinned FilterButton
     * uses this to move its filter to a new level.
     */
    public void setFilterWithoutFilterButton(int filter_lvl, String filter, String filter_descr) {
        removeFilterButtonForFilterLevel(filter_lvl);
        tableEdit.removeFilterListener(this);  // don't handle it accidentally during tableEdit.setFilter() as it will want to add but we instructed not to
                                               // because we did not create one with addFilterButton()
        tableEdit.setFilter(filter_lvl, filter, filter_descr);  // but we want the listener so we get filterChanged events and can set the tooltip description ourselves
        tableEdit.addFilterListener(this);
    }

    /**
     * Implementation of QueryListener methods
     */
    public void queryStarted(QueryEvent qe)
    {
    }

    /**
     * Next is shown only while tableEdit reports that another page may exist; the interrupt and
     * failure handlers apply the same rule so the button never reflects an older query.
     */
    public void queryFinished(QueryEvent qe) {
        nextButton.setVisible(tableEdit.moreRecordsMaybeAvailableOnNextPage());
    }

    public void queryInterrupted(QueryEvent qe)
    {
        nextButton.setVisible(tableEdit.moreRecordsMaybeAvailableOnNextPage());
    }

    public void queryFailed(QueryEvent qe)
    {
        nextButton.setVisible(tableEdit.moreRecordsMaybeAvailableOnNextPage());
    }

    /**
     * A total of -1 means unknown: the count text and tooltip are cleared. Otherwise a total of
     * 250 shows "(250)" on the next button.
     */
    public void recordCountingFinished(QueryEvent qe)
    {
        if (nextButton != null) {
            if (tableEdit.totalRecordsInResultSet() != -1L) {
                String total_rcds_str =
                    String.valueOf(tableEdit.totalRecordsInResultSet());
                nextButton.setText("(" + total_rcds_str + ")");
                nextButton.setToolTipText(total_rcds_str
                    + " records total in query results");
            } else {
                nextButton.setText(null);
                nextButton.setToolTipText("Unknown number of records total");
            }
        }
    }

    /**
     * A button already at the level is reported on stderr and replaced, so one level never has two
     * buttons; the new button has null text and shows only the filter icon.
     */
    public void filterAdded(FilterEvent fe) {
        if (autoAddFilterButtons) {
            FilterButton fbtn = getFilterButtonForFilterLevel(fe.getFilterLevel());
            if (fbtn != null) {
                System.err.println("Filter button logic error: filterAdded() found existing filter button at level " + fe.getFilterLevel()
                    + ". Existing filter button will be replaced.");
                removeFilterButton(fbtn);
            }
            addFilterButton(fe.getFilterLevel(), null);
        }
    }

    /**
     * Runs whether or not autoAddFilterButtons is set, so buttons made by
     * setFilterWithFilterButton also go when their filter is removed.
     */
    public void filterRemoved(FilterEvent fe) {
        removeFilterButtonForFilterLevel(fe.getFilterLevel());
    }

    /**
     * Only the tooltip is refreshed, from the event's table, and only if the level has a button.
     */
    public void filterChanged(FilterEvent fe) {
        FilterButton fbtn = getFilterButtonForFilterLevel(fe.getFilterLevel());
        if (fbtn != null) {
            String filter_descr = fe.getTableEdit().getFilterDescription(fe.getFilterLevel());
            fbtn.setToolTipText(filter_descr);
        }
    }

    /**
     * Removes any filter button from filterButtonsPanel if it is associated with the filter level.
     *
     * @param filter_lvl  the filter level
     */
    public void removeFilterButtonForFilterLevel(int filter_lvl) {
        FilterButton fbtn = getFilterButtonForFilterLevel(filter_lvl);
        if (fbtn != null)
            removeFilterButton(fbtn);
    }

    /**
     * Revalidate and repaint are needed because removing a child from a shown container does not
     * relayout or redraw it.
     */
    public void removeFilterButton(FilterButton fbtn) {
        filterButtonsPanel.remove(fbtn);
        filterButtonsPanel.revalidate();
        filterButtonsPanel.repaint();
    }

    public FilterButton addFilterButton(int filter_lvl, String btn_txt) {
        FilterButton fbtn = new FilterButton(this, filter_lvl, btn_txt);
        filterButtonsPanel.add(fbtn);
        filterButtonsPanel.revalidate();
        filterButtonsPanel.repaint();
        return fbtn;
    }

    /**
     * Linear scan of the panel that skips other components and returns the first button at the
     * level, or null if there is none.
     */
    public FilterButton getFilterButtonForFilterLevel(int filter_lvl) {
        for (Component c : filterButtonsPanel.getComponents()) {
            if (c instanceof FilterButton) {
                FilterButton fbtn = (FilterButton) c;
                if (fbtn.getFilterLevel() == filter_lvl)
                    return fbtn;
            }
        }
        return null;
    }

    /**
     * Dispatches on the source object's identity. A count request made while a query runs is
     * dropped with a stderr message rather than queued.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == nextButton) {
            tableEdit.nextPage();
        } else if (src == prevButton) {
            tableEdit.previousPage();
        } else if (src == countRcdsButton) {
            try {
                tableEdit.launchResultsCountingQueryAsync();
            } catch (QueryInProgressException qipe) {
                System.err.println("Query in progress, not launching results counting in response to user request");
            }
        }
    }

    /**
     * A button which represents a filter of the table.  Its text is an optional caller-supplied label.
     * Pressing it brings up a popup menu with options such as 'describe filter', which shows the full
     * filter description obtained from table.getFilterDescription(), and 'remove filter', which clears
     * the filter and relaunches the query.
     */
    public static class FilterButton extends JButton implements ActionListener, MouseListener
    {
        /**
         * Back-reference used to reach the table and to clear or move this button's filter.
         */
        protected TableEditScroller tableEditScroller;
        /**
         * Not final: pinning retargets the button to a new level.
         */
        protected int filterLevel;
        /**
         * Built on first use by getPopupMenu and kept, so menu changes such as removing the pin
         * item last for the button's lifetime.
         */
        protected JPopupMenu popupMenu;
        public static final String DESCRIBE_CMD = "describe";
        public static final String REMOVE_CMD = "remove";
        /**
         * Loaded once per class and shared by every filter button.
         */
        final static Icon pin_icon = TableEdit.loadIcon("pin.gif");
        final static Icon filter_icon = TableEdit.loadIcon("filter.gif");

        public FilterButton(TableEditScroller tes, int filter_level, String btn_text) {
            super(filter_icon);
            tableEditScroller = tes;
            filterLevel = filter_level;
            setText(btn_text);
            setMargin(new Insets(0,0,0,0));
            // The tooltip is read at creation; after that, filterChanged keeps it current.
            setToolTipText(tes.getTable().getFilterDescription(filter_level));
            setForeground(java.awt.Color.BLUE);
            setVerticalTextPosition(SwingConstants.CENTER);              
            setHorizontalTextPosition(SwingConstants.RIGHT);              
            addMouseListener(this);
        }

        public int getFilterLevel() { return filterLevel; }

        public TableEditScroller getTableEditScroller() { return tableEditScroller; }

        /**
         * Builds the menu with describe, pin and remove items. Describe and remove go to this
         * button's actionPerformed; pin has its own listener. The menu object is captured so the
         * pin item can remove itself from it.
         */
        public JPopupMenu createPopupMenu() {
            final JPopupMenu popup = new JPopupMenu();
            JMenuItem mi = new JMenuItem("Describe Filter");
            mi.setActionCommand(DESCRIBE_CMD);
            mi.addActionListener(this);
            popup.add(mi);
            final JMenuItem pin_filter_mi = new JMenuItem("Prevent Replacement of This Filter", pin_icon);
            pin_filter_mi.addActionListener(new ActionListener() {
                // Copies the filter and description to an unused level with no new button and
                // points this button at that level, so later calls for the old level no longer
                // find this button. It then shows pin and filter icons together and drops the pin
                // item so a button is pinned only once.
                public void actionPerformed(ActionEvent ae) {
                    TableEdit te = tableEditScroller.getTable();
                    String filter = te.getFilter(filterLevel);
                    String filter_descr = te.getFilterDescription(filterLevel);
                    // The free level must be taken before setFilter, which puts it in use.
                    final int new_filter_lvl =
                        te.getUnusedFilterLevel();
                    tableEditScroller.setFilterWithoutFilterButton(
                        new_filter_lvl, filter, filter_descr
                    );
                    // Retargeting after the call matters: setFilterWithoutFilterButton first
                    // removes any button at the new level, and this button, still at the old
                    // level, is not matched.
                    filterLevel = new_filter_lvl;
                    setIcon(new MultiIcon(Arrays.asList((Icon) pin_icon, (Icon) filter_icon)));
                    popup.remove(pin_filter_mi);
                }
            });
            popup.add(pin_filter_mi);
            popup.addSeparator();
            popup.addSeparator();
            mi = new JMenuItem("Remove Filter");
            mi.setActionCommand(REMOVE_CMD);
            mi.addActionListener(this);
            popup.add(mi);
            return popup;
        }

        public JPopupMenu getPopupMenu() {
            if (popupMenu == null)
                popupMenu = createPopupMenu();
            return popupMenu;
        }

        /**
         * Any mouse press, with any button, opens the menu at the button's center.
         */
        public void mousePressed(MouseEvent me) {
            getPopupMenu().show(this, getWidth()/2, getHeight()/2);
        }
        public void mouseClicked(MouseEvent me) { }
        public void mouseEntered(MouseEvent me) { }
        public void mouseExited(MouseEvent me) { }
        public void mouseReleased(MouseEvent me) { }
        public void mouseMoved(MouseEvent me) { }

        /**
         * Remove clears the filter and relaunches the query so the results drop that condition;
         * describe shows the full description, which the tooltip may not fit.
         */
        public void actionPerformed(ActionEvent ae) {
            if (ae.getActionCommand() == REMOVE_CMD) {
                tableEditScroller.clearFilter(filterLevel);
                tableEditScroller.launchQuery();
            } else if (ae.getActionCommand() == DESCRIBE_CMD) {
                JOptionPane.showMessageDialog(this,
                        tableEditScroller.getTable().getFilterDescription(filterLevel), "Filter Description", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Header values that a RowHeaderProducer gives for one data row. A null foreground or
     * background keeps the renderer's default or selection colors.
     */
    public static class RowHeader {
      public String text;
      public Icon icon;
      public Color foreground, background;
      public int hTextPos = SwingConstants.LEFT, vTextPos = SwingConstants.CENTER;
    }

    /**
     * Called while each data row's header is rendered, with the row index in tableEdit; a null
     * return leaves that header blank with no icon.
     */
    public static interface RowHeaderProducer {
        public RowHeader getHeaderForRow(int row_ix);
    }

    /**
     * Row headers table, backed by the same TableEdit which the parent TableEditScroller uses.
     * Filter row and insert row headers are handled by this class; headers of data rows are
     * delegated to the RowHeaderProducer, if one is set.
     */
    public class RowHeadersTable
        extends JTable
        implements MouseListener, TableDataChangeListener
    {
        /**
         * One renderer component shared by every header cell.
         */
        private TableCellRenderer cellRenderer;
        /**
         * Operator editor returned for every cell; whether a cell may be edited is left to the
         * model's isCellEditable, which JTable consults.
         */
        private TableCellEditor qbeRowHeaderEditor;

        public RowHeadersTable() {
            setModel(new RowHeadersModel(tableEdit));
            // Sharing the selection model makes selecting a header select its data row, and the
            // reverse.
            setSelectionModel(tableEdit.getSelectionModel());
            setBackground(Color.darkGray);
            setColumnSelectionAllowed(false);
            setCellSelectionEnabled(false);
            // Data changes resize and repaint the headers so their row count follows the table.
            tableEdit.addTableDataChangeListener(this);
            setFont(getFont().deriveFont((float)10));
            // The same row height keeps header rows aligned with data rows.
            setRowHeight(tableEdit.getRowHeight());
            cellRenderer = createCellRenderer();

            String[] operator_options =
                tableEdit.getPossibleQbeRowOperators();
            JComboBox operators_combo = new JComboBox(operator_options);
            qbeRowHeaderEditor = new DefaultCellEditor(operators_combo);
            // Losing focus or picking an item stops editing, which commits the chosen operator
            // instead of leaving the combo open.
            operators_combo.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent fe) { }
                public void focusLost(FocusEvent fe) {
                    CellEditor editor = getCellEditor();
                    if (editor != null)
                        editor.stopCellEditing();
                }
            });
            ActionListener stop_editing_listener = new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    CellEditor editor = getCellEditor();
                    if ( editor != null ) {
                        editor.stopCellEditing();
                    }
                }
            };
            operators_combo.addActionListener( stop_editing_listener );

            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // The renderer is a DefaultTableCellRenderer, which is a JLabel, so the cast holds.
            // The sample text and filter icon only measure a cell here and are overwritten on each
            // render. The column gets the measured width plus 14, and the combo gets the width
            // plus 5.
            JLabel label = (JLabel) cellRenderer;
            label.setText("AND...)");
            label.setIcon(tableEdit.getFilterRowIcon());
            Dimension preferred_cell_size = label.getPreferredSize();
            setMaximumSize(new Dimension(preferred_cell_size.width+14, Integer.MAX_VALUE));
            operators_combo.setMaximumSize(new Dimension(preferred_cell_size.width+5, 200));
            addMouseListener(this);
        }

        protected TableCellRenderer createCellRenderer() {
            // Because one component draws every cell, each call sets text, icon, tooltip,
            // positions and both colors, or values from the previous row would carry over.
            DefaultTableCellRenderer cell_renderer = new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected, boolean hasFocus, int rix, int view_cix
                ) {
                    String text;
                    Icon icon;
                    String tooltip;
                    int h_text_pos = SwingConstants.RIGHT, v_text_pos = SwingConstants.CENTER;
                    Color fg = isSelected ? table.getSelectionForeground() : Color.black;
                    Color bg = isSelected ? table.getSelectionBackground() : Color.lightGray;
                    // filter and insert rows get their own icons
                    if (tableEdit.isQbeRow(rix)) {
                        text = (String) value;
                        icon = tableEdit.getFilterRowIcon();
                        tooltip = "filter row";
                    } else if (tableEdit.isInsertRow(rix)) {
                        text = (String) value;
                        icon = tableEdit.getInsertRowIcon();
                        tooltip = "insert row";
                    } else {
                        if (rowHeaderProducer != null) {
                            RowHeader hdr =
                                rowHeaderProducer.getHeaderForRow(rix);
                            if (hdr != null) {
                                text = hdr.text;
                                icon = hdr.icon;
                                tooltip = null;
                                h_text_pos = hdr.hTextPos;
                                v_text_pos = hdr.vTextPos;
                                Color row_fg = hdr.foreground;
                                Color row_bg = hdr.background;
                                if (row_fg != null)
                                    fg = row_fg;
                                if (row_bg != null)
                                    bg = row_bg;
                            } else {
                                text = null;
                                icon = null;
                                tooltip = null;
                            }
                        } else {
                            text = (String) value;
                            icon = null;
                            tooltip = null;
                        }

                        // for the last data row, attach a tooltip indicating its position among the
                        // records in the query results, when the total is known
                        if (rix == tableEdit.getLastDataRowIndex()) {
                            long row_num = rix - tableEdit.getFirstDataRowIndex() + tableEdit.getFirstRowNumberInResultSet();
                            if (tableEdit.totalRecordsInResultSet() != -1L && row_num < tableEdit.totalRecordsInResultSet()) {
                                tooltip = "record " + row_num + " of " + tableEdit.totalRecordsInResultSet() + " available records in query results";
                            }
                        }
                    }
                    setText(text);
                    setIcon(icon);
                    setToolTipText(tooltip);
                    setHorizontalTextPosition(h_text_pos);
                    setVerticalTextPosition(v_text_pos);
                    setForeground(fg);
                    setBackground(bg);
                    return this;
                }
            };
            // Takes the table's 10-point font, set earlier in the constructor, so rendered text
            // matches the sizing label.
            cell_renderer.setFont(getFont());
            return cell_renderer;
        }

        /**
         * An open operator edit is cancelled before the model changes so the editor is not left
         * over a row that may have moved or gone.
         */
        public void tableChanged(TableModelEvent e) {
            if (getCellEditor() != null)
                getCellEditor().cancelCellEditing();
            super.tableChanged(e);
        }
        public void tableEditDataChanged(TableDataChangeEvent tdce) {
            resizeAndRepaint();
        }
        /**
         * Every cell uses the one renderer, whatever its column class.
         */
        public TableCellRenderer getCellRenderer(int row_ix, int col_ix) {
            return cellRenderer;
        }
        /**
         * Every cell uses the operator editor, whatever its column class.
         */
        public TableCellEditor getCellEditor(int row_ix, int col_ix) {
            return qbeRowHeaderEditor;
        }

        /**
         * Leaves no class-based default editors, so editing goes only through the getCellEditor
         * override.
         */
        protected void createDefaultEditors() {
            defaultEditorsByColumnClass = new Hashtable();
        }

        /**
         * A click on the last data row while the total is unknown starts an async count. Its
         * result reaches recordCountingFinished and the last-row tooltip; if a query is running,
         * the click only logs to stderr.
         */
        public void mouseClicked(MouseEvent me) {
            int rix = rowAtPoint(me.getPoint());
            if (rix == tableEdit.getLastDataRowIndex() && tableEdit.totalRecordsInResultSet() == -1L) {
                try {
                    tableEdit.launchResultsCountingQueryAsync();
                } catch (QueryInProgressException qipe) {
                    System.err.println("Query in progress, not launching results counting in response to user request");
                }
            }
        }
        public void mouseEntered(MouseEvent me) { }
        public void mouseExited(MouseEvent me) { }
        public void mousePressed(MouseEvent me) { }
        public void mouseReleased(MouseEvent me) { }
        public void mouseMoved(MouseEvent me) { }
    }

}
