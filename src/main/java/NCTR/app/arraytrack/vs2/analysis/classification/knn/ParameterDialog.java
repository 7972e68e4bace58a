/*
 * Lets the user pick a validation method and its settings for a classifier built from samples
 * grouped in a SampleAssignmentDialog. A combo box switches the cards of a CardLayout and records
 * the choice in vMethod, while focus-loss handling parses the k-Fold and Monte Carlo text fields
 * into folds, seed, runs and numValidation. On the Customized card, arrow buttons move selected
 * sample nodes between the owner's training and validation trees, creating class folders in
 * numeric order as needed. Subclasses handle Finish and call getParameters, which copies the
 * owner's sample data and the chosen method's settings into a Parameters object.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ParameterDialog extends JDialog implements ActionListener,
        ItemListener, FocusListener {

	/**
	 * Button labels double as the action commands compared in actionPerformed.
	 */
	protected final static String PREVIOUS = "<< Previous";
	protected final static String FINISH = "Finish";
	protected final static String CANCEL = "Cancel";
	/**
	 * These labels are also the CardLayout card names, so each must match the name used when its
	 * card is added.
	 */
	final static String NONE = "Fitting";
	final static String LOO = "Leave-one-out";
	final static String KFOLD = "k-Fold";
	final static String MONTECARLO = "Monte Carlo";
	final static String CUSTOM = "Customized";
	final static String REMOVEFROM = "Remove from validation list";
	final static String ADDTO = "Add to validation list";

	/**
	 * Must be non-null: the constructor reads both trees and the training-sample count from it
	 * straight away.
	 */
	SampleAssignmentDialog m_sampleAssignmentDlg = null;
	JComboBox jcb_methods;
	JPanel jp_parameters;
	JTextField jtf_kFold, jtf_kFold_seed, jtf_kFold_runs,
	        jtf_MonteCarlo_seed, jtf_MonteCarlo_nValidation,
	        jtf_MonteCarlo_runs;
	/**
	 * The order of this list fixes the indexes: vMethod 0 to 4 follows it, and the constructor's
	 * selectedItem indexes it.
	 */
	String[] jcbItems = { NONE, LOO, KFOLD, MONTECARLO, CUSTOM };
	/**
	 * The defaults match the text fields' starting text; max_Fold is set in the constructor to the
	 * owner's training-sample count.
	 */
	int folds = 5, runs = 1, seed = 1900, min_Fold, max_Fold,
	        numValidation = 5, vMethod = 0;

	/**
	 * A command other than these two opens no dialog.
	 */
	public static void showParameterDialog(SampleAssignmentDialog dlg, String cmd) {

		if (cmd.equals("Build KNN"))
			new KnnParameterDialog(dlg);
		else if (cmd.equals("Build LDA"))
			new LdaParametersDialog(dlg);
	}

	public ParameterDialog(SampleAssignmentDialog dlg, String title,
	        int selectedItem) {

		super(ClassificationFrame.getInstance(), title);
		m_sampleAssignmentDlg = dlg;
		this.getContentPane().setLayout(new BorderLayout());

		JPanel validationOptionPanel = new JPanel();

		validationOptionPanel.setBorder(new TitledBorder(new EtchedBorder(),
		        "Validation Options"));

		JPanel comboBoxPane = new JPanel();

		jcb_methods = new JComboBox(jcbItems);
		jcb_methods.addItemListener(this);
		comboBoxPane.add(new JLabel("Validation Method: "));
		comboBoxPane.add(jcb_methods);

		jp_parameters = new JPanel(new CardLayout());

		// The Fitting and Leave-one-out cards stay empty because those methods take no settings.
		JPanel card = new JPanel();

		jp_parameters.add(card, NONE);
		card = new JPanel();
		jp_parameters.add(card, LOO);
		card = new JPanel();
		jp_parameters.add(card, KFOLD);
		JPanel jp_Tmp = new JPanel(new GridBagLayout());

		card.add(jp_Tmp);

		// One constraints object is reused for every component, so gridx and gridy are reset each
		// time, and anchor, insets and fill stay changed for later components once they are set.
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.gridx = 0;
		c.gridy = 0;
		jp_Tmp.add(new JLabel("Folds: "), c);
		c.gridy = 1;
		jp_Tmp.add(new JLabel("Random Seed: "), c);
		c.gridy = 2;
		jp_Tmp.add(new JLabel("Runs: "), c);
		// Column 1 holds the text fields, one per label row.
		c.gridx = 1;
		c.gridy = 0;

		Dimension pSize = new Dimension(50, 20);

		// Each field is checked when it loses focus; see focusLost and handleJTextFieldInput.
		jtf_kFold = new JTextField("5");
		jtf_kFold.setPreferredSize(pSize);
		jtf_kFold.addActionListener(this);
		jtf_kFold.addFocusListener(this);
		jp_Tmp.add(jtf_kFold, c);
		c.gridy = 1;
		jtf_kFold_seed = new JTextField("1900");
		jtf_kFold_seed.setPreferredSize(pSize);
		jtf_kFold_seed.addActionListener(this);
		jtf_kFold_seed.addFocusListener(this);
		jp_Tmp.add(jtf_kFold_seed, c);
		c.gridy = 2;
		jtf_kFold_runs = new JTextField("1");
		jtf_kFold_runs.setPreferredSize(pSize);
		jtf_kFold_runs.addActionListener(this);
		jtf_kFold_runs.addFocusListener(this);
		jp_Tmp.add(jtf_kFold_runs, c);

		card = new JPanel();
		jp_parameters.add(card, MONTECARLO);
		jp_Tmp = new JPanel(new GridBagLayout());
		card.add(jp_Tmp);
		c.gridx = 0;
		c.gridy = 0;
		jp_Tmp.add(new JLabel("Number of Validation Samples: "), c);
		c.gridy = 1;
		jp_Tmp.add(new JLabel("Random Seed: "), c);
		c.gridy = 2;
		jp_Tmp.add(new JLabel("Runs: "), c);
		c.gridx = 1;
		c.gridy = 0;
		jtf_MonteCarlo_nValidation = new JTextField("5");
		jtf_MonteCarlo_nValidation.setPreferredSize(pSize);
		jtf_MonteCarlo_nValidation.addActionListener(this);
		jtf_MonteCarlo_nValidation.addFocusListener(this);
		jp_Tmp.add(jtf_MonteCarlo_nValidation, c);
		c.gridy = 1;
		jtf_MonteCarlo_seed = new JTextField("1900");
		jtf_MonteCarlo_seed.setPreferredSize(pSize);
		jtf_MonteCarlo_seed.addActionListener(this);
		jtf_MonteCarlo_seed.addFocusListener(this);
		jp_Tmp.add(jtf_MonteCarlo_seed, c);
		c.gridy = 2;
		jtf_MonteCarlo_runs = new JTextField("1");
		jtf_MonteCarlo_runs.setPreferredSize(pSize);
		jtf_MonteCarlo_runs.addActionListener(this);
		jtf_MonteCarlo_runs.addFocusListener(this);
		jp_Tmp.add(jtf_MonteCarlo_runs, c);

		card = new JPanel();
		jp_parameters.add(card, CUSTOM);
		jp_Tmp = new JPanel(new GridBagLayout());
		card.add(jp_Tmp);

		JPanel jpTmp = new JPanel(new BorderLayout());

		jpTmp.add(new JLabel("Training Samples: "), BorderLayout.NORTH);

		// These are the owner's own JTree objects, so moves made here change the owner's trees
		// directly.
		JScrollPane jspTmp = new JScrollPane(
		        m_sampleAssignmentDlg.getTrainingClassesTree());

		jspTmp.setPreferredSize(new Dimension(200, 300));
		jpTmp.add(jspTmp, BorderLayout.CENTER);
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.VERTICAL;
		jp_Tmp.add(jpTmp, c);

		jpTmp = new JPanel(new BorderLayout());
		jpTmp.add(new JLabel("Validation Samples: "), BorderLayout.NORTH);
		jspTmp = new JScrollPane(m_sampleAssignmentDlg.getTestClassesTree());

		jspTmp.setPreferredSize(new Dimension(200, 300));
		jpTmp.add(jspTmp, BorderLayout.CENTER);
		// The validation tree goes in column 2, leaving column 1 for the arrow-button panel.
		c.gridx = 2;
		jp_Tmp.add(jpTmp, c);

		jpTmp = new JPanel(new GridBagLayout());
		c.gridx = 1;
		jp_Tmp.add(jpTmp, c);

		ImageIcon icon = new ImageIcon(ParameterDialog.class.getClassLoader()
		        .getResource("NCTR/app/arraytrack/vs2/images/forward.gif"));
		// The buttons are the icon size plus 20 px across and 10 px down, so a 16x16 icon gives
		// 36x26 buttons.
		Dimension iconSize = new Dimension(icon.getIconWidth() + 20,
		        icon.getIconHeight() + 10);
		JButton jbTmp = new JButton(icon);

		jbTmp.setPreferredSize(iconSize);
		jbTmp.setActionCommand(ADDTO);
		jbTmp.setToolTipText(ADDTO);
		jbTmp.addActionListener(this);

		// c.gridy is still 0 here, so the add button sits on row 0 and the remove button on row 1,
		// each with a 10 px top inset.
		c.gridx = 0;
		c.insets = new Insets(10, 5, 0, 5);
		c.anchor = GridBagConstraints.CENTER;
		jpTmp.add(jbTmp, c);
		icon = new ImageIcon(ParameterDialog.class.getClassLoader().getResource(
		        "NCTR/app/arraytrack/vs2/images/backward.gif"));
		jbTmp = new JButton(icon);
		jbTmp.setActionCommand(REMOVEFROM);
		jbTmp.setToolTipText(REMOVEFROM);
		jbTmp.addActionListener(this);
		jbTmp.setPreferredSize(iconSize);
		c.gridy = 1;
		jpTmp.add(jbTmp, c);
		validationOptionPanel.setLayout(new BorderLayout());
		validationOptionPanel.add(comboBoxPane, BorderLayout.NORTH);
		validationOptionPanel.add(jp_parameters, BorderLayout.CENTER);

		m_sampleAssignmentDlg.setValidationTree();
		this.getContentPane().add(validationOptionPanel, BorderLayout.CENTER);
		// This count is the upper bound checked for Folds and for the number of Monte Carlo
		// validation samples.
		max_Fold = m_sampleAssignmentDlg.getTrainingSamples();

		jp_Tmp = new JPanel();
		JButton jButtonTmp = new JButton(PREVIOUS);

		jButtonTmp.addActionListener(this);
		jp_Tmp.add(jButtonTmp);
		jButtonTmp = new JButton(FINISH);
		jButtonTmp.addActionListener(this);
		jp_Tmp.add(jButtonTmp);
		jButtonTmp = new JButton(CANCEL);
		jButtonTmp.addActionListener(this);
		jp_Tmp.add(jButtonTmp);

		this.getContentPane().add(jp_Tmp, BorderLayout.SOUTH);
		this.setResizable(false);
		this.setPreferredSize(new Dimension(500, 600));
		// pack runs after the fixed preferred size, so the dialog is 500x600 before it is
		// centered.
		this.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension msize = this.getSize();
		// Centers on the screen: on a 1920x1080 screen a 500x600 dialog goes to (710, 240).
		this.setLocation((int) (screenSize.width / 2 - msize.getWidth() / 2.0),
		        (int) (screenSize.height / 2 - msize.getHeight() / 2.0));
		// A non-zero index fires itemStateChanged, which shows the matching card and sets vMethod.
		// Index 0 is already selected, so no event fires, the first card added stays shown, and
		// vMethod keeps its default of 0.
		jcb_methods.setSelectedIndex(selectedItem);
		this.setVisible(true);
	}

	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {

		// Parses only when the source's class accepts a plain JTextField, which holds for the
		// dialog's JTextField fields.
		if (e.getSource().getClass().isInstance(new JTextField()))
			handleJTextFieldInput((JTextField) e.getSource());

	}

	/**
	 * Parses one field and stores it in the matching setting. A non-number or an out-of-range
	 * value shows an error and leaves both the setting and the field's text as they were. Monte
	 * Carlo validation samples must lie in 1..max_Fold-1 and folds in 2..max_Fold-1, so with
	 * max_Fold 10, 9 folds are accepted and 10 are rejected. Runs must be at least 1; any integer
	 * is a valid seed.
	 */
	protected void handleJTextFieldInput(JTextField jtf) {

		String val = jtf.getText();

		// The -1 is never used: parseInt either sets the value or jumps to the catch.
		int intVal = -1;

		try {
			intVal = Integer.parseInt(val);
			if (jtf.equals(jtf_MonteCarlo_nValidation)) {
				if ((intVal < 1) || (intVal >= max_Fold)) {
					JOptionPane.showMessageDialog(this, "1 <= value < "
					        + String.valueOf(max_Fold), "Error",
					        JOptionPane.ERROR_MESSAGE);
					return;
				} else
					numValidation = intVal;

			} else if (jtf.equals(jtf_kFold)) {
				if ((intVal < 2) || (intVal >= max_Fold)) {
					JOptionPane.showMessageDialog(this, "2 <= Folds <= "
					        + String.valueOf(max_Fold), "Error",
					        JOptionPane.ERROR_MESSAGE);
					return;
				} else
					folds = intVal;
			} else if (jtf.equals(jtf_kFold_seed)
			        || jtf.equals(jtf_MonteCarlo_seed))
				seed = intVal;
			else if (jtf.equals(jtf_kFold_runs)
			        || jtf.equals(jtf_MonteCarlo_runs)) {
				if (intVal >= 1)
					runs = intVal;
				else {
					JOptionPane.showMessageDialog(this, "Run times > 0",
					        "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else
				return;
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
			        "Please enter a valid number", "Error",
			        JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();
		// Cancel closes both this dialog and the sample-assignment dialog.
		if (cmd.equals(CANCEL)) {
			this.m_sampleAssignmentDlg.dispose();
			this.dispose();
		} else if (cmd.equals(PREVIOUS)) {
			// Previous brings back the owner, and any tree moves made here stay in place.
			this.dispose();
			this.m_sampleAssignmentDlg.setVisible(true);
		} else if (cmd.equals(ADDTO))
			selectTrainingData(m_sampleAssignmentDlg.getTrainingClassesTree(),
			        m_sampleAssignmentDlg.getTestClassesTree());
		else if (cmd.equals(REMOVEFROM))
			selectTrainingData(m_sampleAssignmentDlg.getTestClassesTree(),
			        m_sampleAssignmentDlg.getTrainingClassesTree());

	}

	/**
	 * JComboBox fires DESELECTED for the old item and then SELECTED for the new one; both pass
	 * through here, so the card and vMethod end on the new item.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {

		CardLayout cl = (CardLayout) (jp_parameters.getLayout());
		String sel = (String) evt.getItem();

		m_sampleAssignmentDlg.setValidationTree();
		cl.show(jp_parameters, sel);

		if (sel.equals(NONE)) {
			vMethod = 0;
		} else if (sel.equals(LOO)) {
			vMethod = 1;
		} else if (sel.equals(KFOLD)) {
			vMethod = 2;
		} else if (sel.equals(MONTECARLO)) {
			vMethod = 3;
		} else {
			// Any other item is Customized; revalidate lays out the tree panels on that card.
			vMethod = 4;
			jp_parameters.revalidate();
		}
	}

	/**
	 * Moves the selected sample nodes from one tree to the other, under the class folder with the
	 * same label. It then removes class folders that are left empty in the source tree and expands
	 * each target folder that received nodes.
	 */
	private void selectTrainingData(JTree treefrom, JTree treeto) {

		if (treefrom.getSelectionCount() == 0) {
			JOptionPane.showMessageDialog(this, "Please select a tree node",
			        "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		DefaultTreeModel modelfrom = (DefaultTreeModel) treefrom.getModel();
		DefaultTreeModel modelto = (DefaultTreeModel) treeto.getModel();
		int[] treerows = treefrom.getSelectionRows();
		HashSet<ClassificationTreeNode> toset = new HashSet<ClassificationTreeNode>();

		for (int i = treerows.length - 1; i >= 0; i--) {
			TreePath path = treefrom.getPathForRow(treerows[i]);
			ClassificationTreeNode node = (ClassificationTreeNode)
			path.getLastPathComponent();

			// Level 1 is a class folder under the root; only nodes at level 2 or deeper are moved,
			// so selected class folders are skipped.
			if (node.getLevel() >= 2) {
				ClassificationTreeNode pnode = (ClassificationTreeNode)
				node.getParent();
				ClassificationTreeNode ppnode = findParentNode(pnode, treeto);

				toset.add(ppnode);
				modelfrom.removeNodeFromParent(node);
				modelto.insertNodeInto(node, ppnode, ppnode.getChildCount());
			}
		}

		// Walks backwards because removing a child shifts the indexes of the children after it.
		for (int i = modelfrom.getChildCount(modelfrom.getRoot()) - 1; i >= 0;
		        i--) {
			ClassificationTreeNode classIDNode =
			        (ClassificationTreeNode) modelfrom.getChild(
				        modelfrom.getRoot(), i);

			if (classIDNode.getChildCount() == 0)
				modelfrom.removeNodeFromParent(classIDNode);
		}

		// The set removes duplicates, so each target folder is expanded once however many nodes it
		// received.
		Iterator<ClassificationTreeNode> it = toset.iterator();

		while (it.hasNext()) {
			ClassificationTreeNode mnode = it.next();
			TreePath mpath = new TreePath(mnode.getPath());

			treeto.expandPath(mpath);
		}
	}

	/**
	 * Training samples ('T') and the class count are copied first, and the test-sample count
	 * starts as the training-sample count. The selected method then overrides settings as needed.
	 * k-Fold and Monte Carlo parse their text fields again here, so a non-numeric field throws
	 * NumberFormatException.
	 */
	protected void getParameters(Parameters parameters) {

		m_sampleAssignmentDlg.getSamplesData(parameters, 'T');
		parameters.setNumClasses(m_sampleAssignmentDlg.getNumOfClasses());
		parameters.setNumTestSamples(m_sampleAssignmentDlg.getTrainingSamples());
		parameters.setMethod(vMethod);
		switch (vMethod) {
		// Fitting and Leave-one-out need no extra settings.
		case 0:
			break;
		case 1:
			break;
		case 2:
			parameters.setSeed(Integer.valueOf(jtf_kFold_seed.getText()));
			parameters.setRuns(Integer.valueOf(jtf_kFold_runs.getText()));
			parameters.setFold(Integer.valueOf(jtf_kFold.getText()));
			break;
		case 3:
			parameters.setNumTestSamples(Integer.valueOf(
				        jtf_MonteCarlo_nValidation.getText()));
			parameters.setSeed(Integer.valueOf(jtf_MonteCarlo_seed.getText()));
			parameters.setRuns(Integer.valueOf(jtf_MonteCarlo_runs.getText()));
			break;
		case 4:
			// Customized takes its test count and validation samples ('V') from the owner's
			// validation tree.
			parameters.setNumTestSamples(m_sampleAssignmentDlg.
			        getNumOfTestSample());
			m_sampleAssignmentDlg.getSamplesData(parameters, 'V');
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the root child of the target tree whose label equals pnode's. If none matches, a
	 * copy of pnode is inserted before the first folder whose numeric ID is larger. IDs are the
	 * second space-separated token of the label, so a label without one throws here. For example,
	 * with folders "Class 1" and "Class 3", "Class 2" is inserted at index 1.
	 */
	private ClassificationTreeNode findParentNode(ClassificationTreeNode pnode,
	        JTree treeto) {

		DefaultTreeModel model = (DefaultTreeModel) treeto.getModel();
		ClassificationTreeNode root = (ClassificationTreeNode) model.getRoot();
		ClassificationTreeNode parent = null;
		boolean bexist = false;

		for (int i = 0; i < root.getChildCount(); i++) {
			parent = (ClassificationTreeNode) root.getChildAt(i);
			if (parent.toString().equals(pnode.toString())) {
				bexist = true;
				break;
			}
		}

		if (!bexist) {
			parent = (ClassificationTreeNode) (pnode.clone());
			String[] str = parent.toString().split(" ");
			int classID = Integer.parseInt(str[1]);
			int id = 0;
			boolean find = false;

			for (int i = 0; i < root.getChildCount(); i++) {
				str = root.getChildAt(i).toString().split(" ");
				if (Integer.parseInt(str[1]) > classID) {
					id = i;
					find = true;
					break;
				}
			}
			// No folder has a larger ID, so the copy goes after the last folder.
			if (!find)
				id = root.getChildCount();
			model.insertNodeInto(parent, root, id);
		}
		return parent;
	}

}
