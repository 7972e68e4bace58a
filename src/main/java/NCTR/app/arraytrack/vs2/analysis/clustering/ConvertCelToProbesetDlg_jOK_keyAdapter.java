/*
 * Forwards key presses on the OK button to the dialog, which treats Enter as an OK click.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ConvertCelToProbesetDlg_jOK_keyAdapter extends KeyAdapter {
	private ConvertCelToProbesetDlg adaptee;
	ConvertCelToProbesetDlg_jOK_keyAdapter(ConvertCelToProbesetDlg adaptee) {
	 this.adaptee = adaptee;
   }

public void keyPressed(KeyEvent e) {
		adaptee.jOK_keyPressed(e);
	}
}
