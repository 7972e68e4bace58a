/*
 * Shows significance test results from a TestResultsTableModel in a Swing table, where the table
 * handles display and the model owns sorting and row data. A single shared header renderer marks
 * each sorted column with its sort rank and an arrow for its direction. Header clicks select a
 * column and advance its sort in the model, while clicks on a row bring forward an existing
 * bar-chart frame looked up by that row's spot id in barchartMap. The spot/gene id columns can be
 * hidden and restored, and hiddenColsByName holds each removed column until it is put back. The
 * p-value column is shown in blue in both the header and the cells.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class TestResultsTable extends JTable implements MouseListener {
    protected TestResultsTableModel testResultsTableModel;
    protected TableCellRenderer headerRenderer;
    /**
     * Keeps each removed TableColumn, keyed by the column identifier that getColumnIndex searches,
     * so it can be re-added with its width and renderer unchanged.
     */
    protected Map<String, TableColumn> hiddenColsByName;
    /**
     * Frames are keyed by spot id. This class only reads the map, and callers fill it through
     * getBarChartMap.
     */
    protected Map<Long, GeneBarChartInternalFrame> barchartMap;

    public TestResultsTable(TestResultsTableModel trtm) {
        super(trtm);
        testResultsTableModel = trtm;
        hiddenColsByName = new HashMap<String, TableColumn>();
        barchartMap = new HashMap<Long, GeneBarChartInternalFrame>();
        headerRenderer = createHeaderRenderer();
        TableColumnModel col_mod = this.getColumnModel();
        // Puts the one shared renderer on every column present at construction. Columns hidden
        // later keep it, so it is still in place when they are restored.
        for (int cix = this.getColumnCount() - 1; cix >= 0; cix--) {
            TableColumn tab_col = col_mod.getColumn(cix);
            tab_col.setHeaderRenderer(headerRenderer);
        }
        addMouseListener(this);
        // The same listener serves both the body and the header, and mouseClicked tells them apart
        // by the event source.
        getTableHeader().addMouseListener(this);
    }

    protected TableCellRenderer createHeaderRenderer() {
        final Icon up_icon = ImageIcons.getUpArrowIcon();
        final Icon down_icon = ImageIcons.getDownArrowIcon();
        DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
            Border selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
            Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int vcix) {
                Icon header_icon;
                String sort_rank_indicator = null;
                int mcix;
                int sort_rank;
                int sort_dir;

                // Check if we should draw the text in a different color.
                if (TestResultsTable.this.convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
                    setForeground(Color.BLUE);
                } else {
                    setForeground(Color.BLACK);
                }

                // Check if we should draw a border around the text.
                if (getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
                    setBorder(selectedBorder);
                } else {
                    setBorder(regularBorder);
                }

                // Determine the rank of the column in the sorting order; if the
                // table is sorted
                // by this column, show an appropriate icon.
                mcix = TestResultsTable.this.convertColumnIndexToModel(vcix);
                sort_rank = testResultsTableModel.getSortRank(mcix);
                // A rank of -1 means the column is not in the sort order. Otherwise a positive
                // direction shows the up arrow and any other value the down arrow.
                if (sort_rank != -1) {
                    sort_dir = testResultsTableModel.getSortDirection(mcix);
                    header_icon = sort_dir > 0 ? up_icon : down_icon;
                    // For example, a column ranked 2 with header "p-value" is shown as "(2)
                    // p-value".
                    sort_rank_indicator = new StringBuilder("(").append(sort_rank).append(") ").toString();
                    if (getIcon() != header_icon) {
                        setIcon(header_icon);
                    }
                } else {
                    // The one renderer draws every header cell, so an icon left over from a sorted
                    // column must be cleared before an unsorted column is drawn.
                    if (getIcon() != null) {
                        setIcon(null);
                    }
                }

                if (sort_rank_indicator != null) {
                    setText(new StringBuilder(sort_rank_indicator).append(value.toString()).toString());
                } else {
                    setText(value.toString());
                }

                return this;
            }
        };
        // Takes the header's font as it is when the renderer is created.
        header_renderer.setFont(getTableHeader().getFont());
        header_renderer.setHorizontalAlignment(SwingConstants.CENTER);
        header_renderer.setDisabledIcon(null);

        return header_renderer;
    }

    public Map<Long, GeneBarChartInternalFrame> getBarChartMap() {
        return barchartMap;
    }

    public boolean isSortingByPValues() {
        return testResultsTableModel.isSortingByPValues();
    }

    /**
     * Checks only the names in getSpotGeneIdTypes. Each one is hidden if it is missing from the
     * list and not already hidden, and restored if it is listed and currently hidden. Calling it
     * again with the same list changes nothing.
     */
    public void setVisibleSpotGeneIdColumnNames(List spot_id_cols_to_show) {
        TableColumnModel col_mod = this.getColumnModel();
        for (String col_name : testResultsTableModel.getSpotGeneIdTypes()) {
            if (!spot_id_cols_to_show.contains(col_name)) {
                if (hiddenColsByName.get(col_name) == null) {
                    // Column not already hidden, hide it.
                    try {
                        int cix = col_mod.getColumnIndex(col_name);
                        TableColumn tab_col = col_mod.getColumn(cix);
                        col_mod.removeColumn(tab_col);
                        hiddenColsByName.put(col_name, tab_col);
                    } // try block
                    catch (IllegalArgumentException iae) {
                        System.err.println(new StringBuilder("Error: Didn't find column \"").append(col_name).append("\"in column model!").toString());
                    }
                }
            } // if
            else {
                // Column should be shown, check if we need to re-add.
                TableColumn hidden_tab_col = hiddenColsByName.get(col_name);
                if (hidden_tab_col != null) {
                    col_mod.addColumn(hidden_tab_col);
                    // A restored column is moved to the far left, so when several are restored in
                    // one call, the one restored last ends up first.
                    col_mod.moveColumn(col_mod.getColumnCount() - 1, 0);
                    hiddenColsByName.remove(col_name);
                }
            } // else
        } // for
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int vcix) {
        Component rend_comp = super.prepareRenderer(renderer, row, vcix);
        // Both branches set the colour because renderer components are reused across columns, and
        // a blue left over from the p-value column would otherwise carry into other cells.
        if (convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
            rend_comp.setForeground(Color.BLUE);
        } else {
            rend_comp.setForeground(Color.BLACK);
        }
        return rend_comp;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        int vcix;
        int mcix;
        int rix;
        Point click_point = new Point(me.getX(), me.getY());
        vcix = columnAtPoint(click_point);
        rix = rowAtPoint(click_point);

        // Right clicks are ignored on both the header and the body.
        if (!SwingUtilities.isRightMouseButton(me)) {
            if (me.getSource() == getTableHeader()) {
                // Click on the header: select the column and advance its sorting
                if (!getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
                    getColumnModel().getSelectionModel().setSelectionInterval(vcix, vcix);
                }
                mcix = convertColumnIndexToModel(vcix);
                testResultsTableModel.nextSortingForColumn(mcix);
                // Steps the column's sort state, re-sorts the model, and repaints the clicked
                // header cell at once so its new rank and arrow appear immediately.
                testResultsTableModel.sort();
                getTableHeader().paintImmediately(getTableHeader().getHeaderRect(vcix));
            } else {
                // Passes the view row directly to the model. The test id must be a SpotGeneIds, or
                // the cast throws.
                ISignificanceTestResult test = testResultsTableModel.getTestResult(rix);
                Long spot_id = ((SpotGeneIds) test.getTestId()).getSpotId();

                // Only brings forward a frame that already exists for this spot; nothing is
                // created here.
                if ((barchartMap != null) && (barchartMap.size() > 0) && (barchartMap.containsKey(spot_id))) {
                    GeneBarChartInternalFrame gbci = barchartMap.get(spot_id);
                    if (gbci != null) {
                        gbci.show();
                        gbci.toFront();
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {}
    @Override
    public void mouseExited(MouseEvent me) {}
    @Override
    public void mousePressed(MouseEvent me) {}
    @Override
    public void mouseReleased(MouseEvent me) {}
}
