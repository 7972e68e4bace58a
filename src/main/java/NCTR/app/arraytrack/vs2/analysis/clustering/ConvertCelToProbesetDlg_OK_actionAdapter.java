/*
 * Forwards OK button clicks to ConvertCelToProbesetDlg.OK_actionPerformed, which collects the
 * chosen methods and scaling, then closes the dialog.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConvertCelToProbesetDlg_OK_actionAdapter implements
		ActionListener {
	private ConvertCelToProbesetDlg adaptee;

	ConvertCelToProbesetDlg_OK_actionAdapter(ConvertCelToProbesetDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.OK_actionPerformed(e);
	}
}
