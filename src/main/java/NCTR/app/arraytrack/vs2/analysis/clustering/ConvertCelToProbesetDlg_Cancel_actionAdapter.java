/*
 * Forwards Cancel button clicks to ConvertCelToProbesetDlg.Cancel_actionPerformed, which clears ok
 * and disposes the dialog.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConvertCelToProbesetDlg_Cancel_actionAdapter implements
		ActionListener {
	private ConvertCelToProbesetDlg adaptee;

	ConvertCelToProbesetDlg_Cancel_actionAdapter(ConvertCelToProbesetDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.Cancel_actionPerformed(e);
	}
}
