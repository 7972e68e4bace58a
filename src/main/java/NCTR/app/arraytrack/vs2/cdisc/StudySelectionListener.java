package NCTR.app.arraytrack.vs2.cdisc;

import java.util.EventListener;

/**
 * An interface for listeners of changes to selections of
 * study/domain/variable choices.
 */
public interface StudySelectionListener extends EventListener {
    /**
     * Asserts that the source object's selection had been changed.
     * @param evt
     */
    public void studySelectionChanged(StudySelectionEvent evt);
}
