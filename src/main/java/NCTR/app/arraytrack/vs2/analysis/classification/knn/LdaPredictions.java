/*
 * Prediction tree node for LDA results that shows an HTML report in the classification frame. The
 * report has the node's label, the inherited summary and performance sections, then a two-column
 * table of each sample's name and predicted class ID.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;

import javax.swing.JEditorPane;

class LdaPredictions extends Predictions {

	public LdaPredictions(String name, ArrayList<String> sampleNames, int[] pID) {

		super(name, sampleNames, pID);
	}

	@Override
	public boolean showInfo() {

		// The inherited call runs first; its return value is ignored, and this method always
		// returns true.
		super.showInfo();
		String html = "<HTML>\n<HEAD>\n";
		html += "</HEAD>\n<BODY>\n";
		html += "<h1><font color=\"blue\">LDA Prediction</font></h1>\n";
		html += "<h2><font color=\"blue\">" + this.getUserObject().toString()
		        + "</font></h2>\n";

		html += this.summaryInfo();
		html += this.performanceInfo();
		html += "<h2><font color=\"black\">" + "Prediction"
		        + "</font></h2>\n";

		html += "<table width=\"550\" border=\"1\">\n";
		html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Predicted) </td>\n</tr>\n";
		// One table row per sample, using the index-based accessors from Predictions.
		for (int i = 0; i < this.getNumberofSamples(); i++) {
			html += "<tr>\n";
			html += "<td>" + this.getNameofSample(i) + "</td>";
			html += "<td>" + this.getIDofSample(i) + "</td>";
			html += "</tr>\n";
		}
		html += "</table>";
		html += "</BODY>\n</HTML>\n";
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);

		ClassificationFrame.showPane(pane);
		return true;

	}
}
