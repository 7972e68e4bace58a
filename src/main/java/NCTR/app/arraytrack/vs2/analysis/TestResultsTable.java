/*
 * Shows significance test results from a TestResultsTableModel in a Swing table. One shared header
 * renderer draws the p-value column in blue and prefixes each sorted column with its sort rank and
 * an arrow. The table listens for clicks on both its body and its header. A left click on a header
 * moves that column to its next sorting state and re-sorts; a left click on a row raises any bar
 * chart already registered for that row's spot; a right click on the body opens a menu whose copy
 * commands go to a ClipboardHandler. Spot and gene id columns can be hidden and shown again by
 * name.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.database.TableEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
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
    protected ClipboardHandler clipboardHandler;
    /**
     * Columns taken out of the column model, keyed by name, so they can be put back later with
     * their settings.
     */
    protected Map<String,TableColumn> hiddenColsByName;
    /**
     * Open bar charts keyed by spot id; getBarChartMap hands out this live map, and row clicks
     * look frames up in it.
     */
    protected Map<Long,GeneBarChartInternalFrame> barchartMap;

    public TestResultsTable(TestResultsTableModel trtm) {
        super(trtm);
        testResultsTableModel = trtm;
        hiddenColsByName = new HashMap<String, TableColumn>();
        barchartMap = new HashMap<Long,GeneBarChartInternalFrame>();

        headerRenderer = createHeaderRenderer();
        TableColumnModel col_mod = getColumnModel();
        // Each column present at construction gets the same renderer instance.
        for (int cix = getColumnCount() - 1; cix >= 0; cix--) {
            TableColumn tab_col = col_mod.getColumn(cix);
            tab_col.setHeaderRenderer(headerRenderer);
        }
        // Both the body and the header report to this object, so mouseClicked tells them apart by
        // the event source.
        addMouseListener(this);
        getTableHeader().addMouseListener(this);

        clipboardHandler = new ClipboardHandler(this);
    }

    // Header renderer showing sort rank and direction; the p-value column is drawn in blue
    protected TableCellRenderer createHeaderRenderer() {
        final Icon up_icon = ImageIcons.getUpArrowIcon();
        final Icon down_icon = ImageIcons.getDownArrowIcon();
        DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
            Border selectedBorder = new BevelBorder(javax.swing.border.BevelBorder.RAISED, Color.blue, Color.blue.darker());
            Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");

            // One component draws every header cell, so foreground, border, icon and text are set
            // on each call to avoid carrying state over from the previous cell.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected, boolean has_focus, int row, int vcix) {
                String sort_rank_indicator = null;

                if (convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
                    setForeground(Color.BLUE);
                }
                else {
                    setForeground(Color.BLACK);
                }
                if (getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
                    setBorder(selectedBorder);
                } else {
                    setBorder(regularBorder);
                }
                
                int mcix = convertColumnIndexToModel(vcix);
                // -1 means the column is not part of the sort. A positive direction shows the up
                // arrow and anything else the down arrow; for example, rank 2 with a positive
                // direction on column "t" renders "(2) t" with the up icon.
                int sort_rank = testResultsTableModel.getSortRank(mcix);
                if (sort_rank != -1) {
                    int sort_dir = testResultsTableModel.getSortDirection(mcix);
                    Icon header_icon = sort_dir > 0 ? up_icon : down_icon;

                    sort_rank_indicator = "(" + sort_rank + ") ";
                    if (getIcon() != header_icon) {
                        setIcon(header_icon);
                    }
                }
                else {
                    if (getIcon() != null) {
                        setIcon(null);
                    }
                }
                
                if (sort_rank_indicator != null) {
                    setText(sort_rank_indicator + value.toString());
                }
                else {
                    setText(value.toString());
                }
                
                return this;
            }
        };
        header_renderer.setFont(getTableHeader().getFont());
        header_renderer.setHorizontalAlignment(SwingConstants.CENTER);
        header_renderer.setDisabledIcon(null);

        return header_renderer;
    }

    public Map<Long,GeneBarChartInternalFrame> getBarChartMap() {
        return barchartMap;
    }

    public boolean isSortingByPValues() {
        return testResultsTableModel.isSortingByPValues();
    }

    /**
     * For each spot/gene id type in the model, a column not named in the list is removed from the
     * column model and remembered, and a remembered column that is named again is restored. Names
     * are matched against column identifiers, so a type with no such column only prints an error.
     */
    public void setVisibleSpotGeneIdColumnNames(List spot_geneid_cols_to_show) {
        TableColumnModel col_mod = getColumnModel();
        for (String col_name : testResultsTableModel.getSpotGeneIdTypes()) {
            if (!spot_geneid_cols_to_show.contains(col_name)) {
                if (hiddenColsByName.get(col_name) == null) {
                    try {
                        int cix = col_mod.getColumnIndex(col_name);
                        TableColumn tab_col = col_mod.getColumn(cix);
                        col_mod.removeColumn(tab_col);
                        hiddenColsByName.put(col_name, tab_col);
                    }
                    catch (IllegalArgumentException iae) {
                        System.err.println("Error: Didn't find column \"" + col_name + "\"in column model!");
                    }
                }
            }
            else {
                TableColumn hidden_tab_col = hiddenColsByName.get(col_name);
                if (hidden_tab_col != null) {
                    col_mod.addColumn(hidden_tab_col);
                    // A restored column goes to the far left, so columns restored in one call end
                    // up in the reverse of their order in getSpotGeneIdTypes.
                    col_mod.moveColumn(col_mod.getColumnCount() - 1, 0);
                    hiddenColsByName.remove(col_name);
                }
            }
        }
    }

    public Component prepareRenderer(TableCellRenderer renderer, int rix, int vcix) {
        // Renderer components are shared across cells, so black is set for every other column to
        // undo the blue.
        Component rend_comp = super.prepareRenderer(renderer, rix, vcix);
        if (convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
            rend_comp.setForeground(Color.BLUE);
        }
        else {
            rend_comp.setForeground(Color.BLACK);
        }
        return rend_comp;
    }

    public void mouseClicked(MouseEvent me) {
        Point click_point = new Point(me.getX(), me.getY());
        int vcix = columnAtPoint(click_point);
        // Only body clicks use the row; for header clicks the column is all that matters.
        int rix = rowAtPoint(click_point); 
    	if (! SwingUtilities.isRightMouseButton(me)) {
            if (me.getSource() == getTableHeader()) {
                // Select the clicked column if it is not already selected
                if (!getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
                    getColumnModel().getSelectionModel().setSelectionInterval(vcix, vcix);
                }
                
                int mcix = convertColumnIndexToModel(vcix);
                // The model picks the next sort state for this column, and sort() must follow to
                // reorder the rows.
                testResultsTableModel.nextSortingForColumn(mcix);
                testResultsTableModel.sort();
                // Repaint to show new rank and sort icon of current column
                getTableHeader().paintImmediately(getTableHeader().getHeaderRect(vcix));
            }
            else {
				ISignificanceTestResult test = testResultsTableModel.getTestResult(rix);
				// The test id must be a SpotGeneIds, or this cast throws ClassCastException.
				Long spot_id = ((SpotGeneIds) test.getTestId()).getSpotId();
				// Bring up the bar chart already open for this spot, if any
				if (barchartMap != null && barchartMap.size() > 0 && barchartMap.containsKey(spot_id)) {
					GeneBarChartInternalFrame gbci = barchartMap.get(spot_id);
					if (gbci != null) {
						gbci.show();
						gbci.toFront();
					}
				}
			}
    	}
    	else {
            // Context menu only for the table body, not the header
            if (me.getSource() != getTableHeader()) {
                // Select the clicked column if it is not already selected
                if (! getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
                    getColumnModel().getSelectionModel().setSelectionInterval(vcix, vcix);
                }

                JPopupMenu popup = getMainContextMenu();
                if (popup != null) {
                    popup.show((Component) me.getSource(), me.getX(), me.getY());
                }
            }
        }
    }

    /**
     * Only clicks are handled; these other MouseListener callbacks are required by the interface
     * and do nothing.
     */
    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    /**
     * Builds a new menu on each call; both items share the ClipboardHandler, which tells them
     * apart by their action command strings.
     */
    public JPopupMenu getMainContextMenu() {
        JPopupMenu popup = new JPopupMenu();

        JMenuItem copy_rows_mi = new JMenuItem("Copy selected rows to clipboard", TableEdit.loadIcon("copy.gif"));
        copy_rows_mi.setActionCommand("copy entire rows");
        copy_rows_mi.addActionListener(clipboardHandler);
        popup.add(copy_rows_mi);

        JMenuItem copy_rows_col_mi = new JMenuItem("Copy selected column on selected rows to clipboard", TableEdit.loadIcon("copy.gif"));
        copy_rows_col_mi.setActionCommand("copy col on sel rows");
        copy_rows_col_mi.addActionListener(clipboardHandler);
        popup.add(copy_rows_col_mi);

        return popup;
    }
}
