/*
 * Forwards window activation events to KmeansFrame's this_windowActivated handler, leaving every
 * other window event to the empty WindowAdapter defaults.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class KmeansFrame_this_windowAdapter
    extends WindowAdapter {
  private KmeansFrame adaptee;
  KmeansFrame_this_windowAdapter(KmeansFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void windowActivated(WindowEvent e) {
    adaptee.this_windowActivated(e);
  }
}
