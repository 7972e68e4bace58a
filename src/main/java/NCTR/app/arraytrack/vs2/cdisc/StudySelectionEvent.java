package NCTR.app.arraytrack.vs2.cdisc;

import java.util.EventObject;

/** Object for an event indicating that a client's SDTM
 * study/domain/variable selection had been changed.
 */
public class StudySelectionEvent extends EventObject {
    /**
     * Carries only its source; listeners must ask the source for the new selection.
     */
    public StudySelectionEvent(Object source) {
        super(source);
    }
}
