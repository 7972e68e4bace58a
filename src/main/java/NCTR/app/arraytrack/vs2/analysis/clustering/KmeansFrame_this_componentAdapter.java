/*
 * Relays component resize events to a handler method on the KmeansFrame it was built with; the
 * other component events are left to ComponentAdapter.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Listens for resizing of the k-means frame.
 */

class KmeansFrame_this_componentAdapter
    extends ComponentAdapter {
  private KmeansFrame adaptee;
  KmeansFrame_this_componentAdapter(KmeansFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void componentResized(ComponentEvent e) {
    adaptee.this_componentResized(e);
  }
}
