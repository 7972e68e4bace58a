/*
 * Holds one predicted class and one probability per sample, and renders them as an HTML report.
 * The report has a title, the summary and performance sections from the base class, and then a
 * table with sample name, predicted class and probability. It is shown in the classification
 * frame's pane.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;

import javax.swing.JEditorPane;

class KnnPredictions extends Predictions{
	ArrayList<String> m_NameofSamples = null;
	int[] m_pID = null;
	float[] m_prob = null;
	
	public KnnPredictions(String predictionName, ArrayList<String> sampleNames, int[] pID, float[] prob) {
		super(predictionName, sampleNames, pID);
		// The probabilities are indexed in parallel with sampleNames. getProbofSample(i) reads
		// m_prob[i], so prob needs at least getNumberofSamples() entries.
		m_prob = prob;
	}
	
	public boolean showInfo(){
		super.showInfo();
		
		String html = "<HTML>\n<HEAD>\n";
		html += "</HEAD>\n<BODY>\n";
		html += "<h1><font color=\"blue\">KNN Prediction</font></h1>\n";
		html += "<h2><font color=\"blue\">" + this.getUserObject().toString() + "</font></h2>\n";
		html += summaryInfo();
		html += performanceInfo();
		html += "<h2><font color=\"black\">Prediction:</font></h2>\n";
		html += "<table width=\"550\" border=\"1\">\n";
		// header row...
		html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Predicted) </td>\n<td width=\"150\">Probability</td>\n</tr>\n";
		// sample rows...
		for(int i = 0; i < this.getNumberofSamples(); i++){
			html += "<tr>\n";
			html += "<td>"+getNameofSample(i)+"</td>";
			html += "<td>"+getIDofSample(i)+"</td>";
			html += "<td>"+getProbofSample(i)+"</td>";
			html += "</tr>\n";
		}
		html += "</table>";
	
		html += "</BODY>\n</HTML>\n";

		// A "text/html" editor pane renders the markup. Setting it non-editable makes the report
		// read-only.
		JEditorPane pane = new JEditorPane("text/html",html);
		pane.setEditable(false);
		ClassificationFrame.showPane(pane);
		// The method returns true on every path.
		return true;
	}

	public float getProbofSample(int i) {
		return m_prob[i];
	}
	
}
