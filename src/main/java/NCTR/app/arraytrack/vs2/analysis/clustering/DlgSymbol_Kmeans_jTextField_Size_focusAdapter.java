/*
 * Forwards focus-lost events from the size text field to DlgSymbol_Kmeans, which then applies the
 * current symbol settings.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DlgSymbol_Kmeans_jTextField_Size_focusAdapter extends FocusAdapter {
	DlgSymbol_Kmeans adaptee;

	DlgSymbol_Kmeans_jTextField_Size_focusAdapter(DlgSymbol_Kmeans adaptee) {
		this.adaptee = adaptee;
	}

	public void focusLost(FocusEvent e) {
		adaptee.jTextField_Size_focusLost(e);
	}
}
