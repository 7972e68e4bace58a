/*
 * Relays mouse drags over a KmeansFrame table to the frame's drag handler, passing the event
 * through unchanged.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class KmeansFrame_jTable_U_mouseMotionAdapter
    extends MouseMotionAdapter {

  KmeansFrame adaptee;

  KmeansFrame_jTable_U_mouseMotionAdapter(KmeansFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void mouseDragged(MouseEvent e) {
    adaptee.jTable_U_mouseDragged(e);

  }
}
