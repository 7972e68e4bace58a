/*
 * Tree node that holds predicted class IDs for a set of named samples and renders them as HTML.
 * The names and the ID array are parallel: index i is the same sample in both.
 * calculatePerformance asks the user for each sample's actual class through
 * TestSampleAssignmentDialog, builds a confusion table from actual versus predicted IDs, and calls
 * showInfo. Until that has run, performanceInfo returns an empty string.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Tree node holding the predicted classes of a set of samples.
 */
public class Predictions extends ClassificationTreeNode {
    private ArrayList<String> m_NameofSamples = null;
    /**
     * Predicted class ID for each sample; summaryInfo treats these IDs as starting at 1.
     */
    private int[] m_pID = null;
    private int[][] m_confusion = null;
    /**
     * Actual class per sample name, filled by the assignment dialog and kept between calls.
     */
    private HashMap<String, Integer> m_classMap = null;
    private int m_numClass = 0;
    static final int borderWidth = 1;

    public Predictions(String name, ArrayList<String> nameOfSample, int[] id) {
        super(name);
        m_NameofSamples = nameOfSample;
        m_pID = id;
        setStatus(1);
    }

    public ImageIcon getIcon() {
        return icon_Prediction;
    }

    public void exportTxt() {

    }

    public void exportHtml() {
    }

    public JPopupMenu getPopupMenu() {

        JPopupMenu jPopupMenuPrediction = new JPopupMenu();
        JMenuItem jMenuItemTmp = new JMenuItem("Calculate performance...");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuPrediction.add(jMenuItemTmp);
        jMenuItemTmp = new JMenuItem("Show in right panel");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuPrediction.add(jMenuItemTmp);
        jMenuItemTmp = new JMenuItem("Rename");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuPrediction.add(jMenuItemTmp);
        jMenuItemTmp = new JMenuItem("Delete");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuPrediction.add(jMenuItemTmp);
        return jPopupMenuPrediction;
    }

    /**
     * The count comes from the ID array, so the names list is expected to be at least this long.
     */
    public int getNumberofSamples() {
        return m_pID.length;
    }

    public String getNameofSample(int i) {
        return m_NameofSamples.get(i);
    }

    public int getIDofSample(int i) {
        return m_pID[i];
    }

    public String summaryInfo() {
        String sum = new StringBuilder("<h3><font color=\"black\">Number of predictions:  ").append(getNumberofSamples()).append("</font></h3>\n").toString();
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < getNumberofSamples(); i++) {
            // Grows the list until slot id-1 exists and counts one entry there: IDs {2, 1, 2} give
            // sizes [1, 2], reported as "class 1: 1" and "class 2: 2"; a class ID with no samples
            // below the maximum ID still gets a line with count 0.
            int id = getIDofSample(i);
            while (id > list.size()) list.add(new ArrayList<String>());
            list.get(id - 1).add(String.valueOf(id));
        }
        for (int i = 0; i < list.size(); i++) {
            sum += new StringBuilder("<h3><font color=\"black\">class ").append(i + 1).append(":  ").append(list.get(i).size()).append("</font></h3>\n").toString();
        }
        return sum;
    }

    public String performanceInfo() {
        String html = "";
        if (m_confusion != null) {
            html += addConfuseTableReport(m_confusion, m_numClass);
            // The extra performance report is only added for at most two classes; larger tables
            // show just the confusion table.
            if (m_numClass < 3) {
                int numOfsamples = m_NameofSamples.size();
                html += addPerformanceReport(m_numClass, numOfsamples, m_confusion);
            }
        }
        return html;
    }

    public void calculatePerformance() {
        if (m_classMap == null)
            m_classMap = new HashMap<String, Integer>();
        // The map is handed to the dialog to fill, and work continues only when the call returns
        // false.
        if (!TestSampleAssignmentDialog.showSampleAssignmentDialog(ClassificationFrame.getInstance(), m_NameofSamples, m_classMap)) {

            // The class count is the number of distinct actual class values, which sets the size
            // of the square confusion table.
            HashSet<Integer> set = new HashSet<Integer>();
            set.addAll(m_classMap.values());
            m_numClass = set.size();
            m_confusion = new int[m_numClass][m_numClass];

            int[] pre = new int[m_NameofSamples.size()];
            int[] actual = new int[m_NameofSamples.size()];

            for (int i = 0; i < pre.length; i++) {
                // Each sample name must have an entry in the map; a missing one unboxes null and
                // throws NullPointerException.
                actual[i] = m_classMap.get(getNameofSample(i));
                pre[i] = getIDofSample(i);
            }

            m_confusion = calculateConfusionTable(actual, pre, m_numClass);

            showInfo();
        }
    }
}
