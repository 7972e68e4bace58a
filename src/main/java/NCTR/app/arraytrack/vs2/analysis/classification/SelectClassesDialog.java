/*
 * Runs a three-page wizard that lets the user group the rows or columns of a numeric matrix into
 * numbered classes, choose how the model is validated, and set SVM parameters. It then turns that
 * grouping into a libsvm svm_problem and hands it to BuildSVMMODELAUTO on a new thread. The first
 * page moves treeNode items from a list into "Class N" folders of the first tree. The validation
 * page copies those folders into a second tree and lets the user move items into a third tree as
 * training data. The parameter page fills param and the grid-search ranges. Shared fields such as
 * ROW_COL, BAUTO, MODELWITHVALIDATION and VALIDATIONSELECTION hold the user's choices and decide
 * which BuildSVMMODELAUTO constructor runs; after starting it, the dialog notifies the caller's
 * listener and closes.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import NCTR.app.arraytrack.vs2.ImageIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class SelectClassesDialog extends JDialog {

	String sfile; // current experiment name
	String paraFiles = "";
	File resultFile = null; // result file
	static int RECORD = 0;

	// 10 fold cross validation
	int FOLD = 10;
	/**
	 * True when grid search is chosen. radioListener 1 and 2 flip it. It decides whether
	 * checkParamers reads the range fields, whether getParameters reads the manual C and gamma,
	 * and whether doSVM_auto or doSVM_manual runs.
	 */
	boolean BAUTO = true;
	/**
	 * Numbers new folders "Class 1", "Class 2", and so on; prepareUserData later parses this
	 * number back out of the folder label. Folders are only ever removed by resetInterface, which
	 * also sets this back to 0, so it stays equal to top's child count.
	 */
	int totalExperiment = 0;
	/**
	 * Holds the treeNode items not yet put into a folder. setData fills it from vecrows or veccols
	 * depending on ROW_COL, and grouping moves the same node objects from here into folders of the
	 * first tree.
	 */
	JList listDatFiles; // data files (categories will be generated according
						// to it).
	String[] expTitle = null; // the current experiment title.
	String[] queryExp = null; // the experiment used to identify the query
								// sample.
	treeNode top = new treeNode("root");
	/**
	 * Root of the "Original Data" tree on the validation page. setValidationTree fills it with
	 * clones of every folder and member; it keeps the items not moved into training.
	 */
	treeNode top2 = new treeNode("root");
	/**
	 * Root of the "Training data" tree. findParentNode creates its folders on demand as items are
	 * moved in.
	 */
	treeNode top3 = new treeNode("root");
	/**
	 * Model behind the class-grouping tree. reload is called after changes made directly on
	 * treeNodes, because those changes do not notify the model or the JTree.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(top); // defined the tree
															// model
	DefaultTreeModel treeModel2 = new DefaultTreeModel(top2); // defined the
																// tree model
	DefaultTreeModel treeModel3 = new DefaultTreeModel(top3); // defined the
																// tree model
	JTree treeExperiment = new JTree(treeModel);
	JTree treeExperiment2 = new JTree(treeModel2);
	JTree treeExperiment3 = new JTree(treeModel3);
	/**
	 * Caller's listener, supplied by the constructor. It is passed on to BuildSVMMODELAUTO and
	 * receives the completion event.
	 */
	ActionListener listener;
	/**
	 * Labels of the matrix: rows.get(i) names data.get(i), and columns.get(j) names entry j of
	 * every row array.
	 */
	ArrayList<String> rows, columns;
	/**
	 * 0 means rows are samples; 1 means columns are samples. The default of 1 matches the
	 * preselected "By columns" button. It picks the list contents, how prepareData builds feature
	 * vectors, and which node vector is passed to BuildSVMMODELAUTO.
	 */
	int ROW_COL = 1;
	JTextField w_para;
	/**
	 * Matrix stored as a list of row arrays. prepareData and prepareUserData size every vector
	 * from data.get(0).length or from data.size().
	 */
	ArrayList<double[]> data;
	JComboBox algoCombo; // Algorithm
	JComboBox kernelCombo; // kernel type
	/**
	 * Built fresh by getParameters on each Finish.
	 */
	svm_parameter param;
	/**
	 * When true, checkParamers reads the Fold field into FOLD and requires it to be at least 2.
	 */
	boolean BCROSSVALIDATION = true;
	/**
	 * Passed through to BuildSVMMODELAUTO and embedded in the "build;projectid;nodeid" completion
	 * message.
	 */
	int projectid, nodeid;

	/**
	 * Built by prepareData: one entry per grouped sample, with the folder position starting at 1
	 * as its label.
	 */
	svm_problem problem = null; // the svm problem to be trained.
	JPanel manual; // SVM manual parameter panel
	JPanel auto; // SVM parameter selection panel
	JTextField d_para; // degree
	JTextField g_para; // gamma
	JTextField r_para; // coeficient
	JTextField c_para; // cost
	JTextField n_para; // nu
	JTextField p_para; // epilon in loss function of epsilon-SVR
	JTextField m_para; // cache_size
	JTextField e_para;
	JTextField h_para;
	JTextField b_para;
	JTextField v_para;
	/**
	 * Grid-search range for C. checkParamers reads it into double_c as {start, end, step}.
	 */
	JTextField c_start, c_end, c_step;
	/**
	 * Grid-search range for gamma, read into double_gamma the same way.
	 */
	JTextField gamma_start, gamma_end, gamma_step;
	JCheckBox CVCheckBox;
	/**
	 * {start, end, step} for C. In auto mode it goes to BuildSVMMODELAUTO; manual mode passes null
	 * in its place.
	 */
	double[] double_c = new double[3];
	double[] double_gamma = new double[3];
	/**
	 * One treeNode per row label, made once in prepareNodeArray with the row index as its ID. The
	 * same objects travel between the list and the first tree, so an ID indexes straight into rows
	 * and data.
	 */
	Vector<treeNode> vecrows = new Vector<treeNode>();
	/**
	 * One treeNode per column label, with the column index as its ID.
	 */
	Vector<treeNode> veccols = new Vector<treeNode>();
	/**
	 * Names of the samples placed in problem, in the same order as problem.y. prepareData appends
	 * to it.
	 */
	ArrayList<String> SELECTCLASSNAME = new ArrayList<String>(); // SVM model
																	// categories
	ArrayList<Integer> SELECTCLASS = new ArrayList<Integer>();
	/**
	 * Wizard pages. The assign page is built in the constructor; the other two are built on first
	 * visit and then reused, so typed values survive going back and forth.
	 */
	JPanel ASSIGNCLASS = null, VALIDATPANEL = null, PARAMETERPANEL = null;
	Container content;
	/**
	 * 1 is a random split, 2 is repeated cross validation, 3 is a manually chosen training set.
	 * buttonListener ids 31 to 33 set it.
	 */
	int VALIDATIONSELECTION = 1;

	/**
	 * Option sub-panels. setValidationSelection shows only the one that matches
	 * VALIDATIONSELECTION.
	 */
	JPanel validate_1, validate_2, validate_3;
	JTextField VALIDATE_TRAIN, VALIDATE_SEED;
	JTextField VALIDATE_FOLD;
	JTextField VALIDATE_TIMES;
	JTextField FIELD_CROSS_SEED;
	/**
	 * Checked copies of the validation fields. checkinput_validation writes them before the
	 * parameter page is shown, and the doSVM methods read them.
	 */
	int TRAIN_PERCENT = 100;
	int TRAIN_FOLD = 10;
	int TRAIN_TIMES = 100;
	int CROSS_SEED = 0;
	JList VAL_ORIGINAL;
	JList VAL_TRAINING;

	JCheckBox SCALEDATA = null;
	/**
	 * Kept in step with the Scale Data checkbox by checkBoxListener and passed to
	 * BuildSVMMODELAUTO.
	 */
	boolean bSCALEDATA = true;

	/**
	 * radioListener 3 and 4 set it. It decides whether Next on the first page leads to the
	 * validation page or straight to the parameters.
	 */
	int MODELWITHVALIDATION = 1; // 1 -- with validation, 0 -- no validation

	/**
	 * Sends an ACTION_PERFORMED event with this dialog as source and message as the command
	 * string. listener comes from the constructor and is called directly, so a null listener would
	 * throw here.
	 */
	protected void fireCompletionNotification(String message) {
		ActionEvent ae = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, message);
		listener.actionPerformed(ae);
	}

	/**
	 * Sets left X alignment before adding, so components stacked in a BoxLayout line up on their
	 * left edges instead of shifting by their own alignment.
	 */
	void addComponentIntoBox(JComponent comp, JPanel pall) {
		comp.setAlignmentX(Component.LEFT_ALIGNMENT);
		pall.add(comp);
	}

	/**
	 * Builds the last page: the scale checkbox, a radio pair that swaps between the manual C/gamma
	 * row and the grid-search range table, and the Previous/Finish/Cancel buttons. The grid-search
	 * radio starts selected and the manual row hidden, which matches BAUTO's initial true.
	 */
	void createParameterPanel() {
		PARAMETERPANEL = new JPanel(new BorderLayout());
		JPanel ppara = new JPanel();
		ppara.setLayout(new BoxLayout(ppara, BoxLayout.Y_AXIS));
		SCALEDATA = new JCheckBox("Scale Data", true);
		SCALEDATA.addItemListener(new checkBoxListener());
		addComponentIntoBox(SCALEDATA, ppara);
		ButtonGroup group = new ButtonGroup();
		// Radio Listener
		JRadioButton rbutton = new JRadioButton("Manually set parameters");
		rbutton.addActionListener(new radioListener(2));
		group.add(rbutton);
		addComponentIntoBox(rbutton, ppara);
		manual = new JPanel();
		manual.setLayout(new BoxLayout(manual, BoxLayout.X_AXIS));
		manual.setBorder(new EtchedBorder());
		Box mbox = Box.createHorizontalBox();
		mbox.add(Box.createHorizontalStrut(30));
		addComponentIntoBox(mbox, manual);
		addComponentIntoBox(new JLabel("C:"), manual);
		// C
		c_para = new JTextField("1", 4);
		addComponentIntoBox(c_para, manual);
		addComponentIntoBox(new JLabel("Gamma:"), manual);
		// Gamma
		g_para = new JTextField("1", 4);
		addComponentIntoBox(g_para, manual);
		// Hidden at start because the grid-search option is preselected.
		manual.setVisible(false);
		addComponentIntoBox(manual, ppara);
		rbutton = new JRadioButton("Auto-set parameters using grid search",
				true);
		rbutton.addActionListener(new radioListener(1));
		group.add(rbutton);
		addComponentIntoBox(rbutton, ppara);

		// create search parameter panel
		GridBagLayout gridbag = new GridBagLayout();
		auto = new JPanel(gridbag);
		auto.setBorder(new TitledBorder(new EtchedBorder(), "Set range"));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		JLabel ll = new JLabel("Parameter");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		ll = new JLabel("Start");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		ll = new JLabel("End");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		// REMAINDER ends the GridBag row, so the header and each parameter take one row of
		// Parameter, Start, End and Step.
		c.gridwidth = GridBagConstraints.REMAINDER;
		ll = new JLabel("Step");
		gridbag.setConstraints(ll, c);
		auto.add(ll);

		// gridwidth must go back to 1 after each REMAINDER, or every later cell would end its own
		// row.
		c.gridwidth = 1;
		ll = new JLabel("C: ");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		// Defaults: C from -5 to 15 in steps of 2. checkParamers copies these numbers into
		// double_c unchanged.
		c_start = new JTextField("-5", 4);
		c_end = new JTextField("15", 4);
		c_step = new JTextField("2", 4);
		gridbag.setConstraints(c_start, c);
		auto.add(c_start);
		gridbag.setConstraints(c_end, c);
		auto.add(c_end);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(c_step, c);
		auto.add(c_step);

		c.gridwidth = 1;
		ll = new JLabel("Gamma: ");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		// Defaults: gamma from -15 to 3 in steps of 2, copied into double_gamma.
		gamma_start = new JTextField("-15", 4);
		gamma_end = new JTextField("3", 4);
		gamma_step = new JTextField("2", 4);
		gridbag.setConstraints(gamma_start, c);
		auto.add(gamma_start);
		gridbag.setConstraints(gamma_end, c);
		auto.add(gamma_end);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(gamma_step, c);
		auto.add(gamma_step);

		c.gridwidth = 1;
		ll = new JLabel("Fold: ");
		gridbag.setConstraints(ll, c);
		auto.add(ll);
		// Fold count for the cross validation during model building. checkParamers reads it into
		// FOLD when BCROSSVALIDATION is set.
		v_para = new JTextField("10", 4);
		gridbag.setConstraints(v_para, c);
		auto.add(v_para);

		addComponentIntoBox(auto, ppara);

		JPanel bottom = new JPanel();
		JButton previous = new JButton("<< Previous");
		JButton ok = new JButton("Finish");
		JButton cancel = new JButton("Cancel");
		// Ids dispatch in buttonListener.actionPerformed: 5 finishes, 24 goes back a page, 6
		// cancels.
		ok.addActionListener(new buttonListener(5));
		previous.addActionListener(new buttonListener(24));
		cancel.addActionListener(new buttonListener(6));
		bottom.add(previous);
		bottom.add(ok);
		bottom.add(cancel);
		PARAMETERPANEL.add(ppara, BorderLayout.NORTH);
		PARAMETERPANEL.add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * Builds the middle page with three exclusive options and their sub-panels. Visibility comes
	 * from VALIDATIONSELECTION, so the page reflects the current choice when it is built. Option 3
	 * shows treeExperiment2 (original data) beside treeExperiment3 (training data), with buttons
	 * 81 and 82 moving members between them.
	 */
	void createValidationPanel() {
		VALIDATPANEL = new JPanel(new BorderLayout());
		JPanel whole = new JPanel(new BorderLayout());
		whole.setBorder(new TitledBorder(new EtchedBorder(),
				"Validation Selection"));
		JPanel pall = new JPanel();
		pall.setLayout(new BoxLayout(pall, BoxLayout.Y_AXIS));
		ButtonGroup buttonGroup = new ButtonGroup();
		JRadioButton rbut = new JRadioButton("Random Selection",
				VALIDATIONSELECTION == 1);
		buttonGroup.add(rbut);
		rbut.addActionListener(new buttonListener(31));
		addComponentIntoBox(rbut, pall);

		// validation panel 1
		validate_1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		validate_1.add(Box.createHorizontalStrut(30));
		VALIDATE_TRAIN = new JTextField("100", 4);
		validate_1.add(new JLabel("Set percentage of  data for training:"));
		validate_1.add(VALIDATE_TRAIN);
		validate_1.add(Box.createHorizontalStrut(30));
		VALIDATE_SEED = new JTextField("1", 4);
		validate_1.add(new JLabel("Random Seed: "));
		validate_1.add(VALIDATE_SEED);
		// Starts shown, since VALIDATIONSELECTION is 1 unless changed.
		validate_1.setVisible(VALIDATIONSELECTION == 1);
		addComponentIntoBox(validate_1, pall);
		// 2
		validate_2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		validate_2.add(Box.createHorizontalStrut(30));
		rbut = new JRadioButton("Cross Validation", VALIDATIONSELECTION == 2);
		rbut.addActionListener(new buttonListener(32));
		buttonGroup.add(rbut);
		addComponentIntoBox(rbut, pall);
		VALIDATE_FOLD = new JTextField("10", 4);
		VALIDATE_TIMES = new JTextField("100", 4);
		// Defaults: 10 folds, 100 repeats, seed 0. checkinput_validation copies them into
		// TRAIN_FOLD, TRAIN_TIMES and CROSS_SEED.
		FIELD_CROSS_SEED = new JTextField("0", 4);
		validate_2.add(new JLabel("Fold: "));
		validate_2.add(VALIDATE_FOLD);
		validate_2.add(new JLabel("Calculate times: "));
		validate_2.add(VALIDATE_TIMES);
		validate_2.add(new JLabel(" Seed: "));
		validate_2.add(FIELD_CROSS_SEED);
		validate_2.setVisible(VALIDATIONSELECTION == 2);
		addComponentIntoBox(validate_2, pall);
		// 3
		validate_3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		validate_3.add(Box.createHorizontalStrut(30));
		rbut = new JRadioButton("Select training data manually",
				VALIDATIONSELECTION == 3);
		rbut.addActionListener(new buttonListener(33));
		buttonGroup.add(rbut);
		addComponentIntoBox(rbut, pall);
		validate_3.setVisible(VALIDATIONSELECTION == 3);
		JPanel pselect = new JPanel(new BorderLayout());
		pselect.setBorder(new TitledBorder(new EtchedBorder(), "Original Data"));
		JScrollPane selectscroll = new JScrollPane(treeExperiment2);
		selectscroll.setPreferredSize(new Dimension(200, 300));
		pselect.add(selectscroll, BorderLayout.CENTER);
		JPanel ptrain = new JPanel(new BorderLayout());
		ptrain.setBorder(new TitledBorder(new EtchedBorder(), "Training data"));
		JScrollPane trainscroll = new JScrollPane(treeExperiment3);
		trainscroll.setPreferredSize(new Dimension(200, 75));
		ptrain.add(trainscroll, BorderLayout.CENTER);

		JPanel pmiddle = new JPanel();

		ImageIcon forwardicon = ImageIcons.getImageIcon("forward.gif");
		JButton baddselect = new JButton(forwardicon);
		baddselect.setToolTipText("Group it");
		// 81 moves the selected original items into the training tree; 82 moves training items
		// back.
		baddselect.addActionListener(new buttonListener(81));
		JPanel topbutton = new JPanel();
		ImageIcon backwardicon = ImageIcons.getImageIcon("backward.gif");
		JButton bdeselect = new JButton(backwardicon);
		bdeselect.setToolTipText("Remove");
		bdeselect.addActionListener(new buttonListener(82));
		topbutton.add(bdeselect);

		JPanel bottombutton = new JPanel();
		bottombutton.add(baddselect);
		Box box2 = Box.createVerticalBox();
		box2.add(Box.createVerticalStrut(120));
		box2.add(bottombutton);
		box2.add(Box.createVerticalStrut(30));
		box2.add(topbutton);
		box2.add(Box.createVerticalStrut(80));

		JPanel pvalide3 = new JPanel();
		pvalide3.setLayout(new BoxLayout(pvalide3, BoxLayout.X_AXIS));
		addComponentIntoBox(pselect, pvalide3);
		addComponentIntoBox(box2, pvalide3);
		addComponentIntoBox(ptrain, pvalide3);
		validate_3.add(pvalide3);
		addComponentIntoBox(validate_3, pall);

		whole.add(pall, BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		JButton previous = new JButton("<< Previous");
		JButton next = new JButton("Next >>");
		JButton cancel = new JButton("Cancel");
		next.addActionListener(new buttonListener(23));
		previous.addActionListener(new buttonListener(22));
		cancel.addActionListener(new buttonListener(6));
		bottom.add(previous);
		bottom.add(next);
		bottom.add(cancel);
		VALIDATPANEL.add(whole, BorderLayout.NORTH);
		VALIDATPANEL.add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * Builds the first page. The ungrouped list is on the left, and the class-folder tree with the
	 * weight field is on the right. The buttons between them create a folder (3), add to the
	 * selected folder (8) or remove members (4). Below sit the rows/columns switch, the
	 * with-validation choice and Next/Reset/Cancel.
	 */
	void createAssignClassPanel() {
		JPanel pall = new JPanel(new BorderLayout());
		pall.setBorder(new TitledBorder(new EtchedBorder(), "Group data"));

		// Sort Class Panel
		JButton bSort = new JButton("Sort data");
		// Id 7 reorders the list through resortData.
		bSort.addActionListener(new buttonListener(7));
		pall.add(bSort, BorderLayout.NORTH);

		JScrollPane allscroll = new JScrollPane(listDatFiles);
		allscroll.setPreferredSize(new Dimension(200, 400));
		pall.add(allscroll, BorderLayout.CENTER);

		JPanel pradio = new JPanel();
		JRadioButton radio = new JRadioButton("By rows");
		pradio.add(radio);
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(radio);
		radio.addActionListener(new buttonListener(buttonListener.ROWS));
		// Preselected to match ROW_COL's initial 1. Selecting a button in its constructor fires no
		// action, so this state and the field must agree from the start.
		radio = new JRadioButton("By columns", null, true);
		pradio.add(radio);
		buttonGroup.add(radio);
		radio.addActionListener(new buttonListener(buttonListener.COLUMNS));
		pall.add(pradio, BorderLayout.SOUTH);

		JPanel pselect = new JPanel(new BorderLayout());
		pselect.setBorder(new TitledBorder(new EtchedBorder(), "Class groups"));
		JScrollPane selectscroll = new JScrollPane(treeExperiment);
		selectscroll.setPreferredSize(new Dimension(200, 75));
		pselect.add(selectscroll, BorderLayout.CENTER);

		JPanel weightPanel = new JPanel();
		weightPanel.setBorder(new TitledBorder(new EtchedBorder(),
				"Class Weight"));
		// Holds comma-separated integer weights, one per folder. groupExperiment adds an entry
		// each time it makes a folder.
		w_para = new JTextField(10);
		weightPanel.add(w_para);
		JPanel right = new JPanel(new BorderLayout());
		right.add(pselect, BorderLayout.CENTER);
		right.add(weightPanel, BorderLayout.SOUTH);

		JPanel pclass = new JPanel();
		JButton bClass = new JButton("New Class >>");
		bClass.addActionListener(new buttonListener(3));
		pclass.add(bClass);
		ImageIcon forwardicon = ImageIcons.getImageIcon("forward.gif");
		JButton baddselect = new JButton(forwardicon);
		baddselect.setToolTipText("Group it");
		baddselect.addActionListener(new buttonListener(8));
		JPanel topbutton = new JPanel();
		ImageIcon backwardicon = ImageIcons.getImageIcon("backward.gif");
		JButton bdeselect = new JButton(backwardicon);
		bdeselect.setToolTipText("Delete");
		bdeselect.addActionListener(new buttonListener(4));
		topbutton.add(bdeselect);

		JPanel bottombutton = new JPanel();
		bottombutton.add(baddselect);
		Box box1 = Box.createVerticalBox();
		box1.add(pall);

		Box box2 = Box.createVerticalBox();
		box2.add(Box.createVerticalStrut(140));
		box2.add(pclass);
		box2.add(bottombutton);
		box2.add(topbutton);
		box2.add(Box.createVerticalStrut(130));

		Box box3 = Box.createVerticalBox();
		box3.add(right);

		JPanel whole = new JPanel(new GridLayout(1, 3));
		whole.setBorder(new EtchedBorder());
		whole.add(box1);
		whole.add(box2);
		whole.add(box3);

		JPanel middle = new JPanel(new BorderLayout());
		middle.setBorder(new EtchedBorder());
		middle.add(whole, BorderLayout.CENTER);

		ButtonGroup bg = new ButtonGroup();
		JPanel pmv = new JPanel(new FlowLayout());
		// Preselected to match MODELWITHVALIDATION's initial 1.
		JRadioButton rbut = new JRadioButton("Build SVM model with  validation",
				true);
		rbut.addActionListener(new radioListener(3));
		bg.add(rbut);
		pmv.add(rbut);
		rbut = new JRadioButton("Build SVM model only");
		rbut.addActionListener(new radioListener(4));
		bg.add(rbut);
		pmv.add(rbut);
		middle.add(pmv, BorderLayout.SOUTH);

		ASSIGNCLASS = new JPanel(new BorderLayout());
		JPanel bottom = new JPanel();
		JButton next = new JButton("Next >>");
		JButton reset = new JButton("Reset");
		JButton cancel = new JButton("Cancel");
		next.addActionListener(new buttonListener(21));
		cancel.addActionListener(new buttonListener(6));
		reset.addActionListener(new buttonListener(13));
		bottom.add(next);
		bottom.add(reset);
		bottom.add(cancel);
		ASSIGNCLASS.add(middle, BorderLayout.NORTH);
		ASSIGNCLASS.add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * Stores the matrix and its labels, builds the node vectors and trees, fills the list, and
	 * shows the first page centred on screen. setVisible is called here, so the dialog appears as
	 * soon as it is constructed.
	 */
	public SelectClassesDialog(JFrame mframe, ArrayList<String> rows,
			ArrayList<String> columns, ArrayList<double[]> data, int projectid,
			int nodeid, ActionListener liste) {
		super(mframe, "Build SVM Model Dialog");
		this.rows = rows;
		this.columns = columns;
		this.data = data;
		this.projectid = projectid;
		this.nodeid = nodeid;
		listener = liste;

		// Must run before setData below, which copies the nodes from vecrows or veccols.
		prepareNodeArray();
		treeExperiment.setRootVisible(false);
		treeExperiment.setShowsRootHandles(true);
		// Each tree gets a selection model that allows a single node of any depth, but admits
		// several paths only when all are members at depth 2 or more.
		treeExperiment.setSelectionModel(new myTreeSelectionModel());

		treeExperiment2.setRootVisible(false);
		treeExperiment2.setShowsRootHandles(true);
		treeExperiment2.setSelectionModel(new myTreeSelectionModel());

		treeExperiment3.setRootVisible(false);
		treeExperiment3.setShowsRootHandles(true);
		treeExperiment3.setSelectionModel(new myTreeSelectionModel());

		listDatFiles = new JList();
		content = getContentPane();
		content.setLayout(new BorderLayout());

		// Other methods cast this model to DefaultListModel, so it must stay that type.
		listDatFiles.setModel(new DefaultListModel());
		listDatFiles.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setData();

		// create all panel
		createAssignClassPanel();

		setContent(ASSIGNCLASS);
		pack();
		// Centres the dialog: for a 1920x1080 screen and a 600x500 dialog, the location is (960 -
		// 300, 540 - 250) = (660, 290).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension msize = getSize();
		setLocation((int) (screenSize.width / 2 - msize.getWidth() / 2.0),
				(int) (screenSize.height / 2 - msize.getHeight() / 2.0));

		// Static hint that applies to JDialogs created after this call, not to this already built
		// dialog.
		setDefaultLookAndFeelDecorated(true);
		setVisible(true);
	}

	/**
	 * Swaps the single visible page. validate and repaint are needed because the container changes
	 * after it is already on screen.
	 */
	void setContent(JPanel panel) {
		content.removeAll();
		content.add(panel, BorderLayout.CENTER);
		content.validate();
		content.repaint();
	}

	/**
	 * Gives each node its index in rows or columns as ID; prepareData and prepareUserData use that
	 * ID to find the node's data.
	 */
	void prepareNodeArray() {
		int i;
		for (i = 0; i < rows.size(); i++) {
			vecrows.addElement(new treeNode(rows.get(i), i));
		}

		for (i = 0; i < columns.size(); i++) {
			veccols.addElement(new treeNode(columns.get(i), i));
		}
	}

	/**
	 * Returns the first page to its starting state for the current ROW_COL. It refills the list
	 * with every node, drops all folders, empties the validation trees, restarts folder numbering
	 * and clears the weights.
	 */
	private void resetInterface() {
		setData();
		top.removeAllChildren(); // refresh the tree.
		// reload is needed because removeAllChildren changes the node directly without notifying
		// the tree.
		treeModel.reload();
		clearRelatedTrees();
		totalExperiment = 0;
		w_para.setText("");
	}

	/* sort the data */
	void resortData() {
		DefaultListModel m = (DefaultListModel) listDatFiles.getModel();
		Enumeration enu = m.elements();
		Vector<treeNode> vec = new Vector<treeNode>();
		while (enu.hasMoreElements()) {
			vec.addElement((treeNode) enu.nextElement());
		}
		Collections.sort(vec);
		m.removeAllElements();
		for (int i = 0; i < vec.size(); i++) {
			m.addElement(vec.elementAt(i));
		}
	}

	/**
	 * Applies the same reordering as resortData to the VAL_ORIGINAL list model; buttonListener id
	 * 71 reaches it.
	 */
	void sortValidationOriginal() {
		DefaultListModel m = (DefaultListModel) VAL_ORIGINAL.getModel();
		Enumeration enu = m.elements();
		Vector<treeNode> vec = new Vector<treeNode>();
		while (enu.hasMoreElements()) {
			vec.addElement((treeNode) enu.nextElement());
		}
		Collections.sort(vec);
		m.removeAllElements();
		for (int i = 0; i < vec.size(); i++) {
			m.addElement(vec.elementAt(i));
		}
	}

	/**
	 * Replaces the list contents with every row node when ROW_COL is 0, and with every column node
	 * otherwise, whether or not they were grouped before.
	 */
	private void setData() {
		DefaultListModel m = (DefaultListModel) listDatFiles.getModel();
		m.removeAllElements(); // remove all the data.
		int i;
		if (ROW_COL == 0) {
			for (i = 0; i < vecrows.size(); i++) {
				m.addElement(vecrows.elementAt(i));
			}
		} else {
			for (i = 0; i < veccols.size(); i++) {
				m.addElement(veccols.elementAt(i));
			}
		}
	}

	/* delete the selected class node from the tree */
	void deleteClassNode() {
		DefaultListModel model1 = (DefaultListModel) listDatFiles.getModel();
		if (treeExperiment.getSelectionCount() == 0) {
			showErrorMessage("Please select tree node");
			return;
		}
		clearRelatedTrees();
		int treerows[] = treeExperiment.getSelectionRows();
		HashSet mparent = new HashSet(); // parent node
		for (int i = 0; i >= 0 && i < treerows.length; i++)
		{
			TreePath path = treeExperiment.getPathForRow(treerows[i]);
			treeNode node = (treeNode) path.getLastPathComponent();
			if (node.getLevel() >= 2)
			{
				model1.addElement(node);
				treeNode pnode = (treeNode) node.getParent();

				node.removeFromParent();

				mparent.add(pnode);
			}
		}
		// update the tree data.
		treeModel.reload();
		Iterator it = mparent.iterator();
		while (it.hasNext()) {
			treeNode mnode = (treeNode) it.next();
			TreePath mpath = new TreePath(mnode.getPath());
			treeExperiment.expandPath(mpath);
		}
	}

	/**
	 * Empties the second and third trees. Any change to the grouping calls this, so a manual split
	 * is rebuilt from the current folders on the next visit to the validation page.
	 */
	void clearRelatedTrees() {
		top2.removeAllChildren();
		top3.removeAllChildren();
		treeModel2.reload();
		treeModel3.reload();
	}

	/**
	 * One listener class for every button; it dispatches on the id given at construction. ROWS and
	 * COLUMNS name ids 11 and 12.
	 */
	class buttonListener implements ActionListener {
		int id;
		static final int ROWS = 11;
		static final int COLUMNS = 12;

		public buttonListener(int id) {
			this.id = id;
		}

		/*********************
		 * Creation of a Group
		 ****************************/
		private void groupExperiment() {
			if (listDatFiles.isSelectionEmpty())
				return;
			clearRelatedTrees();
			Object[] sel = listDatFiles.getSelectedValues(); // the selected
																// items
			int[] ind = listDatFiles.getSelectedIndices(); // the selected index
			totalExperiment++;
			treeNode tmpNode = new treeNode("Class " + totalExperiment);
			DefaultListModel model1 = (DefaultListModel) listDatFiles.getModel();
			int i;
			for (i = 0; i < ind.length; i++) {
				// add detaches each item from any folder it still belonged to, for example one
				// dropped by resetInterface.
				tmpNode.add((treeNode) sel[i]);
			}
			for (i = 0; i < ind.length; i++) {
				model1.removeElement(sel[i]);
			}
			listDatFiles.updateUI();
			// insertNodeInto fires the insertion event; the reload that follows resets the tree's
			// expansion, so the new folder is expanded explicitly.
			treeModel.insertNodeInto(tmpNode, top, top.getChildCount());
			treeModel.reload(); // add the tmpnode into treemodel
			treeExperiment.expandPath(new TreePath(tmpNode.getPath()));
			// class weight
			String ss = w_para.getText();
			// The first folder starts the field at "1"; later ones append, so "1,3" becomes
			// "1,3,1". This relies on the field still holding one entry per earlier folder.
			if (totalExperiment == 1)
				w_para.setText("1");
			else
				w_para.setText(ss + ",1");
		}

		// group the data into a node
		void insertIntoClass() {
			if (listDatFiles.isSelectionEmpty())
				return;
			if (top.getChildCount() == 0) {
				groupExperiment();
				return; // a new group should be created.
			}
			Object[] sel = listDatFiles.getSelectedValues(); // the selected
																// items
			int rows[] = treeExperiment.getSelectionRows();
			// The selection model lets a folder be selected only on its own, so more than one
			// selected row means members are selected, not a folder.
			if (rows == null || rows.length > 1 || rows.length == 0) {
				showErrorMessage("Please select class folder");
				return;
			}
			TreePath path;
			treeNode node;
			path = treeExperiment.getPathForRow(rows[0]);
			node = (treeNode) path.getLastPathComponent();
			// Level 1 is a folder under the hidden root; deeper nodes are members and cannot take
			// children here.
			if (node.getLevel() > 1) {
				showErrorMessage("Please select class folder");
				return;
			}
			int i;
			for (i = 0; i < sel.length; i++) {
				treeModel.insertNodeInto((treeNode) sel[i], node,
						node.getChildCount());
			}
			treeExperiment.expandPath(path);
			// delete the items from the list box.
			DefaultListModel model1 = (DefaultListModel) listDatFiles.getModel();
			for (i = 0; i < sel.length; i++) {
				model1.removeElement(sel[i]);
			}
		}

		/**
		 * Replaces problem, SELECTCLASSNAME and SELECTCLASS with a random TRAIN_PERCENT subset of
		 * the samples, drawn without replacement using the seed field. Example: problem.l = 25 at
		 * 60 percent gives mnum = (int)(0.6 * 25) = 15 draws. Each draw removes one index from the
		 * shrinking candidate list.
		 */
		void randomSelectTrainData() {
			int i;
			int seed = Integer
					.parseInt(VALIDATE_SEED.getText().trim());
			Random rand = new Random(seed);
			ArrayList<Integer> atrain = new ArrayList<Integer>();
			int mnum = (int) (((double) TRAIN_PERCENT / 100.0) * problem.l);
			ArrayList<Integer> org = new ArrayList<Integer>();
			for (i = 0; i < problem.l; i++)
				org.add(new Integer(i));
			// random generate
			while (atrain.size() < mnum) {
				int mint = rand.nextInt();
				// Java's % keeps the sign of nextInt, so the remainder lies in (-size, size). abs
				// brings it into 0..size-1, and since the remainder is taken first, abs cannot
				// overflow.
				int nn = Math.abs(mint % org.size());
				atrain.add(org.get(nn));
				org.remove(nn);
				org.trimToSize();
			}
			// problem -> prob
			svm_problem prob = new svm_problem();
			prob.l = mnum;
			prob.x = new svm_node[prob.l][];
			prob.y = new double[prob.l];
			// name
			ArrayList<String> aname = new ArrayList<String>();
			ArrayList<Integer> aclass = new ArrayList<Integer>();
			for (i = 0; i < atrain.size(); i++) {
				// The new problem reuses the old x arrays by reference rather than copying them.
				prob.y[i] = problem.y[atrain.get(i).intValue()];
				prob.x[i] = problem.x[atrain.get(i).intValue()];
				aname.add(SELECTCLASSNAME.get(atrain.get(i).intValue()));
				aclass.add(SELECTCLASS.get(atrain.get(i).intValue()));
			}
			problem = prob;
			SELECTCLASSNAME = aname;
			SELECTCLASS = aclass;
		}

		/**
		 * Navigation: 21 leads from the first page to validation, or straight to the parameters
		 * when validation is off. 22 and 24 go back. 23 moves on after checking the validation
		 * fields. 5 builds the model.
		 */
		public void actionPerformed(ActionEvent e) {
			switch (id) {
			// *************New Class
			case 3:
				groupExperiment();
				break;
			case 4:
				deleteClassNode();
				break;
			case 5:
				// Finish needs at least one folder.
				if (top.getChildCount() == 0) {
					showErrorMessage("Please select classes");
					return;
				}
				// The order matters. checkParamers fills FOLD and the grid arrays. getParameters
				// then reads BAUTO and the weights. fillUpNaN and prepareData work on the data
				// before a doSVM method starts the build.
				if (!checkParamers())
					return;
				getParameters();
				// Runs on the shared data list in place before prepareData reads it into svm
				// nodes.
				FileOperation.fillUpNaN(data, ROW_COL);

				prepareData(); // prepare the svm data.
				if (BAUTO)
					doSVM_auto();
				else {
					doSVM_manual();
				}
				break;
			case 6: // cancel
				dispose();
				break;
			case 7: // sort
				resortData();
				break;
			case 8:
				insertIntoClass();
				break;

			case 11: // changed to rows
				// resetInterface refills the list from the node vector for the new orientation and
				// drops the existing folders, since row and column nodes cannot share one
				// grouping.
				ROW_COL = 0;
				resetInterface();
				break;
			case 12:
				ROW_COL = 1;
				resetInterface();
				break;
			case 13:
				resetInterface();
				break;
			// ***************NEXT for class
			case 21:
				// The weight field must hold one entry per folder before leaving the first page.
				if (!checkInput_assignclass())
					return;
				if (MODELWITHVALIDATION == 0) {
					if (PARAMETERPANEL == null) {
						createParameterPanel();
					}
					setContent(PARAMETERPANEL);
					return;
				} else {
					// Rebuilds the original-data tree from the current folders each time Next is
					// pressed here.
					setValidationTree(); // set tree for validation
				}
				if (VALIDATPANEL == null)
					createValidationPanel();
				setContent(VALIDATPANEL);
				break;
			case 22:
				if (ASSIGNCLASS == null)
					createAssignClassPanel();
				setContent(ASSIGNCLASS);
				break;
			case 23:
				if (!checkinput_validation()) {
					return;
				}
				if (PARAMETERPANEL == null) {
					createParameterPanel();
				}
				setContent(PARAMETERPANEL);
				break;
			case 24:
				// Going back from the parameter page also checks its fields, so invalid text keeps
				// the user on this page.
				if (!checkParamers())
					return;
				if (MODELWITHVALIDATION == 0) // no validation
				{
					setContent(ASSIGNCLASS); // go back to 1st
				} else {
					if (VALIDATPANEL == null)
						createValidationPanel();
					setContent(VALIDATPANEL);
				}
				break;
			case 31:
				VALIDATIONSELECTION = 1;
				setValidationSelection();
				break;
			case 32:
				VALIDATIONSELECTION = 2;
				setValidationSelection();
				break;
			case 33:
				VALIDATIONSELECTION = 3;
				setValidationSelection();
				break;
			case 71:
				sortValidationOriginal();
				break;
			case 81:
				selectTrainingData(treeExperiment2, treeExperiment3);
				break;
			case 82:
				selectTrainingData(treeExperiment3, treeExperiment2);
				break;
			}
		}
	}

	// find the parentnode,if not, we create it.
	treeNode findParentNode(treeNode pnode, JTree treeto) {
		DefaultTreeModel model = (DefaultTreeModel) treeto.getModel();
		treeNode root = (treeNode) model.getRoot();
		int count = root.getChildCount();
		Object ojfrom = pnode.getUserObject();
		treeNode mnode = null;
		Object ojto = null;
		boolean bexist = false;
		for (int i = 0; i < count; i++) {
			mnode = (treeNode) root.getChildAt(i);
			ojto = mnode.getUserObject();
			if (ojto.equals(ojfrom)) {
				bexist = true;
				break;
			}
		}
		if (!bexist) // create
		{
			mnode = (treeNode) pnode.clone();
			model.insertNodeInto(mnode, root, root.getChildCount());
		}
		return mnode;
	}

	// select training data or remove it.
	void selectTrainingData(JTree treefrom, JTree treeto) {
		if (treefrom.getSelectionCount() == 0) {
			showErrorMessage("Please select tree node.");
			return;
		}
		DefaultTreeModel modelfrom = (DefaultTreeModel) treefrom.getModel();
		DefaultTreeModel modelto = (DefaultTreeModel) treeto.getModel();
		int treerows[] = treefrom.getSelectionRows();
		HashSet fromset = new HashSet();
		HashSet toset = new HashSet();
		for (int i = 0; i < treerows.length; i++) {
			TreePath path = treefrom.getPathForRow(treerows[i]);
			treeNode node = (treeNode) path.getLastPathComponent();
			// Folders (level 1) in the selection are skipped; only members move.
			if (node.getLevel() >= 2) // datafiles
			{
				treeNode pnode = (treeNode) node.getParent(); // parent node
				fromset.add(pnode);
				treeNode ppnode = findParentNode(pnode, treeto);
				toset.add(ppnode);
				// Detached without notifying modelfrom; the reload after the loop brings the
				// source tree up to date.
				node.removeFromParent();

				// A clone of the node is inserted into treeto, not the node itself.
				modelto.insertNodeInto((treeNode) node.clone(), ppnode,
						ppnode.getChildCount());
				modelto.reload();
			}
		}
		// update the tree data.
		modelto.reload();
		modelfrom.reload();
		// expand treenode
		Iterator it = fromset.iterator();
		while (it.hasNext()) {
			treeNode mnode = (treeNode) it.next();
			TreePath mpath = new TreePath(mnode.getPath());
			treefrom.expandPath(mpath);
		}
		it = toset.iterator();
		while (it.hasNext()) {
			treeNode mnode = (treeNode) it.next();
			TreePath mpath = new TreePath(mnode.getPath());
			treeto.expandPath(mpath);
		}
	}

	// Set Validation Tree
	void setValidationTree() {
		int count = top.getChildCount();
		int mcount = 0;
		treeNode tnode;
		treeNode mnode;
		treeNode node;
		top2.removeAllChildren(); // root
		for (int i = 0; i < count; i++) {
			node = (treeNode) top.getChildAt(i);
			treeNode cnode = (treeNode) node.clone(); // node
			treeModel2.insertNodeInto(cnode, top2, top2.getChildCount());
			mcount = node.getChildCount();
			for (int j = 0; j < mcount; j++) {
				mnode = (treeNode) node.getChildAt(j);
				tnode = (treeNode) mnode.clone();
				treeModel2.insertNodeInto(tnode, cnode, cnode.getChildCount());
			}
		}
		treeModel2.reload();
		// expand the tree
		for (int i = 0; i < count; i++) {
			node = (treeNode) top2.getChildAt(i);
			TreePath mpath = new TreePath(node.getPath());
			treeExperiment2.expandPath(mpath);
		}
	}

	/**
	 * Shows only the sub-panel for the chosen option.
	 */
	void setValidationSelection() {
		validate_1.setVisible(VALIDATIONSELECTION == 1);
		validate_2.setVisible(VALIDATIONSELECTION == 2);
		validate_3.setVisible(VALIDATIONSELECTION == 3);
	}

	// Check Weight Number
	private boolean checkWeight() {
		String sweight = w_para.getText().trim();
		if (sweight.equals("")) {
			JOptionPane.showMessageDialog((JFrame) this.getParent(),
					"No class weight number, input like 1,2",
					"No class weight number", JOptionPane.ERROR_MESSAGE);
			w_para.selectAll();
			w_para.grabFocus();
			return false;
		}
		StringTokenizer st = new StringTokenizer(sweight, ",");
		if (st.countTokens() != top.getChildCount()) {
			JOptionPane.showMessageDialog((JFrame) this.getParent(),
					"Wrong class weight number", "Wrong class weight number",
					JOptionPane.ERROR_MESSAGE);
			w_para.selectAll();
			w_para.grabFocus();
			return false;
		}
		// check Integer
		while (st.hasMoreTokens()) {
			try {
				Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog((JFrame) this.getParent(),
						"Wrong class weight number",
						"Wrong class weight number", JOptionPane.ERROR_MESSAGE);
				w_para.selectAll();
				w_para.grabFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills param with C-SVC, the RBF kernel and fixed defaults. In manual mode it sets C = 2^c
	 * and gamma = 2^g, so fields 1 and -3 give C = 2 and gamma = 0.125. The i-th comma token
	 * becomes the weight of label i+1, matching the labels prepareData gives to folders.
	 */
	void getParameters() {
		param = new svm_parameter();
		// default values
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.RBF;
		param.degree = 3;
		param.gamma = 0;
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = 1;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		if (!BAUTO) {
			// Manually set parameters
			double dd = Double.parseDouble(c_para.getText().trim());
			param.C = (double) Math.pow(2, dd); // C
			dd = Double.parseDouble(g_para.getText().trim());
			param.gamma = (double) Math.pow(2, dd); // Gamma
		}

		int count = top.getChildCount();
		// Sized by folder count. checkInput_assignclass has already matched the token count to it,
		// which keeps the loop below inside these arrays.
		param.weight_label = new int[count];
		param.weight = new double[count];
		String s = w_para.getText().trim();
		StringTokenizer st = new StringTokenizer(s, ",");
		count = 0;
		while (st.hasMoreTokens()) {
			param.weight_label[count] = count + 1;
			param.weight[count] = Integer.parseInt(st.nextToken());
			count++;
		}
	}

	// Do SVM ,Manually set parameters
	private void doSVM_manual() {
		
		if (MODELWITHVALIDATION == 0) { // no validation
			// construct SVM and train
			new Thread() {
				public void run() {
					// In rows mode it passes veccols, and in columns mode vecrows: the nodes of
					// the axis that holds the features.
					new BuildSVMMODELAUTO(problem, param, BCROSSVALIDATION,
							FOLD, listener, projectid, nodeid, null, null,
							SELECTCLASSNAME, SELECTCLASS, ROW_COL == 0 ? veccols : vecrows,
							bSCALEDATA);
				}
			}.start();
		} else {
			if (VALIDATIONSELECTION == 1) { // random selection
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, null,
								null, SELECTCLASSNAME, SELECTCLASS,
								TRAIN_PERCENT,
								Integer
										.parseInt(VALIDATE_SEED.getText().trim()),
								ROW_COL == 0 ? veccols : vecrows, bSCALEDATA);
					}
				}.start();
			} else if (VALIDATIONSELECTION == 2) { // cross validation
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, null,
								null, SELECTCLASSNAME, SELECTCLASS,
								TRAIN_FOLD, TRAIN_TIMES,
								CROSS_SEED, ROW_COL == 0 ? veccols : vecrows,
								bSCALEDATA);
					}
				}.start();
			} else if (VALIDATIONSELECTION == 3) { // manually selected training data
				// The manual split is built on the event thread before the worker starts, so the
				// worker receives finished problems.
				final svm_problem trainprob = new svm_problem();
				final svm_problem predprob = new svm_problem();
				ArrayList<String> trainSelect = new ArrayList<String>();
				ArrayList<String> predSelect = new ArrayList<String>();
				prepareUserData(trainprob, predprob, trainSelect, predSelect);
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, null,
								null, SELECTCLASSNAME, SELECTCLASS,
								trainprob, predprob, trainSelect, predSelect,
								ROW_COL == 0 ? veccols : vecrows, bSCALEDATA);
					}
				}.start();
			}

		}
		// Reached right after start(), so the "build;projectid;nodeid" message goes out while the
		// build may still be running.
		fireCompletionNotification("build;" + projectid + ";" + nodeid);
		this.dispose();
	}

	// do svm training for automatic parameters
	private void doSVM_auto() {
		
		if (MODELWITHVALIDATION == 0) {
			new Thread() {
				public void run() {
					new BuildSVMMODELAUTO(problem, param, BCROSSVALIDATION,
							FOLD, listener, projectid, nodeid, double_c,
							double_gamma, SELECTCLASSNAME, SELECTCLASS,
							ROW_COL == 0 ? veccols : vecrows, bSCALEDATA);
				}
			}.start();
		} else // model with validation
		{
			if (VALIDATIONSELECTION == 1) {
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, double_c,
								double_gamma, SELECTCLASSNAME, SELECTCLASS,
								TRAIN_PERCENT,
								Integer
										.parseInt(VALIDATE_SEED.getText().trim()),
								ROW_COL == 0 ? veccols : vecrows, bSCALEDATA);
					}
				}.start();
			} else if (VALIDATIONSELECTION == 2) // cross validation
			{
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, double_c,
								double_gamma, SELECTCLASSNAME, SELECTCLASS,
								TRAIN_FOLD, TRAIN_TIMES,
								CROSS_SEED, ROW_COL == 0 ? veccols : vecrows,
								bSCALEDATA);
					}
				}.start();
			} else if (VALIDATIONSELECTION == 3) // manually selected training data
			{
				// As in manual mode, the training and prediction problems are filled before the
				// worker thread starts.
				final svm_problem trainprob = new svm_problem();
				final svm_problem predprob = new svm_problem();
				ArrayList<String> trainSelect = new ArrayList<String>();
				ArrayList<String> predSelect = new ArrayList<String>();
				prepareUserData(trainprob, predprob, trainSelect, predSelect);
				new Thread() {
					public void run() {
						new BuildSVMMODELAUTO(problem, param,
								BCROSSVALIDATION, FOLD, listener, projectid,
								nodeid, double_c,
								double_gamma, SELECTCLASSNAME, SELECTCLASS,
								trainprob, predprob, trainSelect, predSelect,
								ROW_COL == 0 ? veccols : vecrows, bSCALEDATA);
					}
				}.start();
			}

		}
		fireCompletionNotification("build;" + projectid + ";" + nodeid);
		this.dispose();
	}

	// prpare data at real program time(training, prediction)
	private void prepareUserData(svm_problem trainprob,
			svm_problem predprob, ArrayList<String> trainSelect,
			ArrayList<String> predSelect) {
		// training
		ArrayList<double[]> newdata = new ArrayList<double[]>();
		// predict
		ArrayList<double[]> predata = new ArrayList<double[]>();
		int i, j;
		if (ROW_COL == 0) // rows = samples
		{
			int count = top3.getChildCount();
			int classIndex;
			int nclass;
			for (classIndex = 0; classIndex < count; classIndex++) {
				treeNode node = (treeNode) top3.getChildAt(classIndex); // each
																		// class
				String ms = (String) node.getUserObject();
				StringTokenizer st = new StringTokenizer(ms);
				// Skips the word before the number; the label must have the "Class N" form that
				// groupExperiment gives folders.
				st.nextToken(); // Class
				nclass = Integer.parseInt(st.nextToken());
				// get all training data
				int nc = node.getChildCount();
				for (j = 0; j < nc; j++) {
					treeNode mnode = (treeNode) node.getChildAt(j);
					// Slot 0 holds the label and slots 1 onward the features, so the length is the
					// row length plus one.
					double[] newtmp = new double[((double[]) data.get(0)).length + 1];
					newtmp[0] = nclass;
					trainSelect.add(rows.get(mnode.getID()));
					double[] dtmp = data.get(mnode.getID());
					for (int k = 0; k < dtmp.length; k++) {
						newtmp[k + 1] = dtmp[k];
					}
					newdata.add(newtmp);
				}
			}
			// predata
			count = top2.getChildCount();
			for (classIndex = 0; classIndex < count; classIndex++) {
				treeNode node = (treeNode) top2.getChildAt(classIndex); // each
																		// class
				int nc = node.getChildCount();
				String ms = (String) node.getUserObject();
				StringTokenizer st = new StringTokenizer(ms);
				st.nextToken(); // Class
				nclass = Integer.parseInt(st.nextToken());
				for (j = 0; j < nc; j++) {
					treeNode mnode = (treeNode) node.getChildAt(j);
					double[] newtmp = new double[((double[]) data.get(0)).length + 1];
					newtmp[0] = nclass;

					trainSelect.add(rows.get(mnode.getID()));
					double[] dtmp = data.get(mnode.getID());
					for (int k = 0; k < dtmp.length; k++) {
						newtmp[k + 1] = dtmp[k];
					}
					predata.add(newtmp);
					predSelect.add(rows.get(mnode.getID()));
				}
			}
		} else {
			int count = top3.getChildCount();
			for (i = 0; i < count; i++) {
				treeNode node = (treeNode) top3.getChildAt(i); // each class
				int nc = node.getChildCount();
				String ms = (String) node.getUserObject();
				StringTokenizer st = new StringTokenizer(ms);
				st.nextToken(); // Class
				int nclass = Integer.parseInt(st.nextToken());
				for (j = 0; j < nc; j++) {
					treeNode mnode = (treeNode) node.getChildAt(j);
					// Column mode takes one value from each row. With 3 rows and node ID 4, newtmp
					// is {label, data[0][4], data[1][4], data[2][4]}.
					double[] newtmp = new double[data.size() + 1];
					newtmp[0] = nclass;

					trainSelect.add(columns.get(mnode.getID()));
					for (int k = 0; k < data.size(); k++) {
						double[] tmp = data.get(k);
						newtmp[k + 1] = tmp[mnode.getID()];
					}

					newdata.add(newtmp);
				}
			}

			count = top2.getChildCount();
			for (i = 0; i < count; i++) {
				treeNode node = (treeNode) top2.getChildAt(i); // each class
				int nc = node.getChildCount();
				String ms = (String) node.getUserObject();
				StringTokenizer st = new StringTokenizer(ms);
				st.nextToken(); // Class
				int nclass = Integer.parseInt(st.nextToken());
				for (j = 0; j < nc; j++) {
					treeNode mnode = (treeNode) node.getChildAt(j);
					double[] newtmp = new double[data.size() + 1];
					newtmp[0] = nclass;

					predSelect.add(columns.get(mnode.getID()));
					for (int k = 0; k < data.size(); k++) {
						double[] tmp = data.get(k);
						newtmp[k + 1] = tmp[mnode.getID()];
					}
					predata.add(newtmp);
				}
			}
		}

		// Converts each dense vector to libsvm's sparse form: feature j goes to index j, starting
		// at 1, and every value is stored, zeros included. The label moves from slot 0 into y.
		trainprob.l = newdata.size();
		trainprob.x = new svm_node[trainprob.l][];
		trainprob.y = new double[trainprob.l];
		for (i = 0; i < trainprob.l; i++) {
			double[] mdata = (double[]) newdata.get(i);
			svm_node[] x = new svm_node[mdata.length - 1];
			trainprob.y[i] = mdata[0];
			for (j = 1; j < mdata.length; j++) {
				x[j - 1] = new svm_node();
				x[j - 1].index = j;
				x[j - 1].value = mdata[j];
			}
			trainprob.x[i] = x;
		}

		predprob.l = predata.size();
		predprob.x = new svm_node[predprob.l][];
		predprob.y = new double[predprob.l];
		for (i = 0; i < predprob.l; i++) {
			double[] mdata = (double[]) predata.get(i);
			svm_node[] x = new svm_node[mdata.length - 1];
			predprob.y[i] = mdata[0];
			for (j = 1; j < mdata.length; j++) {
				x[j - 1] = new svm_node();
				x[j - 1].index = j;
				x[j - 1].value = mdata[j];
			}
			predprob.x[i] = x;
		}
	}

	// prepare the svm data
	private void prepareData() {
		int i, j, count;
		count = top.getChildCount();
		treeNode mnode;
		treeNode node;
		int mcount = 0;
		HashMap classSet = new HashMap();
		for (i = 0; i < count; i++) {
			node = (treeNode) top.getChildAt(i);
			mcount = node.getChildCount();
			for (j = 0; j < mcount; j++) {
				mnode = (treeNode) node.getChildAt(j);
				int mid = mnode.getID(); // the vector of the members.
				// Keyed by node ID, which is the row or column index of the sample.
				classSet.put(new Integer(mid), new Integer(i + 1));
				mnode.setClassID(i + 1);
			}
		}
		System.out.println("class =" + classSet.size());
		treeModel.reload(); // refresh the tree.
		// prepare the svm data.
		ArrayList<double[]> newdata = new ArrayList<double[]>();
		if (ROW_COL == 0) // samples are rows
		{
			for (i = 0; i < data.size(); i++) {
				double[] tmp = (double[]) data.get(i);
				double[] newtmp = new double[tmp.length + 1]; // insert the
																// class number
																// as the first
																// feature
				int nclass;
				// Samples that were never put into a folder have no entry and are skipped.
				Integer tmpint = (Integer) (classSet.get(new Integer(i)));
				if (tmpint == null)
					continue;
				else
					nclass = tmpint.intValue();
				newtmp[0] = nclass;
				// Appended rather than replaced, in the same order as the samples added to
				// newdata.
				SELECTCLASSNAME.add(rows.get(i));
				SELECTCLASS.add(tmpint);
				for (j = 0; j < tmp.length; j++) {
					newtmp[j + 1] = tmp[j];
				}
				newdata.add(newtmp);
			}
		} else {
			System.out.println("model = column data");
			// The column count comes from the first row, so this needs at least one row.
			double[] tmp = data.get(0); // get the size of each array
			int size = tmp.length;
			int nclass;
			for (i = 0; i < size; i++) {
				double[] dtmp = new double[data.size() + 1];
				Integer tmpint = (Integer) (classSet.get(new Integer(i)));
				if (tmpint == null)
					continue;
				else {
					nclass = tmpint.intValue();
					SELECTCLASSNAME.add(columns.get(i));
					SELECTCLASS.add(tmpint);
					
				}
				dtmp[0] = nclass;
				for (j = 0; j < data.size(); j++) {
					tmp = data.get(j);
					dtmp[j + 1] = tmp[i];
				}

				newdata.add(dtmp);
			}
		}
		problem = new svm_problem();
		problem.l = newdata.size();
		problem.x = new svm_node[problem.l][];
		problem.y = new double[problem.l];
		for (i = 0; i < problem.l; i++) {
			double[] mdata = (double[]) newdata.get(i);
			svm_node[] x = new svm_node[mdata.length - 1];
			// Slot 0 is the label; the feature loop then shifts the rest down by one, keeping the
			// indexes starting at 1.
			problem.y[i] = mdata[0]; // the first is the class label.
			for (j = 1; j < mdata.length; j++) {
				x[j - 1] = new svm_node();
				x[j - 1].index = j;
				x[j - 1].value = mdata[j];
			}
			problem.x[i] = x;
		}
	}

	// SINGLE FIELD
	// doubleOrInt --0 double --1 integer
	boolean checkSingleField(JTextField field, int doubleOrInt) {
		String in;
		try {
			in = field.getText().trim();
			if (in.equals("")) {
				showErrorMessage(
						(doubleOrInt == 0) ? "Not valid value" : "Input an integer");
				field.selectAll();
				field.grabFocus();
				return false;
			} else {
				if (doubleOrInt == 0)
					Double.parseDouble(in);
				else
					Integer.parseInt(in);
				return true;
			}
		} catch (NumberFormatException nfe) {
			showErrorMessage("parameter input error ="
					+ nfe.getMessage());
			field.selectAll();
			field.grabFocus();
			return false;
		}
	}

	/**
	 * Checks only the option in use and copies its values into TRAIN_PERCENT, TRAIN_FOLD,
	 * TRAIN_TIMES and CROSS_SEED. Option 3 needs at least one training folder, every training
	 * folder to have a member, and as many folders in the second tree as in the third.
	 */
	boolean checkinput_validation() {
		switch (VALIDATIONSELECTION) {
		case 1:
			if (!checkSingleField(VALIDATE_TRAIN, 1))
				return false;
			TRAIN_PERCENT = Integer
					.parseInt(VALIDATE_TRAIN.getText().trim());
			// Both 0 and 100 pass; with 100, every sample is used for training.
			if (TRAIN_PERCENT > 100 || TRAIN_PERCENT < 0) {
				showErrorMessage("Percentage is between 0 -100.");
				return false;
			}
			if (!checkSingleField(VALIDATE_SEED, 1))
				return false;
			break;
		case 2:
			if (!checkSingleField(VALIDATE_FOLD, 1))
				return false;
			TRAIN_FOLD = Integer
					.parseInt(VALIDATE_FOLD.getText().trim());
			// The fold count must be at least 3; 2 is refused.
			if (TRAIN_FOLD <= 2) {
				showErrorMessage("Fold should be greater than 2.");
				return false;
			}
			if (!checkSingleField(VALIDATE_TIMES, 1))
				return false;
			TRAIN_TIMES = Integer
					.parseInt(VALIDATE_TIMES.getText().trim());
			if (!checkSingleField(FIELD_CROSS_SEED, 1))
				return false;
			CROSS_SEED = Integer.parseInt(FIELD_CROSS_SEED.getText()
					.trim());
			break;
		case 3:
			int count = top3.getChildCount();
			if (count == 0) // no training data set
			{
				showErrorMessage("Please select training data");
				return false;
			} else {
				int i, nch;
				treeNode mnode;
				int tdata = 0;
				for (i = 0; i < count; i++) {
					mnode = (treeNode) top3.getChildAt(i);
					nch = mnode.getChildCount();
					if (nch == 0) {
						showErrorMessage("Please select training data for "
								+ mnode.getUserObject());
						return false;
					} else {
						tdata += nch;
					}
				}
				if (tdata == 0) {
					showErrorMessage("Please select training data");
					return false;
				}
				int nold = top2.getChildCount();
				// Folders in the second tree remain even when emptied, so this compares folder
				// counts, not members. With two classes, moving all of Class 2 into training
				// leaves an empty Class 2 folder, and the counts stay 2 and 2.
				if (nold != count) {
					showErrorMessage("Please same class count in training data");
					return false;
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Checks only that the weight field is not empty and has one comma token per folder;
	 * getParameters parses the tokens later. With no folders, the field is empty after a reset and
	 * the first check stops here.
	 */
	boolean checkInput_assignclass() {

		JTextField field = null;
		field = w_para;
		String sweight = w_para.getText().trim();
		if (sweight.equals("")) {
			showErrorMessage("No class weight number, input like 1,2");
			w_para.selectAll();
			w_para.grabFocus();
			return false;
		}
		StringTokenizer st = new StringTokenizer(sweight, ",");
		if (st.countTokens() != top.getChildCount()) {
			showErrorMessage("Wrong class weight number");
			w_para.selectAll();
			w_para.grabFocus();
			return false;
		}
		return true;
	}

	/*
	 * Parameters check
	 */
	boolean checkParamers() {

		JTextField field = null;
		try {
			String s = null;
			if (BCROSSVALIDATION) {
				field = v_para;
				s = v_para.getText().trim();
				FOLD = Integer.parseInt(s);
				// A fold of 2 passes here, unlike the validation page's fold check, which needs at
				// least 3.
				if (FOLD < 2) {
					showErrorMessage("Please Input Fold  greater than 2");
					v_para.selectAll();
					v_para.grabFocus();
					return false;
				}
			}

			if (!BAUTO) // Manually set parameters
			{
				field = c_para;
				s = field.getText().trim();
				Double.parseDouble(s);
				field = g_para;
				s = field.getText().trim();
				Double.parseDouble(s);
				return true;
			}

			field = c_start;
			s = field.getText().trim();
			double_c[0] = Double.parseDouble(s);

			field = c_end;
			s = field.getText().trim();
			double_c[1] = Double.parseDouble(s);

			field = c_step;
			s = field.getText().trim();
			double_c[2] = Double.parseDouble(s);
			// A zero step passes; only a negative one is refused. This message focuses the End
			// field.
			if (double_c[2] < 0) {
				showErrorMessage("Step should be positive");
				c_end.selectAll();
				c_end.grabFocus();
				return false;
			}

			field = gamma_start;
			s = field.getText().trim();
			double_gamma[0] = Double.parseDouble(s);

			field = gamma_end;
			s = field.getText().trim();
			double_gamma[1] = Double.parseDouble(s);

			field = gamma_step;
			s = field.getText().trim();
			double_gamma[2] = Double.parseDouble(s);

			if (double_gamma[2] < 0) {
				showErrorMessage("Step should be positive");
				gamma_end.selectAll();
				gamma_end.grabFocus();
				return false;
			}

			// Equal start and end pass, for example C from 3 to 3.
			if (double_c[1] < double_c[0]) {
				showErrorMessage("End should be greater than Start");
				c_start.selectAll();
				c_start.grabFocus();
				return false;
			}

			if (double_gamma[1] < double_gamma[0]) {
				showErrorMessage("End should be greater than Start");
				gamma_start.selectAll();
				gamma_start.grabFocus();
				return false;
			}

		} catch (NumberFormatException nfe) {
			showErrorMessage("parameter input error ="
					+ nfe.getMessage());
			field.selectAll();
			field.grabFocus();
			return false;
		}
		return true;
	}

	/**
	 * With a null parent, JOptionPane uses a default frame, so errors are not tied to this
	 * dialog's window.
	 */
	void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(null, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Keeps bSCALEDATA equal to the checkbox state at every toggle.
	 */
	class checkBoxListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				bSCALEDATA = true;
			} else {
				bSCALEDATA = false;
			}
		}
	}

	/**
	 * Ids 1 and 2 switch between grid search and manual parameters and swap the visible panel. Ids
	 * 3 and 4 choose whether the model is built with validation.
	 */
	class radioListener implements ActionListener {
		int id;

		public radioListener(int t) {
			id = t;
		}

		public void actionPerformed(ActionEvent e) {
			switch (id) {
			case 1:
				BAUTO = true;
				auto.setVisible(true);
				manual.setVisible(false);
				break;
			case 2:
				BAUTO = false; // automatic false
				auto.setVisible(false);
				manual.setVisible(true);
				break;
			case 3:
				MODELWITHVALIDATION = 1;
				break;
			case 4:
				MODELWITHVALIDATION = 0;
				break;
			}
		}
	}

	/**
	 * Multi-selection model for the three trees. A single node of any depth may be selected alone,
	 * but several paths are accepted only when every one is a member at depth 2 or more. Folders
	 * therefore cannot be mixed into a multi-selection.
	 */
	class myTreeSelectionModel extends DefaultTreeSelectionModel {
		public myTreeSelectionModel() {
			super();
			setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
		}

		// We allow to add into selection only terminal nodes (leaves)
		protected boolean canPathsBeAdded(TreePath[] paths) {
			if (paths == null || !super.canPathsBeAdded(paths))
				return false;
			for (int ix = 0; ix < paths.length; ix++) {
				if (paths[ix] == null)
					return false;

			}
			// One path added to an empty selection is accepted whatever its depth; this is how a
			// folder can be selected.
			if (paths.length == 1 && getSelectionCount() == 0) {
				return true;
			}
			for (int i = 0; i < paths.length; i++) {
				TreePath path = paths[i];
				treeNode node = (treeNode) path.getLastPathComponent();
				if (paths[i] == null || node.getLevel() < 2)
					return false;
			}
			return true;
		}

		/**
		 * Routes every addition through canPathsBeAdded; a refused addition is dropped without any
		 * message.
		 */
		public void addSelectionPaths(TreePath[] paths) {
			if (paths == null || !canPathsBeAdded(paths))
				return;

			super.addSelectionPaths(paths);
		}

		/**
		 * Replacing the selection with several paths is ignored entirely if any is null or a
		 * folder. A single path, or none, passes straight through.
		 */
		public void setSelectionPaths(TreePath[] paths) {
			if (paths != null && paths.length > 1) {
				for (int ix = 0; ix < paths.length; ix++) {
					if ((paths[ix] == null)
							|| (((treeNode) (paths[ix])
									.getLastPathComponent()).getLevel() < 2))
						return;
				}
			}

			super.setSelectionPaths(paths);
		}
	}

}
