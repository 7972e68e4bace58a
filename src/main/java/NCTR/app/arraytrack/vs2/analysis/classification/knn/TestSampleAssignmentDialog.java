/*
 * Runs a modal dialog in which the user moves samples from a list of unassigned names into
 * numbered classes shown as a tree, and writes each assignment into the caller's name-to-class map
 * as it is made. The static entry point builds the dialog, whose constructor fills the list,
 * replays any assignments already in the map through the same insert path the buttons use, then
 * lays out and shows the window, blocking until Finish or Cancel disposes it. Four pieces of state
 * must stay in step: the list models, the class nodes labelled "Class N" (N being position plus
 * one), the map's class IDs and m_NumberofClass. setValidationTree afterwards copies the assigned
 * classes into a separate training tree.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

//----------------------------------------------------------------------------------------------
//TestSampleAssignmentDialog
//-----------------------------------------------------------------------------------------------
public class TestSampleAssignmentDialog extends JDialog implements
        ActionListener, KeyListener {

    /**
     * Buttons without their own action command send their label text, so these labels double as
     * the commands matched in actionPerformed; the two icon buttons and the Reverse button also
     * reuse them.
     */
    private final static String FINISH                    = "Finish";
    private final static String RESET                     = "Reset";
    private final static String CANCEL                    = "Cancel";
    private final static String NEWCLASS                  = "New Class >>";
    private final static String SORT                      = "Sort";
    private final static String ASSIGNSAMPLESTOCLASS      = "Assign samples to a class";
    private final static String REMOVESAMPLESFROMCLASS    = "Remove samples from a class";
    private final static String REVERSESELECTION          = "Reverse Selections";

    /**
     * Count of class nodes under the assigned root; new class labels and map IDs are derived from
     * it, so it must be changed whenever a class node is added or removed.
     */
    private int                 m_NumberofClass           = 0;
    /**
     * Static, so it is shared by every dialog; showSampleAssignmentDialog resets it before each
     * run and reads it after the modal dialog closes.
     */
    private static boolean      isCanceled                = false;
    /**
     * This is the caller's own map, not a copy, so puts and removes here are what the caller sees
     * as the result. Keys are sample toString values, so two samples with the same name share one
     * entry.
     */
    private HashMap<String, Integer> sample_class_Map; //<Sample name, Class ID>

    /**
     * Its action command is its text "Sort", which is how actionPerformed recognises it.
     */
    JCheckBox                   jcb_Sort   = null;
    JTextField jtf_search = null;

    ClassificationFrame              m_parentFrame   = null;

    /**
     * Shows sortedModel, so its selection indices refer to that model's order.
     */
    JList               jlist_unassigned_Samples;

    private ArrayList<String>         sampleNames;
    /**
     * Root of the working tree: level 1 nodes are classes, level 2 nodes are the sample nodes
     * moved out of the list.
     */
    private ClassificationTreeNode    jtree_root_assignedClasses    = new ClassificationTreeNode("jtree_root_assignedClasses");
    private DefaultTreeModel    treeModel_assignedClasses    = new DefaultTreeModel(
                                                                   jtree_root_assignedClasses);
    private JTree               jtree_assignedClasses        = new JTree(
                                                                   treeModel_assignedClasses);

    //Training samples
    private ClassificationTreeNode    jtree_root_trainingClasses    = new ClassificationTreeNode("jtree_root_training_classes");
    /**
     * Filled only by setValidationTree, from copies of the assigned classes.
     */
    private DefaultTreeModel    treeModel_trainingClasses    = new DefaultTreeModel(
                                                                   jtree_root_trainingClasses);
    private JTree               jtree_trainingClasses        = new JTree(
                                                                   treeModel_trainingClasses);

    //Test samples
    private ClassificationTreeNode    jtree_root_validationClasses    = new ClassificationTreeNode("jtree_root_validation_classes");
    /**
     * Cleared by setValidationTree but never filled in this class, so getNumOfTestSample reports
     * on whatever the tree holds.
     */
    private DefaultTreeModel    treeModel_validationClasses    = new DefaultTreeModel(
                                                                   jtree_root_validationClasses);
    private JTree               jtree_validationClasses        = new JTree(
                                                                   treeModel_validationClasses);

    /**
     * Wraps unsortedModel; all adds and removes go to unsortedModel, and the sort checkbox only
     * switches how this view orders it.
     */
    private SortedListModel     sortedModel;
    private DefaultListModel unsortedModel;

    private JLabel jl_summaryClasses;

    /**
     * showSampleAssignmentDialog
     */
    public static boolean showSampleAssignmentDialog(ClassificationFrame mframe,
            ArrayList<String> sampleNames, HashMap<String, Integer> classMap) {
        // Reset first, because a previous Cancel would otherwise still read as cancelled.
        isCanceled = false;
        // The constructor ends in setVisible(true) on a modal dialog, so this call does not return
        // until the dialog is disposed.
        new TestSampleAssignmentDialog(mframe, sampleNames, classMap);


        // Only reports whether Cancel was pressed; the assignments themselves are read from
        // classMap, which was already updated while the dialog was open.
        return isCanceled;
    }

    /**
     * getTrainingClassesTree
     *
     * @return JTree
     */
    public JTree getTrainingClassesTree() {
        return jtree_trainingClasses;
    }

    public JTree getTestClassesTree() {
        return jtree_validationClasses;
    }

    public int getTrainingSamples() {
        // Counts leaves under the training root, which are the copied samples after
        // setValidationTree has run.
        return jtree_root_trainingClasses.getLeafCount();
    }
    
    /**
     * All three key callbacks rerun the same search, so the selection follows the field text after
     * every keystroke.
     */
    public void keyTyped(KeyEvent e) {
        this.processInput(e);
    }

    public void keyPressed(KeyEvent e) {
        this.processInput(e);
    }

    public void keyReleased(KeyEvent e) {
        this.processInput(e);
    }

    private void processInput(KeyEvent e) {

        // Every run clears the selection before matching, so the result depends only on the
        // current text; empty text leaves nothing selected.
        String str = jtf_search.getText().trim();
        jlist_unassigned_Samples.clearSelection();

        if (str.length() < 1) {
            return;
        }

        // Each * becomes .* and the whole term is wrapped in .* because String.matches must match
        // the entire name. Example: "ab*7" becomes ".*ab.*7.*", which selects "xab_17". Other
        // regex characters pass through unchanged.
        str = ".*" + str.replaceAll("\\*", ".*") + ".*";

        for (int i = 0; i < unsortedModel.getSize(); i++) {
            try {
                // An invalid pattern such as "a[" throws for every element, and the catch below
                // skips it, so no names are selected until the text becomes valid.
                if (sortedModel.getElementAt(i).toString().matches(str)) {
                    jlist_unassigned_Samples.addSelectionInterval(i, i);
                }
            } catch (PatternSyntaxException pse) {
                ;
            }
        }


    }
    //----------------------------------------------------------------------------------------------
    // actionPerformed
    //----------------------------------------------------------------------------------------------

    /**
     * actionPerformed
     * 
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {

        // Commands come from button labels, explicit action commands and the checkbox text "Sort";
        // any other command is ignored.
        String cmd = e.getActionCommand();

        if (cmd.equals(NEWCLASS)) {
            addNewClass();
        } else if (cmd.equals(SORT)) {
            sortedModel.setSorted(jcb_Sort.isSelected());
        } else if (cmd.equals(RESET)) {
            resetSamples();
        } else if (cmd.equals(CANCEL)) {
            // The flag must be set before dispose, because dispose lets the blocked
            // showSampleAssignmentDialog return and read it.
            isCanceled = true;
            dispose();
        } else if (cmd.equals(REMOVESAMPLESFROMCLASS)) {
            removeSamplesFromClass();
        } else if (cmd.equals(ASSIGNSAMPLESTOCLASS)) {
            insertSamplesIntoClass();
        } else if (cmd.equals(FINISH)) {

            // Finish closes the dialog only when there is at least one class and the unassigned
            // list is empty; otherwise the dialog stays open with a message.
            if (jtree_root_assignedClasses.getChildCount() == 0) {
                JOptionPane.showMessageDialog(
                        this,
                        "No samples are assigned to classes.");

                return;
            } else {
                if (sortedModel.getSize() > 0) {
                    JOptionPane.showMessageDialog(this,
                            "Some samples are not assigned");

                    return;
                } else {
                    this.dispose();
                }
            }
        } else if (cmd.equals(REVERSESELECTION)) {
            reverseSelections();
        }
    }

    private void reverseSelections() {
        // Inverts the list selection. Example: with 4 names and rows 1 and 3 selected, rows 0 and
        // 2 end up selected.
        int numUnsigned = jlist_unassigned_Samples.getModel().getSize();
        int sels[] = jlist_unassigned_Samples.getSelectedIndices();
        jlist_unassigned_Samples.clearSelection();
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
                jlist_unassigned_Samples.addSelectionInterval(i, i);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // removeSamplesFromClass
    //----------------------------------------------------------------------------------------------
    private void removeSamplesFromClass() {

        if (jtree_root_assignedClasses.getChildCount() == 0) {
            JOptionPane.showMessageDialog(this, "No assigned samples");

            return;
        }

        if (jtree_assignedClasses.getSelectionCount() == 0) {
            JOptionPane.showMessageDialog(this,
                    "Please select assigned samples");

            return;
        }

        // The selection model allows several rows only when all are samples, but a single class
        // row can still arrive here; the level check below drops class nodes, so a class alone
        // leads to the message further down.
        int[] treerows = jtree_assignedClasses.getSelectionRows();

        ArrayList<ClassificationTreeNode> selNode = new ArrayList<ClassificationTreeNode>();

        for (int i = 0; i < treerows.length; i++) {
            TreePath path = jtree_assignedClasses.getPathForRow(treerows[i]);
            ClassificationTreeNode node = (ClassificationTreeNode) path.getLastPathComponent();

            if (node.getLevel() >= 2) {
                selNode.add(node);
            }
        }

        boolean removed = false;

        for (int i = 0; i < selNode.size(); i++) {
            // The same node object goes back to the list, appended at the end of unsortedModel,
            // and its map entry is dropped, so the sample counts as unassigned.
            treeModel_assignedClasses.removeNodeFromParent(selNode.get(i));
            unsortedModel.addElement(selNode.get(i));
            sample_class_Map.remove(selNode.get(i).toString());
            removed = true;
        }

        if (removed != true) {
            JOptionPane.showMessageDialog(this, "Please select assigned samples");

            return;
        }

        removed = false;
        int ix ;
        // Removes classes left with no samples. ix is stepped back after each removal because the
        // following class shifts into the freed index.
        for (ix = 0; ix < jtree_root_assignedClasses.getChildCount(); ix++) {
            if (jtree_root_assignedClasses.getChildAt(ix).getChildCount() == 0) {
                m_NumberofClass--;
                treeModel_assignedClasses.removeNodeFromParent((ClassificationTreeNode) jtree_root_assignedClasses.getChildAt(ix));
                removed = true;
                ix--;
            }
        }

        if (removed) {
            int nClasses = jtree_root_assignedClasses.getChildCount();

            // Renumbers the remaining classes so labels stay "Class 1".."Class n" in tree order
            // and the map IDs match them. Example: classes 1, 2 and 3 with class 2 emptied become
            // two classes, and the samples of old class 3 are relabelled and mapped to 2.
            // insertSamplesIntoClass depends on this, because it parses the ID from the label.
            for (ix = 0; ix < nClasses; ix++) {
                ClassificationTreeNode classNode = (ClassificationTreeNode) treeModel_assignedClasses.getChild(
                        jtree_root_assignedClasses, ix);
                classNode.setUserObject("Class " + (ix + 1));

                Integer newID = new Integer(ix + 1);

                for (int j = 0; j < classNode.getChildCount(); j++) {
                    sample_class_Map.put(classNode.getChildAt(j).toString(), newID);
                }
            }
        }

        resetClassSummary();
    }

    //----------------------------------------------------------------------------------------------
    // insertSamplesIntoClass
    //----------------------------------------------------------------------------------------------
    private void insertSamplesIntoClass() {

        // Needs selected unassigned samples and exactly one selected class node. If no class
        // exists yet it creates one through addNewClass instead.
        if (jlist_unassigned_Samples.getModel().getSize() == 0) {
            JOptionPane.showMessageDialog(this, "No unassigned samples.");

            return;
        } else {
            if (jlist_unassigned_Samples.isSelectionEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No unassigned samples are selected.");

                return;
            } else if (jtree_root_assignedClasses.isLeaf()) {
                addNewClass();

                return;
            } else {
                Object[] sel = jlist_unassigned_Samples.getSelectedValues();

                int[] rows = jtree_assignedClasses.getSelectionRows();

                // True only when exactly one tree row is selected.
                if ((rows != null) && (rows.length <= 1) && (rows.length != 0)) {
                    TreePath path = jtree_assignedClasses.getPathForRow(rows[0]);
                    ClassificationTreeNode node = (ClassificationTreeNode) path.getLastPathComponent();

                    // Level 1 is a class node (the hidden root is level 0); a selected sample is
                    // refused, not taken to mean its class.
                    if (node.getLevel() > 1) {
                        JOptionPane.showMessageDialog(this,
                                "Please select a class node");

                        return;
                    }

                    // Reads N from the label "Class N"; this works because every class label is
                    // built and renumbered in that form.
                    String[] tmpStr = node.getUserObject().toString().split(" ");
                    Integer classID = Integer.valueOf(tmpStr[1]);

                    for (int i = 0; i < sel.length; i++) {
                        // The selected list element is the node object itself, so it is moved into
                        // the tree, not copied.
                        treeModel_assignedClasses.insertNodeInto((ClassificationTreeNode) sel[i],
                                node, node.getChildCount());
                        unsortedModel.removeElement(sel[i]);
                        sample_class_Map.put(sel[i].toString(), classID);
                    }

                    jtree_assignedClasses.expandPath(path);
                    resetClassSummary();
                } else {
                    JOptionPane.showMessageDialog(this,
                            "Please select a class node");

                    return;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // resetSamples
    //----------------------------------------------------------------------------------------------
    private void resetSamples() {

        // The map is cleared first so setSamplesData finds no assignments and puts every sample
        // back in the list; this also discards assignments the caller passed in.
        sample_class_Map.clear();
        setSamplesData();
        jtree_root_assignedClasses.removeAllChildren();
        treeModel_assignedClasses.reload();
        m_NumberofClass = 0;
        resetClassSummary();
    }

    //----------------------------------------------------------------------------------------------
    // addNewClass
    //----------------------------------------------------------------------------------------------
    private void addNewClass() {

        // Same preconditions as insertSamplesIntoClass, except that no class needs to be selected
        // because a new one is made.
        if (jlist_unassigned_Samples.getModel().getSize() == 0) {
            JOptionPane.showMessageDialog(this, "No unassigned samples!");

            return;
        } else {
            if (jlist_unassigned_Samples.isSelectionEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No unassigned samples are selected!");

                return;
            } else {
                Object[] sel = jlist_unassigned_Samples.getSelectedValues();

                // The counter is raised before labelling, so the new class gets the next number:
                // with 2 classes the node is "Class 3" and its samples map to 3.
                m_NumberofClass++;

                ClassificationTreeNode newNode = new ClassificationTreeNode("Class " + m_NumberofClass);

                for (int i = 0; i < sel.length; i++) {
                    // Samples are attached to the new node before that node joins the tree; the
                    // node is then inserted as the root's last child, which keeps label order
                    // equal to child order.
                    treeModel_assignedClasses.insertNodeInto((ClassificationTreeNode) sel[i],
                            newNode, newNode.getChildCount());
                    unsortedModel.removeElement(sel[i]);
                    sample_class_Map.put(sel[i].toString(), new Integer(m_NumberofClass));
                }

                treeModel_assignedClasses.insertNodeInto(newNode,
                        jtree_root_assignedClasses,
                        jtree_root_assignedClasses.getChildCount());
                jtree_assignedClasses.expandPath(new TreePath(
                        newNode.getPath()));
                // Selecting the new class lets a following assign click put more samples into it
                // without reselecting.
                jtree_assignedClasses.setSelectionPath(new TreePath(
                        newNode.getPath()));
                resetClassSummary();

            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // TestSampleAssignmentDialog
    //----------------------------------------------------------------------------------------------
    /**
     * TestSampleAssignmentDialog
     *
     * @param mframe ClassificationFrame
     * @param sampleNames ArrayList
     * @param classMap HashMap
     */
    public TestSampleAssignmentDialog(ClassificationFrame mframe,
            ArrayList<String> sampleNames, HashMap<String, Integer> classMap) {
        // The last argument makes the dialog modal, which is what makes the static entry point
        // block.
        super(mframe, "Test Sample Classes Assignment", true);
        m_parentFrame = mframe;
        this.sampleNames = sampleNames;
        this.sample_class_Map = classMap;

        unsortedModel = new DefaultListModel();
        // Both models must exist before setSamplesData, which fills unsortedModel and drives the
        // list and tree.
        sortedModel = new SortedListModel(unsortedModel);
        jtree_assignedClasses.setRootVisible(false);
        jtree_assignedClasses.setShowsRootHandles(true);
        // The custom selection model allows either one node of any kind or several sample nodes,
        // which the insert and remove actions rely on.
        jtree_assignedClasses.setSelectionModel(new myTreeSelectionModel());
        jlist_unassigned_Samples = new JList();
        jlist_unassigned_Samples.setModel(sortedModel);
        jlist_unassigned_Samples.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Runs before initialize, while jl_summaryClasses is still null, so the summary updates it
        // triggers do nothing until initialize builds the label.
        setSamplesData();

        initialize();
    }

    //----------------------------------------------------------------------------------------------
    // initialize
    //----------------------------------------------------------------------------------------------
    /**
     * initialize
     */
    void initialize() {

        // Builds the layout: unassigned list on the left, action buttons in the middle, assigned
        // tree on the right, and the search field plus Finish and Cancel along the bottom.
        setResizable(false);
        jtree_trainingClasses.setRootVisible(false);
        jtree_validationClasses.setRootVisible(false);
        jl_summaryClasses = new JLabel();
        jl_summaryClasses.setPreferredSize(new Dimension(200, 30));

        JButton jButtonTmp;
        JLabel jl_Label;
        JPanel jp_Tmp;
        JScrollPane jScrollPaneTmp;
        Dimension size = new Dimension(350, 400);

        jcb_Sort = new JCheckBox("Sort");
        jcb_Sort.addActionListener(this);

        jp_Tmp = new JPanel(new BorderLayout());
        jl_Label = new JLabel("Unassigned Samples:");
        jl_Label.setPreferredSize(new Dimension(150, 30));
        jp_Tmp.add(jl_Label, BorderLayout.WEST);
        jp_Tmp.add(jcb_Sort, BorderLayout.EAST);


        JPanel jp_Left = new JPanel(new BorderLayout());
        jp_Left.add(jp_Tmp, BorderLayout.NORTH);
        jScrollPaneTmp = new JScrollPane(jlist_unassigned_Samples);
        jScrollPaneTmp.setPreferredSize(size);
        jp_Left.add(jScrollPaneTmp, BorderLayout.CENTER);

        JPanel jp_Right = new JPanel(new BorderLayout());
        JPanel jp_tmp = new JPanel(new BorderLayout());
        jl_Label = new JLabel(
                "<html><font color=\"black\">Assigned Samples</font> <font color=\"green\">(Class 1/negative; class 2/positive)</font></html>");
        jp_tmp.add(jl_Label, BorderLayout.NORTH);
        jp_Right.add(jp_tmp, BorderLayout.NORTH);
        jp_tmp.add(jl_summaryClasses, BorderLayout.SOUTH);
        jScrollPaneTmp = new JScrollPane(jtree_assignedClasses);
        jScrollPaneTmp.setPreferredSize(size);
        jp_Right.add(jScrollPaneTmp, BorderLayout.CENTER);

        JPanel jp_Center = new JPanel(new GridBagLayout());
        // One constraints object is reused throughout, so later panels inherit earlier settings,
        // such as the insets set for the middle buttons.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;

        jp_Tmp = new JPanel(new GridBagLayout());
        jp_Center.add(jp_Tmp, c);

        jButtonTmp = new JButton(NEWCLASS);
        jButtonTmp.addActionListener(this);
        c.insets = new Insets(5, 5, 0, 5);
        c.gridy = 0;
        jp_Tmp.add(jButtonTmp, c);

        // The icons are loaded as class-path resources through ParameterDialog's class loader.
        java.net.URL imgURL = ParameterDialog.class.getClassLoader().getResource(
                "NCTR/app/arraytrack/vs2/images/forward.gif");

        ImageIcon icon = new ImageIcon(imgURL);
        jButtonTmp = new JButton(icon);
        jButtonTmp.setToolTipText(ASSIGNSAMPLESTOCLASS);
        // Icon buttons have no text, so the action command has to be set explicitly for
        // actionPerformed to tell them apart.
        jButtonTmp.setActionCommand(ASSIGNSAMPLESTOCLASS);
        jButtonTmp.addActionListener(this);
        c.gridy = 1;
        jp_Tmp.add(jButtonTmp, c);

        imgURL = ParameterDialog.class.getClassLoader().getResource(
                "NCTR/app/arraytrack/vs2/images/backward.gif");

        icon = new ImageIcon(imgURL);
        jButtonTmp = new JButton(icon);
        jButtonTmp.setToolTipText(REMOVESAMPLESFROMCLASS);
        jButtonTmp.setActionCommand(REMOVESAMPLESFROMCLASS);
        jButtonTmp.addActionListener(this);
        c.gridy = 2;
        jp_Tmp.add(jButtonTmp, c);

        jButtonTmp = new JButton(TestSampleAssignmentDialog.RESET);
        jButtonTmp.addActionListener(this);
        c.gridy = 3;
        jp_Tmp.add(jButtonTmp, c);
        
        JPanel jp_search = new JPanel();
        JButton jb_reverseSel = new JButton(REVERSESELECTION);
        jp_search.add(jb_reverseSel);
        jb_reverseSel.addActionListener(this);
        jp_search.add(new JLabel("  Select by pattern:"));
        jtf_search = new JTextField("");
        // A key listener rather than an action listener, so matching updates while typing instead
        // of waiting for Enter.
        jtf_search.addKeyListener(this);
        jp_search.add(jtf_search);
        jtf_search.setPreferredSize(new Dimension(100, 24));
        
        JPanel jp_button = new JPanel();
        jButtonTmp = new JButton(FINISH);
        jButtonTmp.addActionListener(this);
        jp_button.add(jButtonTmp);
        jButtonTmp = new JButton(CANCEL);
        jButtonTmp.addActionListener(this);
        jp_button.add(jButtonTmp);

        JPanel jp_Bottom = new JPanel(new BorderLayout());
        jp_Bottom.add(jp_search, BorderLayout.WEST);
        jp_Bottom.add(jp_button, BorderLayout.EAST);

        
        JPanel jp_upper = new JPanel(new GridBagLayout());
        c.fill = GridBagConstraints.BOTH;

        c.gridx = 0;
        c.gridy = 0;
        // weightx is 0.5 for all three columns because the same constraints object is reused; with
        // setResizable(false) the weights only matter when pack sizes the window.
        c.weightx = 0.5;
        c.weighty = 1.0;
        jp_upper.add(jp_Left, c);
        c.gridx = 1;
        jp_upper.add(jp_Center, c);
        c.gridx = 2;
        jp_upper.add(jp_Right, c);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jp_upper, BorderLayout.CENTER);
        getContentPane().add(jp_Bottom, BorderLayout.SOUTH);
        // The first call that reaches the label, so assignments preloaded by setSamplesData show
        // up in the summary here.
        resetClassSummary();
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension msize = this.getSize();
        // Centres the dialog. Example: a 1920x1080 screen and a 900x500 dialog give the location
        // (510, 290).
        setLocation((int) (screenSize.width / 2 - msize.getWidth() / 2),
                (int) (screenSize.height / 2 - msize.getHeight() / 2));
        // Must come last: on a modal dialog this call blocks until dispose, so nothing after it
        // runs while the dialog is open.
        setVisible(true);
    }

    protected int getAssignedSamples() {
        // Counts leaves under the assigned root, which are the sample nodes as long as every class
        // holds at least one sample.
        return jtree_root_assignedClasses.getLeafCount();
    }

    protected int getNumOfClasses() {
        // Reads the training tree, so the result reflects the last setValidationTree call, not the
        // live assignments.
        return jtree_root_trainingClasses.getChildCount();
    }
    //----------------------------------------------------------------------------------------------
    // setValidationTree
    //----------------------------------------------------------------------------------------------

    /**
     * setValidationTree
     */
    protected void setValidationTree() {
        ClassificationTreeNode cnode;
        ClassificationTreeNode tnode;
        ClassificationTreeNode mnode;

        // removeAllChildren does not notify the model, so reload is needed for the JTree to
        // redraw.
        jtree_root_trainingClasses.removeAllChildren();
        treeModel_trainingClasses.reload();

        jtree_root_validationClasses.removeAllChildren();
        treeModel_validationClasses.reload();

        for (int i = 0; i < jtree_root_assignedClasses.getChildCount(); i++) {
            ClassificationTreeNode node = (ClassificationTreeNode) jtree_root_assignedClasses.getChildAt(i);

            // Clones are inserted so the assigned tree keeps its own nodes; each class clone is
            // attached before its sample clones, so the training tree mirrors the class order and
            // sample order.
            cnode = (ClassificationTreeNode) node.clone();
            treeModel_trainingClasses.insertNodeInto(cnode,
                    jtree_root_trainingClasses,
                    jtree_root_trainingClasses.getChildCount());

            int mcount = node.getChildCount();

            for (int j = 0; j < mcount; j++) {
                mnode = (ClassificationTreeNode) node.getChildAt(j);

                tnode = (ClassificationTreeNode) mnode.clone();
                treeModel_trainingClasses.insertNodeInto(tnode, cnode,
                        cnode.getChildCount());
            }
        }

        // Loop bound is the assigned child count, which equals the training child count just
        // built, so each training class is expanded.
        for (int i = 0; i < jtree_root_assignedClasses.getChildCount(); i++) {
            ClassificationTreeNode node = (ClassificationTreeNode) jtree_root_trainingClasses.getChildAt(i);
            TreePath mpath = new TreePath(node.getPath());
            jtree_trainingClasses.expandPath(mpath);
        }
    }

    private void setSamplesData() {

        // Rebuilds the list from sampleNames, giving each name a fresh node that also carries its
        // position.
        unsortedModel.removeAllElements();

        for (int i = 0; i < sampleNames.size(); i++) {
            unsortedModel.addElement(new ClassificationTreeNode(sampleNames.get(i), i));
        }

        Integer classID;
        ClassificationTreeNode parent;
        // Walks from the end because each assignment removes element i from unsortedModel, which
        // would shift the indices still to be visited if the walk went forwards.
        for (int i = unsortedModel.size() - 1; i > -1; i--) {
            classID = (Integer) sample_class_Map.get(unsortedModel.get(i).toString());
            if (classID != null) {
                // Uses the same path as a user click: select the sample, select its class, then
                // call insertSamplesIntoClass.
                jlist_unassigned_Samples.setSelectedIndex(i);
                parent = null;
                // Creates any missing classes up to the stored ID and uses the last one created.
                // Example: with no classes and ID 3, Class 1, 2 and 3 are added and the sample
                // goes into Class 3. IDs are expected to start at 1.
                if (classID.intValue() > m_NumberofClass) {
                    for (int j = m_NumberofClass + 1; j <= classID.intValue(); j++) {
                        m_NumberofClass++;
                        parent = new ClassificationTreeNode("Class " + m_NumberofClass);
                        treeModel_assignedClasses.insertNodeInto(parent, jtree_root_assignedClasses, 
                                jtree_root_assignedClasses.getChildCount());
                    }
                } else {
                    parent = (ClassificationTreeNode) jtree_root_assignedClasses.getChildAt(classID.intValue() - 1);
                }
                // A single-path selection always passes the custom selection model, so a class
                // node can be selected here.
                jtree_assignedClasses.setSelectionPath(new TreePath(parent.getPath()));
                insertSamplesIntoClass();
            }
        }
    }

    private void resetClassSummary() {
        // Null until initialize creates the label. Example text for two classes of 3 and 5
        // samples: "class 1:(3)  class 2:(5)".
        if (jl_summaryClasses != null) {
            String title = "";
            int nT = jtree_root_assignedClasses.getChildCount();
            if (nT > 0) {
                int nC;
                for (int i = 0; i < nT; i++) {
                    nC = jtree_root_assignedClasses.getChildAt(i).getChildCount();
                    title += "class " + (i + 1) + ":(" + nC + ")  ";
                }
            }
            jl_summaryClasses.setText(title);
        }
    }

    /**
     * Empties only the assigned tree; the list, the map and m_NumberofClass are left as they are.
     */
    void clearRelatedTrees() {
        jtree_root_assignedClasses.removeAllChildren();
        treeModel_assignedClasses.reload();
    }

    public int getNumOfTestSample() {
        return jtree_root_validationClasses.getLeafCount();
    }

    class myTreeSelectionModel extends DefaultTreeSelectionModel {

        public myTreeSelectionModel() {
            super();
            this.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }

        /**
         * Rejects null arrays or null paths. A single path may be added only to an empty
         * selection; every other addition must consist entirely of sample nodes (level 2 or
         * deeper). Example: ctrl-clicking a class while a sample is selected is refused.
         */
        protected boolean canPathsBeAdded(TreePath[] paths) {
            if (paths != null && super.canPathsBeAdded(paths)) {

                for (int ix = 0; ix < paths.length; ix ++) {
                    if (paths[ix] == null) {
                        return false;
                    }
                }

                if (paths.length == 1 && getSelectionCount() == 0) {
                    return true;
                }

                for (int i = 0; i < paths.length; i++) {
                    TreePath path = paths[i];
                    ClassificationTreeNode node = (ClassificationTreeNode) path.getLastPathComponent();
                    if (paths[i] == null || node.getLevel() < 2) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public void addSelectionPaths(TreePath[] paths) {
            // Additions go through the same check, so ctrl- and shift-clicks cannot mix classes
            // with samples.
            if (paths != null && canPathsBeAdded(paths)) {
                super.addSelectionPaths(paths);
            }
        }

        public void setSelectionPaths(TreePath[] paths) {
            // Replacing the selection with several paths requires all of them to be sample nodes;
            // a single path, class or sample, always goes through, which is what a plain click and
            // setSelectionPath use.
            if (paths != null && paths.length > 1) {
                for (int ix = 0; ix < paths.length; ix++) {
                    if (paths[ix] == null || ((ClassificationTreeNode) paths[ix].getLastPathComponent()).getLevel() < 2) {
                        return;
                    }
                }
            }
            super.setSelectionPaths(paths);
        }
    }
}
