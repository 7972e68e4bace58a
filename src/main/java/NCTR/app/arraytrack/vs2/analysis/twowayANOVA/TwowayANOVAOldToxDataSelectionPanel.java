/*
 * Lists the hybridizations of the given data sets in a query-backed table so samples can be picked
 * for a two-way ANOVA. The superclass works through the overridden hooks: rows map to sample IDs,
 * row headers get numbers, and selected data rows become a list of samples. The panel listens to
 * the table's queries and only reacts when the first query finishes, reordering the columns once.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.HybToxDataPanel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.util.IntVector;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JToolBar;

public class TwowayANOVAOldToxDataSelectionPanel extends TwowayANOVASampleSelectPanel 
        implements QueryListener {
    
    HybToxDataPanel hybsSelectionPanel;

    /**
     * Stays false until the first queryFinished call, so the column reordering runs only once and
     * later queries keep the user's column order.
     */
    boolean initialQueryCompleted;

    /**
     * Constructor.
     * 
     * @param dset_descrs descriptions of the data sets whose hybridizations
     * are offered for selection
     */
    public TwowayANOVAOldToxDataSelectionPanel(Collection<DbDataSetDescr> dset_descrs) 
            throws SQLException{
        super(dset_descrs, new BorderLayout());

        // This check comes after super because Java requires the superclass constructor call to be
        // the first statement.
        if (dset_descrs == null) {
            throw new IllegalArgumentException("Datasets required");
        }
        List<Long> hyb_ids = new ArrayList<Long>();
        for (DbDataSetDescr dset : dset_descrs) {
            hyb_ids.add(dset.hybId());
        }
        hybsSelectionPanel = HybToxDataPanel.createForHybs(hyb_ids);
        hybsSelectionPanel.getTableScroller().getTable().setDragEnabled(false);
        // Registering here is what makes queryFinished fire for this table.
        hybsSelectionPanel.getTableScroller().getTable().addQueryListener(this);
        hybsSelectionPanel.getTableScroller().setRowHeaderProducer(
                createRowHeaderProducer());
        add(hybsSelectionPanel, BorderLayout.CENTER);
        customizeToolBar();
    }

    @Override
    public void queryFinished(QueryEvent qe) {
        // after the first query, move data columns holding a single repeated
        // value to the end, so data columns with differing values are easier
        // to view
        if (!initialQueryCompleted) {
            initialQueryCompleted = true;
            TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
            te.moveSingleRepeatedValueColumnsToEnd();
        }
    }

    @Override
    public void queryStarted(QueryEvent qe) {
    }

    @Override
    public void queryInterrupted(QueryEvent qe) {
    }

    @Override
    public void queryFailed(QueryEvent qe) {
    }

    @Override
    public void recordCountingFinished(QueryEvent qe) {
    }

    @Override
    protected Object getSampleForRow(int rix) {
        TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
        if (!te.isDataRow(rix)) {
            return null;
        }
        // Column 0 of the model is read as a BigDecimal and turned into a long sample ID; header
        // or other non-data rows give null instead.
        return ((BigDecimal)te.getModel().getValueAt(rix, 0)).longValue();
    }

    @Override
    protected String getRowHeaderText(int rix) {
        // Numbers data rows from 1 relative to the first data row: if that row is at index 2, row
        // 2 shows "1" and row 5 shows "4".
        return String.valueOf(rix - 
                hybsSelectionPanel.getTableScroller().getTable().getFirstDataRowIndex() + 1);
    }

    @Override
    protected List<Object> getSelectedSamples() {
        List<Object> sel = new ArrayList<Object>();
        IntVector rixs = hybsSelectionPanel.getTableScroller().getTable().
                getSelectedDataRowIndexes();
        // Each selected data row becomes one sample ID, in the order the table returns the
        // indexes.
        for (int i = 0; i < rixs.size(); i++) {
            sel.add(getSampleForRow(rixs.get(i)));
        }
        return sel;
    }

    @Override
    protected void selectPanelRepaint() {
        hybsSelectionPanel.getTableScroller().getRowHeadersTable().repaint();
    }

    @Override
    public JToolBar getToolBar() {
        return hybsSelectionPanel.getToolBar();
    }
}
