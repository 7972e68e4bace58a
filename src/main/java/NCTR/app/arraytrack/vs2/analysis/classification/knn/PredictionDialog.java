/*
 * Lets the user move samples between an "unassigned" list and a "test" list, then runs the chosen
 * model on the test samples. The constructor loads models into a combo box, wraps each
 * DefaultListModel in a SortedListModel for display, builds the layout and fills the unassigned
 * list. A sample is either a column or a row of the data matrix, depending on the by-column
 * toggle. Each list entry is a ClassificationTreeNode that carries its label and its index on that
 * axis. On Ok, getTestData pulls those rows or columns out as vectors, uses the other axis' labels
 * as gene IDs, and passes them to Model.predictData.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.ImageIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Dialog to choose the test samples and the model used to predict them.
 */
public class PredictionDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * These strings are both labels and action commands: buttons that only get text use it as
     * their default action command, so actionPerformed compares against these values.
     */
    private static final String OK = "Ok";
    private static final String ADDSAMPLES = "Add samples";
    private static final String REMOVESAMPLES = "Remove samples";
    private static final String RESET = "Reset";
    private static final String CANCEL = "Cancel";
    private static final String BYCOLUMN = "Column-wised samples";
    private static final String SORT = "Sort";
    private static final String REVERSESELECTION = "Reverse Selections";
    JList jlist_unselectedSamples = null;
    JList jlist_testSamples = null;
    JTextField jtf_search = null;
    JComboBox jComboxModel = null;
    JCheckBox jcb_Sort = null;

    /**
     * When true, each column of data is a sample and the row labels become gene IDs; when false,
     * the roles swap.
     */
    boolean m_bByColumn = true;

    ClassificationFrame m_parentFrame = null;

    ArrayList<String> row_labels = null;
    ArrayList<String> col_labels = null;
    ArrayList<double[]> data = null;


    /**
     * The JLists display the sorted wrappers, while additions and removals go to the
     * DefaultListModel underneath each one.
     */
    private SortedListModel sortedModel_unassign;
    private DefaultListModel unsortedModel_unassign;
    private SortedListModel sortedModel_test;
    private DefaultListModel unsortedModel_test;

    /**
     * All three key events rerun the search, so the selection follows the text field as it
     * changes.
     */
    public void keyTyped(KeyEvent e) {
        processInput(e);
    }

    public void keyPressed(KeyEvent e) {
        processInput(e);
    }

    public void keyReleased(KeyEvent e) {
        processInput(e);
    }

    private void processInput(KeyEvent e) {
        String pattern = jtf_search.getText().trim();
        // Clearing first means an emptied search field leaves nothing selected.
        jlist_unselectedSamples.clearSelection();
        if (pattern.length() < 1)
            return;
        else {
            // A '*' becomes ".*" and the whole pattern is wrapped in ".*", so "ab*3" becomes
            // ".*ab.*3.*" and matches any label containing "ab" with a "3" somewhere after it;
            // other regex characters pass through unchanged.
            pattern = new StringBuilder(".*").append(pattern.replaceAll("\\*", ".*")).append(".*").toString();
            // The loop is bounded by the size of the underlying model, but elements are read from
            // the sorted view, because addSelectionInterval takes indices of the displayed list.
            for (int i = 0; i < unsortedModel_unassign.getSize(); i++) {
                try {
                    if (sortedModel_unassign.getElementAt(i).toString().matches(pattern)) {
                        jlist_unselectedSamples.addSelectionInterval(i, i);
                    }
                } catch (PatternSyntaxException ex) {
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(BYCOLUMN)) {
            // Changing orientation rebuilds both lists, so any test assignment made so far is
            // discarded.
            m_bByColumn = !m_bByColumn;
            resetSamplesData();
        } else if (cmd.equals(SORT)) {
            // The checkbox sorts both views together, so the two lists always share one sort
            // state.
            sortedModel_test.setSorted(jcb_Sort.isSelected());
            sortedModel_unassign.setSorted(jcb_Sort.isSelected());
        } else if (cmd.equals(RESET)) {
            resetSamplesData();
        } else if (cmd.equals(CANCEL)) {
            dispose();
        } else if (cmd.equals(REMOVESAMPLES)) {
            removeSamples();
        } else if (cmd.equals(ADDSAMPLES)) {
            addSamples();
        } else if (cmd.equals(OK)) {
            // Ok will not continue with an empty test list.
            if (jlist_testSamples.getModel().getSize() == 0) {
                JOptionPane.showMessageDialog(this, "No test samples!");
                return;
            }
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<double[]> data = new ArrayList<double[]>();
            ArrayList<String> geneIDs = new ArrayList<String>();
            getTestData(names, geneIDs, data);
            // The dialog is disposed before prediction runs; an IOException from predictData is
            // then reported in a message box.
            dispose();
            try {
                ((Model) jComboxModel.getSelectedItem()).predictData(names, geneIDs, data);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                        new StringBuilder("Prediction exception: ").append(ex.getMessage()).toString());
            }
        } else if (cmd.equals(REVERSESELECTION)) {
            reverseSelections();
        }
    }

    private void reverseSelections() {
        // Selects the complement of the current selection: with 5 items and indices 1 and 3
        // selected, the result is 0, 2 and 4; with nothing selected, everything becomes selected.
        int numUnsigned = unsortedModel_unassign.getSize();
        int[] sels = jlist_unselectedSamples.getSelectedIndices();
        jlist_unselectedSamples.clearSelection();
        for (int i = 0; i < numUnsigned; i++) {
            boolean select = true;
            if (sels != null) {
                for (int j = 0; j < sels.length; j++) {
                    if (i == sels[j]) {
                        select = false;
                        break;
                    }
                }
            }
            if (select) {
                jlist_unselectedSamples.addSelectionInterval(i, i);
            }
        }
    }

    private void removeSamples() {
        if (jlist_testSamples.getModel().getSize() == 0) {
            JOptionPane.showMessageDialog(this, "No test samples.");
        } else if (!jlist_testSamples.isSelectionEmpty()) {
            Object[] sel = jlist_testSamples.getSelectedValues();
            for (int i = 0; i < sel.length; i++) {
                // Each selected node is added to the other list, then removed from this one by
                // equality, which removes its first occurrence.
                unsortedModel_unassign.addElement(sel[i]);
                unsortedModel_test.removeElement(sel[i]);
            }
        } else {
            JOptionPane.showMessageDialog(this, "No test samples are selected.");
        }
    }

    private void addSamples() {
        if (jlist_unselectedSamples.getModel().getSize() == 0) {
            JOptionPane.showMessageDialog(this, "No unassigned samples.");
        } else if (!jlist_unselectedSamples.isSelectionEmpty()) {
            Object[] sel = jlist_unselectedSamples.getSelectedValues();
            for (int i = 0; i < sel.length; i++) {
                unsortedModel_test.addElement(sel[i]);
                unsortedModel_unassign.removeElement(sel[i]);
            }
        } else {
            JOptionPane.showMessageDialog(this, "No unassigned samples are selected.");
        }
    }

    void initialize() {
        // One preferred size is shared by both scroll panes, so the two lists are laid out the
        // same size.
        Dimension size = new Dimension(350, 400);

        JPanel jPanelTmp = new JPanel(new BorderLayout());
        JLabel jl_Label = new JLabel("Unassigned Samples:");
        jl_Label.setPreferredSize(new Dimension(150, 30));
        jPanelTmp.add(jl_Label, BorderLayout.WEST);
        JCheckBox checkBox = new JCheckBox(BYCOLUMN);
        checkBox.setSelected(m_bByColumn);
        checkBox.addActionListener(this);
        jPanelTmp.add(checkBox, BorderLayout.CENTER);
        jcb_Sort = new JCheckBox(SORT);
        jcb_Sort.addActionListener(this);
        jPanelTmp.add(jcb_Sort, BorderLayout.EAST);

        JPanel jp_Left = new JPanel(new BorderLayout());
        jp_Left.add(jPanelTmp, BorderLayout.NORTH);
        JScrollPane jScrollPaneTmp = new JScrollPane(jlist_unselectedSamples);
        jScrollPaneTmp.setPreferredSize(size);
        jp_Left.add(jScrollPaneTmp, BorderLayout.CENTER);

        JPanel jp_Right = new JPanel(new BorderLayout());
        jl_Label = new JLabel("Test samples:");
        jl_Label.setPreferredSize(new Dimension(100, 30));
        jp_Right.add(jl_Label, BorderLayout.NORTH);
        jScrollPaneTmp = new JScrollPane(jlist_testSamples);
        jScrollPaneTmp.setPreferredSize(size);
        jp_Right.add(jScrollPaneTmp, BorderLayout.CENTER);

        JPanel jp_Center = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // The button column is a nested panel in row 1 of the center panel; its three buttons are
        // then stacked in rows 0, 1 and 2 with 5-pixel insets.
        c.gridy = 1;
        JPanel jp_Tmp = new JPanel(new GridBagLayout());
        jp_Center.add(jp_Tmp, c);
        c.insets = new Insets(5, 5, 0, 5);
        JButton jButtonTmp = new JButton(ImageIcons.getImageIcon("forward.gif"));
        jButtonTmp.setToolTipText("Add samples");
        jButtonTmp.setActionCommand(ADDSAMPLES);
        jButtonTmp.addActionListener(this);
        c.gridy = 0;
        jp_Tmp.add(jButtonTmp, c);

        jButtonTmp = new JButton(ImageIcons.getImageIcon("backward.gif"));
        jButtonTmp.setToolTipText("Remove samples");
        jButtonTmp.setActionCommand(REMOVESAMPLES);
        jButtonTmp.addActionListener(this);
        c.gridy = 1;
        jp_Tmp.add(jButtonTmp, c);

        c.gridy = 2;
        jButtonTmp = new JButton(RESET);
        jButtonTmp.addActionListener(this);
        jp_Tmp.add(jButtonTmp, c);

        JPanel jp_upper = new JPanel(new GridBagLayout());
        // The left list, the button column and the right list share one row and fill their cells,
        // each with weightx 0.5.
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.5;
        c.weighty = 1.0;
        jp_upper.add(jp_Left, c);
        c.gridx = 1;
        jp_upper.add(jp_Center, c);
        c.gridx = 2;
        jp_upper.add(jp_Right, c);

        JPanel jp_search = new JPanel();
        JButton jb_reverseSel = new JButton(REVERSESELECTION);
        jp_search.add(jb_reverseSel);
        jb_reverseSel.addActionListener(this);
        jp_search.add(new JLabel("  Select by pattern:"));
        jtf_search = new JTextField("");
        jtf_search.addKeyListener(this);
        jp_search.add(jtf_search);
        jtf_search.setPreferredSize(new Dimension(100, 24));

        jPanelTmp = new JPanel();
        jPanelTmp.add(new JLabel("Models:"));
        jPanelTmp.add(jComboxModel);
        jButtonTmp = new JButton(OK);
        jButtonTmp.addActionListener(this);
        jPanelTmp.add(jButtonTmp);
        jButtonTmp = new JButton(CANCEL);
        jButtonTmp.addActionListener(this);
        jPanelTmp.add(jButtonTmp);
        JPanel jp_Bottom = new JPanel(new BorderLayout());
        jp_Bottom.add(jp_search, BorderLayout.WEST);
        jp_Bottom.add(jPanelTmp, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jp_upper, BorderLayout.CENTER);
        getContentPane().add(jp_Bottom, BorderLayout.SOUTH);
        pack();

        // Centers the dialog: a 1920x1080 screen and an 800x500 dialog give the location (560,
        // 290).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension msize = getSize();
        setLocation((int) (screenSize.width / 2 - msize.getWidth() / 2.0), (int) (screenSize.height / 2 - msize.getHeight() / 2.0));
        // The dialog is not made modal, so this returns at once and the constructor goes on to
        // fill the unassigned list.
        setVisible(true);
    }

    public PredictionDialog(ClassificationFrame mframe, ArrayList<String> rows, ArrayList<String> columns, ArrayList<double[]> data) {
        super(mframe, "Test Samples Assignment");

        row_labels = rows;
        col_labels = columns;
        this.data = data;

        m_parentFrame = mframe;

        // The list models are created before the model check, so they exist even when the
        // constructor returns early.
        unsortedModel_unassign = new DefaultListModel();
        sortedModel_unassign = new SortedListModel(unsortedModel_unassign);
        unsortedModel_test = new DefaultListModel();
        sortedModel_test = new SortedListModel(unsortedModel_test);

        int times = 0;
        // Because of the post-increment, loadModel is called at most three times while the model
        // node has no children.
        while (ClassificationFrame.jtree_model_Node.getChildCount() < 1 && times++ < 3) {
            ClassificationFrame.getInstance().loadModel();
        }
        // With still no models, the constructor returns before any widget is built, so the dialog
        // is never shown.
        if (ClassificationFrame.jtree_model_Node.getChildCount() < 1) {
            return;
        }

        jComboxModel = new JComboBox();
        for (int i = 0; i < ClassificationFrame.jtree_model_Node.getChildCount(); i++) {
            jComboxModel.addItem(ClassificationFrame.jtree_model_Node.getChildAt(i));
        }

        jlist_unselectedSamples = new JList();
        jlist_unselectedSamples.setModel(sortedModel_unassign);
        jlist_unselectedSamples.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        jlist_testSamples = new JList();
        jlist_testSamples.setModel(sortedModel_test);
        jlist_testSamples.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        initialize();

        resetSamplesData();
    }

    private void resetSamplesData() {
        // Labels come from the axis that holds the samples: column labels in by-column mode,
        // otherwise row labels.
        ArrayList<String> labels = row_labels;
        if (m_bByColumn)
            labels = col_labels;

        unsortedModel_test.removeAllElements();
        unsortedModel_unassign.removeAllElements();

        for (int i = 0; i < labels.size(); i++) {
            // The node's ID is the sample's index on that axis; getTestData later uses it to index
            // data.
            unsortedModel_unassign.addElement(new ClassificationTreeNode(labels.get(i), i));
        }
    }

    private void getTestData(ArrayList<String> name_Samples, ArrayList<String> geneIDs, ArrayList<double[]> selData) {
        // Reads the test entries in the order they were added, not the sorted display order.
        int sel = unsortedModel_test.getSize();
        if (!m_bByColumn) {
            for (int i = 0; i < sel; i++) {
                int ID = ((ClassificationTreeNode) unsortedModel_test.get(i)).getID();
                double[] tmp = data.get(ID);
                double[] newtmp = new double[tmp.length];
                name_Samples.add(row_labels.get(ID));
                // Copies the row, so later changes to the returned arrays do not touch the source
                // matrix.
                for (int j = 0; j < tmp.length; j++) newtmp[j] = tmp[j];
                selData.add(newtmp);
            }
            // In row mode every column label is passed as a gene ID, one per value in each row.
            for (int i = 0; i < col_labels.size(); i++) {
                geneIDs.add(col_labels.get(i));
            }
        } else {
            for (int i = 0; i < sel; i++) {
                int ID = ((ClassificationTreeNode) unsortedModel_test.get(i)).getID();
                // In column mode a vector is built down column ID over every row: for a 3x4
                // matrix, picking column 2 gives {data[0][2], data[1][2], data[2][2]}.
                double[] dtmp = new double[data.size()];
                name_Samples.add(col_labels.get(ID));
                for (int j = 0; j < data.size(); j++) {
                    dtmp[j] = data.get(j)[ID];
                }
                selData.add(dtmp);
            }
            // Every row label is passed as a gene ID, matching the length of each column vector.
            for (int i = 0; i < row_labels.size(); i++) {
                geneIDs.add(row_labels.get(i));
            }
        }
    }
}
