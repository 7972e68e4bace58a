package NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers;

/**
 * A listener for changes in observation selection.
 */
public interface ObsSelectionListener
{
   /**
    * Receives an event that holds only its source object.
    */
   public void obsSelectionChanged(ObsSelectionEvent ev);
}
