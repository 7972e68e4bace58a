/*
 * Forwards state changes of the "Use scaling" checkbox to the dialog, which shows or hides the
 * scale-to field and repacks.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ConvertCelToProbesetDlg_jCheckBoxUseScale_changeAdapter implements ChangeListener {
	private ConvertCelToProbesetDlg adaptee;

	ConvertCelToProbesetDlg_jCheckBoxUseScale_changeAdapter(ConvertCelToProbesetDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void stateChanged(ChangeEvent e) {
		adaptee.jCheckBoxUseScale_stateChanged(e);
	}
}
