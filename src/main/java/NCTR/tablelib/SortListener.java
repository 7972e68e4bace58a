package NCTR.tablelib;

import java.util.EventListener;

/** Registered listeners will be notified when sorting is complete.
 */
public interface SortListener extends EventListener {
    
    /** The method will be invoked when another thread has finished a sorting
     *  operation on a sortable table.
     * @param event The event that describes the sorting event that has occured.
     */
    public void sortFinished(SortEvent event);
    
}
