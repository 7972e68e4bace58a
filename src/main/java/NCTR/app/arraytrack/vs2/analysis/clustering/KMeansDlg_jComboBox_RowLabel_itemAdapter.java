/*
 * Relays item changes on the row label combo box of a KMeansDlg to the dialog's own handler.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class KMeansDlg_jComboBox_RowLabel_itemAdapter implements ItemListener {
  KMeansDlg adaptee;

  KMeansDlg_jComboBox_RowLabel_itemAdapter(KMeansDlg adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    adaptee.jComboBox_RowLabel_itemStateChanged(e);
  }
}
