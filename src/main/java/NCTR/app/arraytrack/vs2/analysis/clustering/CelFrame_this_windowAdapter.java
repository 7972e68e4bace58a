/*
 * Forwards a window-closing event to the CelFrame given at construction, so that frame runs its
 * own this_windowClosing handling.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CelFrame_this_windowAdapter extends WindowAdapter
{
  private CelFrame adaptee;
  CelFrame_this_windowAdapter(CelFrame adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
