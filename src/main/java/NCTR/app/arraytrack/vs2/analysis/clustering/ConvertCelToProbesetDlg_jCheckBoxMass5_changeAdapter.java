/*
 * Forwards state changes of the MAS5 checkbox to the dialog, which then shows or hides the scaling
 * pane and repacks.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ConvertCelToProbesetDlg_jCheckBoxMass5_changeAdapter implements ChangeListener {
	private ConvertCelToProbesetDlg adaptee;

	ConvertCelToProbesetDlg_jCheckBoxMass5_changeAdapter(ConvertCelToProbesetDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void stateChanged(ChangeEvent e) {
		adaptee.jCheckBoxMass5_stateChanged(e);
	}
}
