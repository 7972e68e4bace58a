/*
 * Relays selection changes on the KMeansDlg column list to the dialog's handler, passing the event
 * through unchanged.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class KMeansDlg_jList_Column_listSelectionAdapter
    implements ListSelectionListener {
  KMeansDlg adaptee;

  KMeansDlg_jList_Column_listSelectionAdapter(KMeansDlg adaptee) {
    this.adaptee = adaptee;
  }

  public void valueChanged(ListSelectionEvent e) {
    adaptee.jList_Column_valueChanged(e);
  }

}
