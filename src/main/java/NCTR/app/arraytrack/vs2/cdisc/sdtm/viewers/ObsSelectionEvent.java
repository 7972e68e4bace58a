package NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers;

import java.util.EventObject;

/**
 * An event for change in an observation selection.
 */
public class ObsSelectionEvent extends EventObject
{
   /**
    * Carries only the source object; no selection details are included.
    */
   public ObsSelectionEvent(Object source)
   {
      super(source);
   }
}
