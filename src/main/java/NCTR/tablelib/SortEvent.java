package NCTR.tablelib;

import java.util.EventObject;

/** The event that occurs when another thread performing a sorting operation
 * has completed the sorting process.
 */
public class SortEvent extends EventObject {

    /** Constructs the sort event.
     * @param src The object that created the sort event.
     */
    public SortEvent(Object src) {
        // The source is the object that ran the sort, passed on to each SortListener.
        super(src);
    }
    
}
