/*
 * Relays mouse clicks on a KmeansFrame table to the frame's click handler, which holds all the
 * logic.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class KmeansFrame_jTable_U_mouseAdapter
    extends MouseAdapter {

  KmeansFrame adaptee;

  KmeansFrame_jTable_U_mouseAdapter(KmeansFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void mouseClicked(MouseEvent e) {
    adaptee.jTable_U_mouseClicked(e);
  }
}
