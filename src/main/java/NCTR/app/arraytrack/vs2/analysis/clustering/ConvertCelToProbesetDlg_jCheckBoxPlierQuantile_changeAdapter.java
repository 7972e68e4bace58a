/*
 * Forwards state changes from either Plier checkbox to the dialog, which shows the quantile pane
 * while at least one is ticked.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ConvertCelToProbesetDlg_jCheckBoxPlierQuantile_changeAdapter implements ChangeListener {
	private ConvertCelToProbesetDlg adaptee;

	ConvertCelToProbesetDlg_jCheckBoxPlierQuantile_changeAdapter(ConvertCelToProbesetDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void stateChanged(ChangeEvent e) {
		adaptee.jCheckBoxPlier_quantileChanged(e);
	}
}
