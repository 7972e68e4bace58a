/*
 * Forwards internal-frame activation events to the owning KmeansFrame's
 * this_internalFrameActivated handler; every other internal-frame event falls through to the
 * adapter's empty defaults.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class KmeansFrame_this_internalFrameAdapter
    extends InternalFrameAdapter {
  KmeansFrame adaptee;

  KmeansFrame_this_internalFrameAdapter(KmeansFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void internalFrameActivated(InternalFrameEvent e) {
    adaptee.this_internalFrameActivated(e);
  }
}
