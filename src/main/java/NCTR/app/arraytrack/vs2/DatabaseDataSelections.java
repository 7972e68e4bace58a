/*
 * Holds the database data sets chosen by the user as a list of ids, with their descriptions kept
 * when those were supplied. loadArrayDatas runs one DatabaseDataLoadingTask per data set,
 * optionally behind a cancellable progress dialog.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.util.swing.ProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseDataSelections extends DataSourceSelections {

    List<DbDataSetId> dbDataSetIds;
    /**
     * Null when the selections were built from ids rather than descriptions.
     */
    List<DbDataSetDescr> dbDataSetDescrs;

    /**
     * The element type is judged from the first element only. An empty list is treated as a list
     * of ids, and descriptions are converted into ids so that later code needs only dbDataSetIds.
     */
    public DatabaseDataSelections(List db_dset_ids_or_descrs) {
        if (db_dset_ids_or_descrs == null)
            throw new IllegalArgumentException("List of dataset id's/descriptions required");
        if (db_dset_ids_or_descrs.size() == 0  ||  db_dset_ids_or_descrs.get(0) instanceof DbDataSetId) {
            List db_dset_ids = db_dset_ids_or_descrs;
            this.dbDataSetIds = new ArrayList<DbDataSetId>(db_dset_ids);
        } else if (db_dset_ids_or_descrs.get(0) instanceof DbDataSetDescr) {
            List db_dset_descrs = db_dset_ids_or_descrs;
            this.dbDataSetIds = new ArrayList<DbDataSetId>(db_dset_descrs.size());
            for (Iterator it = db_dset_descrs.iterator(); it.hasNext();) {
                DbDataSetDescr dset_descr = (DbDataSetDescr) it.next();
                this.dbDataSetIds.add(new DbDataSetId(dset_descr.dataId(), dset_descr.dataType()));
            }
            this.dbDataSetDescrs = new ArrayList<DbDataSetDescr>(db_dset_descrs);
        } else
            throw new IllegalArgumentException("Expected list of DbDataSetId or DbDataSetDescr");
    }

    public int numDataSets() { return this.dbDataSetIds.size(); }
    public long dataId(int ix) {
        return this.dbDataSetIds.get(ix).dataId();
    }
    public int dataType(int ix) {
        return this.dbDataSetIds.get(ix).dataSetType();
    }
    /**
     * Returns a copy, so callers cannot alter the stored selection.
     */
    public List databaseDataSetIds() {
        return new ArrayList<DbDataSetId>(this.dbDataSetIds);
    }
    /**
     * Returns null, not an empty list, when the selections were built from ids.
     */
    public List<DbDataSetDescr> dbDataSetDescrs() {
        return this.dbDataSetDescrs != null
            ? new ArrayList<DbDataSetDescr>(this.dbDataSetDescrs)
            : null;
    }

    /**
     * Returns one ArrayData per data set in the original order, or null if the user cancels the
     * progress dialog.
     */
    public ArrayData[] loadArrayDatas(boolean monitor_progress) {
        ProgressDialog prog_dlg = null;
        if (monitor_progress) {
            prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Loading Data", false);
            prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
            prog_dlg.setVisible(true);
        }

        try {

            ArrayData[] array_datas = new ArrayData[numDataSets()];
            // Loads run from the last data set to the first, but each result is stored at its own
            // index, so the output order matches the input.
            for (int ix = numDataSets() -1; ix >= 0; ix--) {
                if (prog_dlg != null  &&  prog_dlg.isCanceled())
                    return null;
                if (prog_dlg != null)
                    prog_dlg.post("Loading dataset # "+dataId(ix));
                ArrayLoadingTask loading_task = new DatabaseDataLoadingTask(dataType(ix), dataId(ix));
                loading_task.setProgressDialog(prog_dlg);
                loading_task.doWork();
                array_datas[ix] = loading_task.arrayData();
            }

            // Checked again after the loop so that a cancel during the last load also returns
            // null.
            if (prog_dlg != null  &&  prog_dlg.isCanceled())
                return null;
            return array_datas;
        } finally {
            // Closing in finally shuts the dialog on normal return, on cancel and on exception.
            if (prog_dlg != null)
                prog_dlg.postClose();
        }
    }

}
