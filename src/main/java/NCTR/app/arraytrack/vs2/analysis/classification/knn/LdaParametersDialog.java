/*
 * Dialog for LDA options that starts on the k-Fold validation card and, on Finish, builds a
 * Parameters object and passes it to LdaModel.doLda.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.awt.event.ActionEvent;

public class LdaParametersDialog extends ParameterDialog {

	public static void main(String[] args) {

		new LdaParametersDialog(null);
	}

	public LdaParametersDialog(SampleAssignmentDialog dialog) {
		super(dialog, "LDA Options", 2);
		this.setModal(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		String cmd = e.getActionCommand();
		// The base class has already handled Cancel, Previous and the tree-move buttons; only
		// Finish is handled here.
		if (cmd.equals(FINISH)) {
			Parameters ldaP = new Parameters();
			dispose();
			super.getParameters(ldaP);

			LdaModel.doLda(ldaP);
			return;

		}
	}
}
