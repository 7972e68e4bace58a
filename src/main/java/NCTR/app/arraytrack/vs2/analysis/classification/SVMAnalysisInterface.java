/*
 * Runs a Swing window for building libsvm classifiers and running predictions, with every data
 * set, model and result kept as a node in one shared project tree. Data enters through
 * setModelDataFromArrayTrack or the File menu, which add a project node and a data node and then
 * open SelectClassesDialog with a BuildSVMListener. That dialog reports back through "&"- or
 * ";"-separated action commands, which first add a model node and later fill it in and attach
 * result nodes once the build ends. Prediction work follows the same pattern through
 * PredictionDialog and predictionListener. Double-clicking a node shows its file as text or as a
 * sortable table in the pane to the right of the tree. The frame, tree model and counters are
 * static, so all instances share them, and the frame must exist before tree updates are shown.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.tablelib.ExcelAdapter;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Keeps the SVM window, its project tree and the handlers for menus, popups and dialog messages;
 * per-instance fields hold the parameter inputs, the loaded model and the last directory chosen.
 */
public class SVMAnalysisInterface{

	/**
	 * Starting window size only; buildFrame resizes the window to the full screen right after
	 * setting it.
	 */
	static int XLEN = 950;
	static int YLEN = 700;
	static int FOLD = 10;

	/**
	 * One window for all instances; it stays null until buildFrame runs, and the no-argument
	 * constructor and isSVMFrameNull test that null to decide whether to build the window.
	 */
	static JFrame frame = null;
	SVMUtils svmUtil = new SVMUtils();
	/**
	 * Filled by getParameters each time it runs; it is static, so the most recent call wins for
	 * every instance.
	 */
	static svm_parameter param = null;
	svm_problem problem = null;
	String predictionDATA = null;
	svm_model SVMmodel = null;
	/**
	 * Set to true or false by a checkBoxListener created with id 1.
	 */
	boolean BCROSSVALIDATION = false;
	/**
	 * Counter that getCrossValidationNodeCount raises before returning it.
	 */
	static int CROSS_VALIDATE = 0;

	JCheckBox CVCheckBox;
	/**
	 * Either 0 or 1, set by a checkBoxListener with id 2; menu action 2 then requires a model that
	 * supports probability estimates.
	 */
	int prediction_probility = 0;
	JComboBox algoCombo;
	JComboBox kernelCombo;
	JTextField  d_para;
	JTextField  g_para;
	JTextField r_para;
	JTextField c_para;
	JTextField  n_para;
	JTextField  p_para;
	JTextField  m_para;
	JTextField e_para;
	JTextField h_para;
	JTextField  b_para;
	JTextField  v_para;
	JPanel weightPanel = new JPanel();
	/**
	 * One text field per entry of CLASSES, in the same order, so getParameters can pair w_para[i]
	 * with CLASSES[i].
	 */
	JTextField[] w_para;
	/**
	 * Distinct integer class labels taken from column 0 of the training rows in the two-list
	 * constructor.
	 */
	int[] CLASSES;
	/**
	 * Scroll pane whose viewport holds whatever was opened last; every open* method and switchView
	 * swaps out its single child.
	 */
	JScrollPane leftPane;
	JCheckBox probBox;

   /**
    * Prediction rows turned into svm_node arrays by the two-list constructor; left null when no
    * prediction rows are given.
    */
   ArrayList<svm_node[]> predictionData = null;//PREDICTION

	//--tree-----
	static treeNode treeRoot = new treeNode("No Project");
	/**
	 * Raised by getNewProjectNode; each new value becomes the ID of a project node and is passed
	 * to SelectClassesDialog.
	 */
	static int PROJECT_COUNT = 0;
	/**
	 * Raised once on every launch of SelectClassesDialog and passed to it with the project count.
	 */
	static int MODEL_COUNT = 0;
	static DefaultTreeModel TreeModel = new DefaultTreeModel(treeRoot);
	/**
	 * Last directory picked in a file dialog; it starts null, and each accepted dialog sets it to
	 * the chosen file's parent so the next dialog opens there.
	 */
	String USERDIR = null;
	static JTree projectTree = new JTree(TreeModel);

//	popup menu
	JPopupMenu POPSAVEMODEL;
	/**
	 * Both popups are built in buildFrame: POPSAVEMODEL appears for nodes named "SVM…" and
	 * POPBUILDMODEL for nodes named "Data…".
	 */
	JPopupMenu POPBUILDMODEL;

	/**
	 * Builds the shared window only the first time; later instances use the frame that already
	 * exists.
	 */
	public SVMAnalysisInterface(){
		if(frame == null)buildFrame();
	}



	/**
	 * Returns 1 on the first call, 2 on the next, and so on, because the counter is raised before
	 * it is read.
	 */
	static int getCrossValidationNodeCount(){
		CROSS_VALIDATE++;
		return CROSS_VALIDATE;
	}

	/**
	 * Reads the node's row labels, column names and numeric rows through FileOperation.getData,
	 * counts one more model and opens SelectClassesDialog. The new BuildSVMListener receives the
	 * dialog's "build" and finish messages, which add and then complete the model node. It is
	 * static so that setModelDataFromArrayTrack can call it without an instance.
	 */
	static void  launchSVMDialog(treeNode node){
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();

	   FileOperation.getData(node, rows, cols, data, false);
		System.out.println("rows ="+rows.size());

		MODEL_COUNT++;
		BuildSVMListener buildSVMListener = new BuildSVMListener();
		SelectClassesDialog d = new SelectClassesDialog(frame, rows, cols, data,PROJECT_COUNT, MODEL_COUNT,buildSVMListener);
	}

	/**
	 * Same steps as launchSVMDialog, called as an instance method by buildModel for data nodes
	 * that are not local files.
	 */
	void  launchSVMDialogNotStatic (treeNode node){
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();

	   FileOperation.getData(node, rows, cols, data, false);
		System.out.println("rows ="+rows.size());

		MODEL_COUNT++;
		BuildSVMListener buildSVMListener = new BuildSVMListener();
		SelectClassesDialog d = new SelectClassesDialog(frame, rows, cols, data,PROJECT_COUNT, MODEL_COUNT,buildSVMListener);
	}

	/**
	 * Same as launchSVMDialog, except that the data is read straight from a file path; used for
	 * nodes created from a locally opened file.
	 */
	void  launchSVMDialogLocalData(String  sfile){
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();

	   FileOperation.getData(sfile, rows, cols, data, false);
		System.out.println("rows ="+rows.size());
		MODEL_COUNT++;
		BuildSVMListener buildSVMListener = new BuildSVMListener();
		SelectClassesDialog d = new SelectClassesDialog(frame, rows, cols, data,PROJECT_COUNT, MODEL_COUNT,buildSVMListener);
	}

	public static void SVMInit(){
		new SVMAnalysisInterface();
	}


	/**
	 * Synchronized so that raising the counter and inserting the node happen together, and two
	 * callers never receive the same project number. Example: the first call makes "Project 1"
	 * with ID 1 and appends it as the last child of the root.
	 */
	public static synchronized treeNode getNewProjectNode(){
		PROJECT_COUNT++;
		treeNode newNode = new treeNode("Project "+PROJECT_COUNT, PROJECT_COUNT);
		TreeModel.insertNodeInto(newNode, treeRoot, treeRoot.getChildCount());
		return newNode;
	}

	/**
	 * Entry point for data that comes from outside the window: it makes sure the window exists,
	 * adds a new project with a data node that records the file, the row-label column and the data
	 * columns, shows that node, and opens the class-selection dialog for it.
	 */
	public static void setModelDataFromArrayTrack(File f,
			int row_label_col_num,
			int[] data_col_nums){

		// isSVMFrameNull also shows a window that already exists; when there is none, a new
		// instance is created and its constructor builds the window.
		if(!isSVMFrameNull()){//nothing
		}else{ new SVMAnalysisInterface();}

		treeNode newProjectNode = getNewProjectNode();
		treeNode newDataFile = new treeNode("Data file",
				                                         f.getAbsolutePath(), row_label_col_num,
				                                         data_col_nums,
				                                         newProjectNode.getID());
		TreeModel.insertNodeInto(newDataFile, newProjectNode, newProjectNode.getChildCount());
		// Tells the tree that the project row changed so its display refreshes after the child was
		// added.
		TreeModel.nodeChanged(newProjectNode);
		projectTree.scrollPathToVisible(new TreePath(newDataFile.getPath()));

		launchSVMDialog(newDataFile);
	}

	/**
	 * The true flag marks the node as local data, so buildModel and openData later read it by file
	 * path instead of by column selection.
	 */
	void setModelDataLocalData(File f){
		treeNode newProjectNode = getNewProjectNode();
		treeNode newDataFile = new treeNode("Data file",
				                                         f.getAbsolutePath(), true);
		TreeModel.insertNodeInto(newDataFile, newProjectNode, newProjectNode.getChildCount());
		TreeModel.nodeChanged(newProjectNode);
		projectTree.scrollPathToVisible(new TreePath(newDataFile.getPath()));

		launchSVMDialogLocalData(f.getAbsolutePath());
	}

	/**
	 * Builds a libsvm problem from raw rows. Column 0 of each training row is the class label and
	 * the other columns become svm_nodes with indexes starting at 1. Example: {2, 0.5, 1.7} gives
	 * y=2 and x=[(1,0.5),(2,1.7)]. Each prediction row keeps all of its values, with indexes
	 * starting at 0: {0.5, 1.7} gives [(0,0.5),(1,1.7)].
	 */
	public SVMAnalysisInterface(ArrayList<double[]> trainData, ArrayList<double[]> predData){
		problem = new svm_problem();
		problem.l = trainData.size();
	    problem.x = new svm_node[problem.l][];
	    problem.y = new double[problem.l];
	    // Labels are cast to int before they are stored as strings, so 2.0 and 2.9 both count as
	    // class "2"; the set drops duplicates, and the order of toArray is not fixed.
	    HashSet<String> classes = new HashSet<String>();
	    for(int i=0; i<problem.l; i++){
	    	double[] data = trainData.get(i);
	    	svm_node[] x = new svm_node[data.length-1];
	    	problem.y[i] = data[0];
	    	classes.add(String.valueOf((int)data[0]));
	    	for(int j=1; j<data.length; j++){
	    		x[j-1] = new svm_node();
	    		x[j-1].index = j;
	    		x[j-1].value = data[j];
	    	}
	    	problem.x[i] = x;
	    }

	    Object[] tmp = classes.toArray();
	    CLASSES = new int[tmp.length];
	    for(int i=0; i<CLASSES.length; i++){
	    	CLASSES[i] = Integer.parseInt((String)tmp[i]);
	    }
	    // Unlike the no-argument constructor, this one always builds a new frame; setWeightPara
	    // must come after CLASSES is filled because it makes one field per label.
	    buildFrame();
	    //weight. by default.
	    setWeightPara();
	    if(predData!=null){
	    	predictionData = new ArrayList<svm_node[]>();
	    	for(int i=0; i<predData.size(); i++){
	    		double[] dd = predData.get(i);
	    		svm_node[] y = new svm_node[dd.length];
	    		for(int j=0; j<dd.length; j++){
	    			y[j] = new svm_node();
	    			y[j].index = j;
	    			y[j].value = dd[j];
	    		}
	    		predictionData.add(y);
	    	}

	    }
	}

	/**
	 * Returns true when no window exists; when one exists it also makes it visible before
	 * returning false.
	 */
	public static boolean isSVMFrameNull(){
		if(frame!=null)frame.setVisible(true);

		if(frame == null)return true;
		return false;
	}

	/**
	 * Either creates the window or restores it from iconified state and brings it to the front.
	 */
	public static void getSVMInterface(){
	   if(isSVMFrameNull()){
		   SVMInit();
	   }else{
		    if(frame.getState()==java.awt.Frame.ICONIFIED)frame.setState(java.awt.Frame.NORMAL);
		    frame.toFront();
	   }
	}

	/**
	 * Lays out the tree in a scroll pane as the left part of a split pane and leftPane as the
	 * right part, then adds the menu bar and the two tree popups. Menu items are linked to
	 * MenuItemListener ids 0, 3, 1 and 6, and the popup items to ids 4 and 5.
	 */
	void buildFrame(){
		frame = new JFrame("SVM Analysis");
		frame.setIconImage(ImageIcons.getImageIcon("svmicon.gif").getImage());
		frame.setBounds(0, 0, XLEN, YLEN);
		frame.addWindowListener(new WindowClosing());

		Box rightPanel = Box.createVerticalBox();
		JPanel combine1 = new JPanel();

		JPanel combine2 = new JPanel(new BorderLayout());
		//project tree
	 	projectTree.setRootVisible(false);


	 	// The renderer picks icons by node-name prefix and status, and the mouse listener handles
	 	// popups and double-clicks.
	 	projectTree.setCellRenderer(new TreeIconRenderer());
	 	projectTree.addMouseListener(new treeMouseListener());
        // Single selection, because every action reads getSelectionPath and works on one node
        // only.
        projectTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

	 	JScrollPane treePane = new JScrollPane(projectTree);
	 	combine2.add(treePane, "Center");
	 	rightPanel.add(combine2);

	 	leftPane = new JScrollPane();

		JSplitPane splitPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT, true,
                    rightPanel, leftPane);

		splitPane.setDividerLocation(300);
		splitPane.setOneTouchExpandable(true);

		//--------menu--------
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		JMenuItem item;
		menuBar.add(fileMenu);

		 item = new JMenuItem("Load  Data and build model");
		 item.addActionListener(new MenuItemListener(0));
		 fileMenu.add(item);

		 item = new JMenuItem("Load data and  Prediction ");
		 item.addActionListener(new MenuItemListener(3));
		 fileMenu.add(item);

		fileMenu.addSeparator();
		item = new JMenuItem("Save SVM Model");
		fileMenu.add(item);
		fileMenu.addSeparator();
		item = new JMenuItem("Exit");
		item.addActionListener(new MenuItemListener(1));
		fileMenu.add(item);

		JMenu svmMenu = new JMenu("SVM");
		svmMenu.setMnemonic(KeyEvent.VK_S);

		item = new JMenuItem("Build SVM Model");
		item.addActionListener(new MenuItemListener(6));
		svmMenu.add(item);

		menuBar.add(svmMenu);

		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(splitPane);

		// Sets the bounds to the screen size and then maximizes, so the window fills the screen
		// even where maximizing is not supported.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setBounds(0,0,screen.width, screen.height);
		frame.setExtendedState(frame.MAXIMIZED_BOTH);
		frame.setVisible(true);

		//Create the popup menu.
        POPSAVEMODEL = new JPopupMenu();
        item = new JMenuItem("Save Model");
        item.addActionListener(new MenuItemListener(4));
        POPSAVEMODEL.add(item);
        // Setting the tree as invoker ties each popup to the tree before show() is first called.
        POPSAVEMODEL.setInvoker(projectTree);

        POPBUILDMODEL = new JPopupMenu();
        item = new JMenuItem("Build Model");
        item.addActionListener(new MenuItemListener(5));
        POPBUILDMODEL.add(item);
        POPBUILDMODEL.setInvoker(projectTree);
	}


	static public void  main(String[] argv){
		 new SVMAnalysisInterface();
	}

	/**
	 * Rebuilds the weight panel as label/field pairs, one row per class, with every weight
	 * starting at "1". Example: CLASSES {0,1} gives "Weight 0:" [1] and "Weight 1:" [1]. removeAll
	 * clears the fields from an earlier call, and revalidate lays the panel out again.
	 */
	void setWeightPara(){
		int len = CLASSES.length;
		w_para = new JTextField[len];
		weightPanel.removeAll();
		weightPanel.setLayout(new GridLayout(len, 2));
		JLabel label;
		for(int i=0; i<len; i++){
			  label = new JLabel("Weight "+String.valueOf(CLASSES[i])+":");
			  weightPanel.add(label);

			  w_para[i] = new JTextField("1", 10);
			  weightPanel.add(w_para[i]);
		}
		weightPanel.revalidate();
	}

	/**
	 * Only disposes the shared frame; the field keeps its reference, so isSVMFrameNull later
	 * returns false and shows the same window again.
	 */
	class WindowClosing extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			frame.dispose();
		}
	}


	/**
	 * Checks, in order, that a node is selected, that it is at level 2 or deeper, and that its
	 * name starts with "Data"; each failed check shows the same message and stops before the
	 * dialog opens.
	 */
	void buildSVMButton(){
        final TreePath paths = projectTree.getSelectionPath();
		if(paths == null){
        	SVMUtils.showErrorMessage(frame, "Please select a data node in project tree");
        	return;
        }

        treeNode node = (treeNode)paths.getLastPathComponent();
        if(node.getLevel()<2){
        	SVMUtils.showErrorMessage(frame, "Please select a data node in project tree");
        	return;
        }

        String sname = (String)node.getUserObject();
        if(!sname.startsWith("Data")){
        	SVMUtils.showErrorMessage(frame, "Please select a data node in project tree");
        	return;
        }

        launchSVMDialog(node);
	}



	/**
	 * The id given at construction picks the action, so one class serves every menu and popup
	 * item.
	 */
	class MenuItemListener implements ActionListener {
		int  id;
		public MenuItemListener(int  sel){
			id  = sel;
		}
		public void actionPerformed(ActionEvent e){
			switch(id){
			  case 0://load data and build model
				  File mfile = FileOperation.showDialog("Select File", "Open", "Open file", 'O',
						                                                        frame, USERDIR);
				  // showDialog returns null when the user cancels, and then nothing changes.
				  if(mfile == null)return;

				  USERDIR = mfile.getParent();

				  System.out.println("parent dir ="+USERDIR);

				  setModelDataLocalData(mfile);// .launch SVMDialog
				  break;

			  case 1://exit
				  frame.dispose();
				  break;

			  case 2:// predict.---->> load prediction instance data
				  if(SVMmodel == null){
					  SVMUtils.showErrorMessage(frame, "Please Build/Load  SVM model");
					  return;
				  }

				  // With probability output requested, svm_check_probability_model returns 0 for a
				  // model trained without probability information, so the user is stopped before
				  // any data is loaded.
				  if (prediction_probility == 1) {
						if (svm.svm_check_probability_model(SVMmodel) == 0) {
							SVMUtils.showErrorMessage(frame, "Model does not support probabiliy estimates\n");
							probBox.grabFocus();
							return;
						}
					}

				  loadPredictionData();
				 break;

			  case 3://load predict instance
				   loadPredictionData();
				  break;

			  case 4://save model. pop-up
				  saveModel();
				  break;

			  case 5:// build model.  pop-up

				  buildModel();
				  break;

			  case 6:// build from menu
				  // buildModel itself does not check the selection, so this case checks that a
				  // node is selected and is a "Data" node before calling it.
				  final TreePath paths = projectTree.getSelectionPath();
			        if (paths== null) {
			        	SVMUtils.showErrorMessage(frame,"Please select data file");
			        	return;
			        }

			        treeNode node = (treeNode)paths.getLastPathComponent();
			        String s = (String)node.getUserObject();
			        if(!s.startsWith("Data")){
			        	SVMUtils.showErrorMessage(frame,"Please select data file");
			        	return;
			        }

				  buildModel();
				  break;
			}
		}
	}


	/**
	 * Relies on its callers for a selection: menu case 6 checks it, and the "Build Model" popup
	 * only appears when a node is selected. Local-file nodes are reopened by path and the others
	 * by their stored column selection.
	 */
	void buildModel(){

		final TreePath path = projectTree.getSelectionPath();
		treeNode node = (treeNode)path.getLastPathComponent();
	    System.out.println("build model = "+node.getFileName());
		if(node.isLocalData()){
			launchSVMDialogLocalData(node.getFileName());
		}else{
			launchSVMDialogNotStatic(node);
		}
	}

	 /**
	  * A negative status means the model is still being built; svmModelReady and
	  * svmModelValidation set it to 1. Otherwise the chosen target file and the node's model file
	  * are passed to FileOperation.fullCopyFile.
	  */
	 void saveModel(){
		 final TreePath path = projectTree.getSelectionPath();
			treeNode node = (treeNode)path.getLastPathComponent();
		    if(node.getStatus()<0){
		    	SVMUtils.showErrorMessage(frame, "Model not ready yet");
		    	return;
		    }

			File mfile = FileOperation.showSaveDialog("Save Model",
					                                                     "Save Model", "Save Model",'S',
					                                                     frame, USERDIR);
			if(mfile ==null)return;

			USERDIR = mfile.getParent();

			FileOperation.fullCopyFile(mfile, new File(node.getFileName()));
	 }

	 /**
	  * The PredictionDialog reports back through predictionListener, which adds prediction nodes
	  * and later fills in their results.
	  */
	 void loadPredictionData(){

		 	File mfile = FileOperation.showDialog("Select File", "Open", "Open file", 'O',
		 	 		                                         frame, USERDIR);
		 	if(mfile == null)return;

		 	USERDIR = mfile.getParent();
			new PredictionDialog(frame, mfile, treeRoot, new predictionListener(), USERDIR);
	 }


	/**
	 * The selected index of each combo is used directly as libsvm's svm_type and kernel_type
	 * constant, so the order of the combo items must match those constants.
	 */
	void  getParameters(){
		param = new svm_parameter();
		param.svm_type = algoCombo.getSelectedIndex();
		param.kernel_type = kernelCombo.getSelectedIndex();

		// These defaults are all replaced below by the text-field values; blank or non-numeric
		// text makes parseInt or parseDouble throw NumberFormatException, leaving param only
		// partly filled.
		param.degree = 3;
		param.gamma = 0;
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = 1;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking =1;
		param.probability = 0;
		param.nr_weight = 0;

		param.degree = Integer.parseInt(d_para.getText().trim());
		param.gamma = Double.parseDouble(g_para.getText().trim());
		param.coef0 = Double.parseDouble(r_para.getText().trim());
		param.nu = Double.parseDouble(n_para.getText().trim());
		param.cache_size = Double.parseDouble(m_para.getText().trim());
		param.C = Double.parseDouble(c_para.getText().trim());
		param.eps = Double.parseDouble(e_para.getText().trim());
		param.p = Double.parseDouble(p_para.getText().trim());
		param.shrinking = Integer.parseInt(h_para.getText().trim());
		param.probability = Integer.parseInt(b_para.getText().trim());

		// Weights are read with Integer.parseInt, so a value such as "1.5" throws
		// NumberFormatException; label i pairs with field i because setWeightPara builds both in
		// CLASSES order.
		param.weight_label = new  int[CLASSES.length];
		param.weight = new double[CLASSES.length];
		for(int i=0; i<CLASSES.length;i++){
			param.weight_label[i] = CLASSES[i];
			param.weight[i] = Integer.parseInt(w_para[i].getText());
		}
	}

	/**
	 * id 1 switches BCROSSVALIDATION and id 2 switches prediction_probility; the same listener
	 * class serves both check boxes.
	 */
	class checkBoxListener implements ItemListener{
		int sel;
		public  checkBoxListener(int id){
			sel = id;
		}
		public void itemStateChanged(ItemEvent e) {
		    	if(e.getStateChange() == ItemEvent.SELECTED){
		    		if(sel == 1)BCROSSVALIDATION = true;
		    		if(sel == 2)prediction_probility = 1;
		    	}else{
		    		if(sel == 2) prediction_probility=0;
		    		if(sel == 1)BCROSSVALIDATION = false;
		    	}
		    }
		}

	/**
	 * Reads the whole file line by line with a newline after each line, adds a separator and the
	 * cross-validation text when scross is not null, and shows the result read-only in place of
	 * the pane's current content. On IOException the message is printed and the pane stays as it
	 * was.
	 */
	void  updateLeftPane(String sfile, String scross){
		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
			String s = null;
			String content = "";

			while((s = input.readLine())!=null){
				content += s+"\n";
			}
			if(scross!=null){
				content += "======================\n";
				content += scross+"\n";
			}

			JTextArea area = new JTextArea(content);
			area.setEditable(false);
			JViewport vp = leftPane.getViewport();
			if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
			vp.add(area);
			input.close();

		}catch(IOException ioe){
			System.out.println("ioe="+ioe.getMessage());
		}
	}

	/**
	 * The command is either "modelFile" or "crossText&modelFile", and an empty command is ignored.
	 * The model is loaded into SVMmodel, which menu action 2 requires, and its file is shown with
	 * any cross text.
	 */
	class modelListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			String s = null;
			s =ae.getActionCommand();
			System.out.println("return model="+s);

			String scross = null;
			if(!s.equals("")){
				StringTokenizer st = new StringTokenizer(s, "&");
				String modelFile;
				if(st.countTokens()==1){
					modelFile = st.nextToken();
				}else{
					scross = st.nextToken();
					modelFile = st.nextToken();
				}
				System.out.println("s ="+s);
				try{
					 SVMmodel = svm.svm_load_model(modelFile);
					 updateLeftPane(modelFile, scross);
				}catch(IOException ioe){ System.out.println("ioe="+ioe.getMessage());
				}
			}
		}
	}







	/**
	 * Creates a new project holding a prediction node for the data file and a model node whose
	 * status is set to 1 at once, so it shows as ready.
	 */
	void addNewPredictionNode(String dfile, String mfile, int rowcol, int pid){
		treeNode newProjectNode = getNewProjectNode();
		treeNode newDataFile = new treeNode("Prediction "+pid,
				                                        dfile, newProjectNode.getID(), rowcol);
		TreeModel.insertNodeInto(newDataFile, newProjectNode, newProjectNode.getChildCount());

		treeNode newnode = new treeNode("SVM Model "+treeNode.getModelNum(),
				                                      newProjectNode.getID());
		newnode.setStatus(1);
		TreeModel.insertNodeInto(newnode, newProjectNode, newProjectNode.getChildCount());

		TreeModel.nodeChanged(newProjectNode);

		projectTree.scrollPathToVisible(new TreePath(newDataFile.getPath()));
	}
	/**
	 * Adds the prediction node under the existing project whose ID equals pid; when no project
	 * matches, nothing is added.
	 */
	void addNewPredictionNode(String dfile, int pid, int rowcol, int predid){

			int count = treeRoot.getChildCount();
			for(int i=0; i<count;i++){
				treeNode node = (treeNode)treeRoot.getChildAt(i);
				if(node.getID() != pid)continue;

				treeNode newnode = new treeNode("Prediction "+predid,
			                   dfile, pid, rowcol);
				TreeModel.insertNodeInto(newnode,
				           node, node.getChildCount());
				TreeModel.nodeChanged(node);
				projectTree.scrollPathToVisible(new TreePath(newnode.getPath()));
				break;
			}
	 }

	/**
	 * Appends an "SVM Model n" node with ID nodeid under the project whose ID is projectid, then
	 * shows it; the build-finish messages later find the node by that ID.
	 */
	static void addSVMModelNode(int projectid, int  nodeid){
		int count = treeRoot.getChildCount();
		for(int i=0; i<count;i++){
			treeNode node = (treeNode)treeRoot.getChildAt(i);
			System.out.println("added ="+node.getID());
			if(node.getID() != projectid)continue;

			treeNode newnode = new treeNode("SVM Model "+treeNode.getModelNum(),
		                   nodeid);
			TreeModel.insertNodeInto(newnode,
			           node, node.getChildCount());
			TreeModel.nodeChanged(node);
			projectTree.scrollPathToVisible(new TreePath(newnode.getPath()));
			break;
		}
	}

	/**
	 * Searches each project's children for the node named exactly "Prediction " + predid, stores
	 * the result file on it and sets its status to 1; the exist flag stops the outer loop after
	 * the first match.
	 */
	void insertPredResult(String origFile, String predFile, String predid){
		int count = treeRoot.getChildCount();
		boolean exist = false;
		for(int i=0; i<count; i++){
			 treeNode node = (treeNode)treeRoot.getChildAt(i);
			 for(int j=0; j<node.getChildCount(); j++){
				 treeNode mnode = (treeNode)node.getChildAt(j);
				 String mname = (String)mnode.getUserObject();
				 if(!mname.startsWith("Pred"))continue;
				 if(!mname.equals("Prediction "+predid))continue;

				 mnode.setPredictionResult(predFile);
				 mnode.setStatus(1);
				 TreeModel.nodeChanged(mnode);
				 exist = true;
				 break;
			 }
			 if(exist)break;
		}
	}


	  //add the prediciton node
	  class predictionListener  implements  ActionListener {
			 /**
			  * Commands are "&"-separated and the leading tag is dropped. PredNode2 carries data
			  * file, model file, row column and prediction ID; PredNode1 carries data file,
			  * project ID, row column and prediction ID; PREDRES carries original file, result
			  * file and prediction ID.
			  */
			 public void actionPerformed(ActionEvent  ae){
				 String s = null;
				 s = ae.getActionCommand();
				 if(s.startsWith("PredNode2")){
					 StringTokenizer st = new StringTokenizer(s, "&");
					 st.nextToken();//ignore
					 addNewPredictionNode(st.nextToken(), st.nextToken(), Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken()));

				 }else if(s.startsWith("PredNode1")){
					   StringTokenizer st = new StringTokenizer(s, "&");
					   st.nextToken();
					   addNewPredictionNode(st.nextToken(),
							   Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),Integer.parseInt(st.nextToken()));
				   }else if(s.startsWith("PREDRES")){
					   StringTokenizer st = new StringTokenizer(s, "&");
					   st.nextToken();// ignore.
					   insertPredResult(st.nextToken(), st.nextToken(), st.nextToken());
				   }
			 }
		 }



	 		/**
	 		 * The message holds a tag, an optional cross-validation text, then model file, project
	 		 * ID, node ID, quality file and validation file. Seven tokens mean the cross text is
	 		 * present and six mean it is not. Example: "VAL&m&1&2&r&c" has six tokens, so m is the
	 		 * model file and scross stays null.
	 		 */
	 		static void svmModelValidation(String message){
	 			boolean iscross = false;
	 			String scross= null;
	 			StringTokenizer st = new StringTokenizer(message, "&");


				iscross = false;
				System.out.println("svm build finish ="+message);
				if(st.countTokens()==7)iscross = true;
				 st.nextToken();

				 if(iscross) scross = st.nextToken();
				 String modelFile = st.nextToken();
				 int projectid = Integer.parseInt(st.nextToken());
				 int nodeid = Integer.parseInt(st.nextToken());
				 String resFile = st.nextToken();
				 String crossFile = st.nextToken();

				 treeNode node = null;
				 treeNode mnode = null;

				 int  count = treeRoot.getChildCount();
				 for(int i=0; i<count; i++){
					 node = (treeNode)treeRoot.getChildAt(i);
					 if(node.getID() == projectid){
						 break;
					 }
				 }

				// The matching model node gets its file, cross text and status 1, plus "Model
				// Quality" and "Validation" children that double-clicks open as text.
				for(int i=0; i<node.getChildCount(); i++){
					mnode = (treeNode)node.getChildAt(i);
					if(mnode.getID() != nodeid)continue;

					mnode.setFileName(modelFile);
					mnode.setCrossResult(scross);
					mnode.setStatus(1);
					treeNode resNode = new treeNode("Model Quality", resFile);
					TreeModel.insertNodeInto(resNode, mnode, mnode.getChildCount());

					treeNode crossNode = new treeNode("Validation", crossFile);
					TreeModel.insertNodeInto(crossNode, mnode, mnode.getChildCount());
					TreeModel.nodeChanged(mnode);
					// reload refreshes the whole tree, which can collapse expanded rows, so the
					// model node is expanded afterwards to show its new children.
					TreeModel.reload();

					TreePath mpath = new TreePath(mnode.getPath());
					projectTree.expandPath(mpath);
					break;
				}
	 		}



	/**
	 * Same as svmModelValidation but without a validation file: six tokens mean the cross text is
	 * present and five mean it is not, and only a "Model Quality" child is added.
	 */
	static void svmModelReady(String message){
		boolean iscross = false;
		String scross= null;
		StringTokenizer st = new StringTokenizer(message, "&");


		iscross = false;
		System.out.println("svm build finish ="+message);
		if(st.countTokens()==6)iscross = true;
		 st.nextToken();

		 if(iscross) scross = st.nextToken();
		 String modelFile = st.nextToken();
		 int projectid = Integer.parseInt(st.nextToken());
		 int nodeid = Integer.parseInt(st.nextToken());
		 String resFile = st.nextToken();

		 treeNode node = null;
		 treeNode mnode = null;

		 int  count = treeRoot.getChildCount();
		 for(int i=0; i<count; i++){
			 node = (treeNode)treeRoot.getChildAt(i);
			 if(node.getID() == projectid){
				 break;
			 }
		 }

		for(int i=0; i<node.getChildCount(); i++){
			mnode = (treeNode)node.getChildAt(i);
			if(mnode.getID() != nodeid)continue;

			mnode.setFileName(modelFile);
			mnode.setCrossResult(scross);
			mnode.setStatus(1);
			treeNode resNode = new treeNode("Model Quality", resFile);
			TreeModel.insertNodeInto(resNode, mnode, mnode.getChildCount());
			TreeModel.nodeChanged(mnode);
			TreeModel.reload();

			TreePath mpath = new TreePath(mnode.getPath());
			projectTree.expandPath(mpath);
			break;
		}
	}


	/**
	 * Static so that the static launchSVMDialog can create it. "build" commands are ";"-separated;
	 * for example, "build;1;3" adds model node 3 under project 1. Commands starting with "SVM" or
	 * "VAL" carry the finished build in the "&" format.
	 */
	static  class  BuildSVMListener implements  ActionListener{
		 public void actionPerformed(ActionEvent  ae){
			   String s;
			   s= ae.getActionCommand();
			   System.out.println("svm="+s);
			   //build  svm .   node
			   if(s.startsWith("build")){
				   StringTokenizer st = new StringTokenizer(s, ";");
				   st.nextToken();
				   int project = Integer.parseInt (st.nextToken());
				   int  modelnode = Integer.parseInt(st.nextToken());

				   addSVMModelNode(project, modelnode);
			  //build finish
			   }else if(s.startsWith("SVM")){
				    svmModelReady(s);

			   }else if(s.startsWith("VAL")){
				   svmModelValidation(s);

			   }
		}
	}




	/**
	 * Shows the node's rows as a sortable table, reading them by file path for local data and by
	 * the node's stored column selection otherwise.
	 */
	void openData(treeNode node){
		String sfile = node.getFileName();
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<double[]> mdata = new ArrayList<double[]>();

		if(node.isLocalData()){
		 FileOperation.getData(node.getFileName(), rows, cols, mdata, false);
		}else{
			 FileOperation.getData(node, rows, cols, mdata, false);
		}

		 JScrollPane scroll = setTableView(rows, cols, mdata);
		 switchView(scroll);
	}

	/**
	 * A negative status means the prediction result is not there yet. Otherwise the stored result
	 * file replaces the pane content as read-only text.
	 */
	void openPrediction(treeNode node){
		if(node.getStatus()<0){
			SVMUtils.showErrorMessage(frame, "Prediction  not ready yet");
	    	return;
	    }

		String sfile = node.getPredictionResult();

		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
			String s = null;
			String content = "";

			while((s = input.readLine())!=null){
				content += s+"\n";
			}
			JTextArea area = new JTextArea(content);
			area.setEditable(false);
			JViewport vp = leftPane.getViewport();
			if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
			vp.add(area);
			input.close();

		}catch(IOException ioe){
			System.out.println("ioe="+ioe.getMessage());
		 }
	}

	/**
	 * Shows the validation file as read-only text without any status check, since these nodes are
	 * created only once a build has finished.
	 */
	void openCrossValidation(treeNode node){
		String sfile = node.getFileName();
		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
			String s = null;
			String content = "";

			while((s = input.readLine())!=null){
				content += s+"\n";
			}
			JTextArea area = new JTextArea(content);
			area.setEditable(false);
			JViewport vp = leftPane.getViewport();
			if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
			vp.add(area);
			input.close();

		}catch(IOException ioe){
			System.out.println("ioe="+ioe.getMessage());
		 }
	}

	/**
	 * Shows a wait cursor while the model file is read and puts the default cursor back after the
	 * text is in place.
	 */
	void openModel(treeNode node){
		if(node.getStatus()<0){
			SVMUtils.showErrorMessage(frame, "Model not ready yet");
	    	return;
	    }
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String sfile = node.getFileName();

		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
			String s = null;
			String content = "";

			while((s = input.readLine())!=null){
				content += s+"\n";
			}
			JTextArea area = new JTextArea(content);
			area.setEditable(false);
			JViewport vp = leftPane.getViewport();
			if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
			vp.add(area);
			input.close();
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}catch(IOException ioe){
			System.out.println("ioe="+ioe.getMessage());
		 }
	}



	//Tree mouse listener. popup menu here
	class treeMouseListener extends MouseAdapter {

		/**
		 * The popup trigger is checked on both press and release because platforms differ on which
		 * event counts as the trigger.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
	    }

        /**
         * The popup acts on the current selection, not on the row under the pointer, and only for
         * level-2 nodes named "SVM…" or "Data…".
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
            	JTree tree = (JTree)e.getComponent();
            	final TreePath path = tree.getSelectionPath();
                if(path == null)return;

           		treeNode node = (treeNode)path.getLastPathComponent();
           		if(node.getLevel()<2)return;

           		String sname = (String)node.getUserObject();
                if(sname.startsWith("SVM")){
               	       POPSAVEMODEL.show(e.getComponent(), e.getX(), e.getY());
                }else if(sname.startsWith("Data")){
         			   POPBUILDMODEL.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
        	 maybeShowPopup(e);

        	// Only left-button double-clicks open nodes; the popup check above runs first for any
        	// button.
        	if( e.getButton() != MouseEvent.BUTTON1 ) {
        		return;
        	}

        	if( e.getClickCount() <2 ) {
        		return;
        	}

        	//node double clicked
        	  treeNode node = null;
              final TreePath paths = projectTree.getSelectionPath();
               if (paths == null) {
            	   return;
               }
               node = (treeNode)paths.getLastPathComponent();
               if(node.getLevel()<2)return;

             String  sname = (String)node.getUserObject();
             // Dispatch by name prefix: "SVM Model n" nodes are caught by "SVM" before the "Model"
             // test, which then only catches "Model Quality" result nodes.
             if(sname.startsWith("SVM")){
            	 openModel(node);
             }else if(sname.startsWith("Data")){
            	 openData(node);
             }else if(sname.startsWith("Pred")){
            	 openPrediction(node);
             }else if(sname.startsWith("Model")){
            	 openModelQualityNode2(node);
             }else if(sname.startsWith("Validation")){
            	 openCrossValidation(node);
             }

             System.out.println("setFileName ="+node.getFileName());
		}
	}


	/**
	 * Shows the model-quality file as read-only text in place of the current pane content.
	 */
	void openModelQualityNode2(treeNode node){
		String sfile = node.getFileName();

		try{
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
			String s = null;
			String content = "";

			while((s = input.readLine())!=null){
				content += s+"\n";
			}
			JTextArea area = new JTextArea(content);
			area.setEditable(false);
			JViewport vp = leftPane.getViewport();
			if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
			vp.add(area);
			input.close();
		}catch(IOException ioe){
			System.out.println("ioe="+ioe.getMessage());
		 }
	}

	/**
	 * Shows the node's file as a table above a second table view, with the parent model node's
	 * cross-validation text in a blue field below, replacing the current pane content.
	 */
	void openModelQualityNode(treeNode node){
		String sfile = node.getFileName();
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<double[]> mdata = new ArrayList<double[]>();

		 FileOperation.getData(node.getFileName(), rows, cols, mdata);

		 JScrollPane scroll = setTableView(rows, cols, mdata);

		 FileOperation.getConfuseData(node.getFileName());
		 int mint = mdata.size();
		 ArrayList<String> crows = new ArrayList<String>();
		 ArrayList<String> ccols = new ArrayList<String>();
		 cols.add("No");
		 for(int i=0 ; i<mint; i++){
			 crows.add(String.valueOf(i+1));
			 ccols.add(String.valueOf(i+1));
		 }
		 JScrollPane cscroll = setTableView(rows, cols, mdata);

		 JSplitPane splitPane = new JSplitPane(
	                JSplitPane.VERTICAL_SPLIT,  scroll, cscroll);
		 splitPane.setOneTouchExpandable(true);
		 splitPane.setDividerLocation(350);

		 treeNode mnode = (treeNode)node.getParent();
		 String scross = mnode.getCrossInfo();
		 JPanel pp = new JPanel(new BorderLayout());
		 pp.add(splitPane, "Center");
		 JTextField field = new JTextField(scross);
		 field.setForeground(Color.blue);
		 pp.add(field, "South");
		 switchView(pp);
	}


	/**
	 * Builds a sortable table whose first column "ID" holds the row labels and whose other columns
	 * hold the values. Example: label "s1" with {0.2, 1.0} becomes the row ["s1", 0.2, 1.0]. rows
	 * must have at least as many entries as mdata, or rows.get throws IndexOutOfBoundsException.
	 */
	JScrollPane setTableView(ArrayList<String> rows, ArrayList<String> cols, ArrayList<double[]> mdata){
		Vector name = new Vector();
		name.addElement("ID");
		for(int i=0; i<cols.size(); i++){
		    name.addElement(cols.get(i));
		}

        Vector data  = new Vector();
		for(int i=0; i<mdata.size(); i++){
		 	 Vector tmp = new Vector();
		 	 tmp.addElement(rows.get(i));

		 	 double[] dtmp = mdata.get(i);
		 	 for(int j=0; j<dtmp.length;j++){
		 		 tmp.addElement(new Double(dtmp[j]));
		 	 }
		 	 data.addElement(tmp);
		}

		System.out.println("ro ="+mdata.size()+"cols="+cols.size()+"rows="+rows.size());


     	newSetTable  mTable = new newSetTable();
        mTable.setColumnNames(name);
        mTable.setDataSet(data);
  		TableSorter mpepsorter = new TableSorter(mTable);
        JTable table = new JTable(mpepsorter);
  		// Giving the sorter the header lets clicks on the column headers sort the rows.
  		mpepsorter.setTableHeader(table.getTableHeader());

  		ExcelAdapter myAd = new ExcelAdapter(table);
  	    table.getTableHeader().addComponentListener(new MyComponentAdapter(table));

        // Every column starts 90 pixels wide; MyComponentAdapter then decides whether columns
        // stretch or the table scrolls sideways.
        int mcols = table.getModel().getColumnCount();
        for(int i=0; i<mcols ;i++){
            TableColumn tcolumn = table.getColumnModel().getColumn(i);
              tcolumn.setPreferredWidth(90);
        }
        System.out.println("god2");
		return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}


   /**
    * The viewport holds one child, so the old view is removed before the new one is added.
    */
   void switchView(Component comp){
		JViewport vp = leftPane.getViewport();
		if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
		vp.add(comp);
	}


   class TreeIconRenderer extends DefaultTreeCellRenderer {

       /**
        * Projects and the root keep the default icons. Model nodes show the construction icon only
        * when their status is exactly -1, and prediction nodes show it for any negative status.
        */
       public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,int row, boolean hasFocus) {
           super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

           treeNode node = (treeNode)value;
           if(node.getLevel()<2)return this;

           String sname = (String)node.getUserObject();
           if(sname.startsWith("SVM")){
        	   if(node.getStatus()==-1){
        		   ImageIcon icon = ImageIcons.getImageIcon("construction.gif");
                   // The observer repaints this node's row as new image frames arrive; without it
                   // the tree would not redraw the icon as it changes.
                   icon.setImageObserver(new NodeImageObserver(tree, node));
        		   setIcon(icon);
        	   }else{
        	      setIcon(ImageIcons.getImageIcon("svmicon.gif"));
        	   }
           }else if (sname.startsWith("Pred")){
        	   if(node.getStatus()<0){
        		   ImageIcon icon = ImageIcons.getImageIcon("construction.gif");
                   icon.setImageObserver(new NodeImageObserver(tree, node));
        		   setIcon(icon);
        	   }else{
        		   setIcon(ImageIcons.getImageIcon("svmpred.gif"));
        	   }
           }else if(sname.startsWith("Model")){
        	   setIcon(ImageIcons.getImageIcon("svmres.gif"));
           }else if(sname.startsWith("Validation")){
        	   setIcon(ImageIcons.getImageIcon("cross.gif"));
           }
           return this;
       }
  }


   /**
    * Repaints one node's row whenever its icon image gets a new frame or finishes loading.
    */
   class NodeImageObserver implements ImageObserver {
       JTree tree;
       DefaultTreeModel model;
       treeNode node;

       public NodeImageObserver(JTree tree, treeNode mnode) {
           this.tree = tree;
           model = (DefaultTreeModel)tree.getModel();
           node = mnode;
       }

       public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
           // getPathBounds returns null when the node's row is not shown, for example under a
           // collapsed parent, so the repaint is skipped.
           if ((flags & (FRAMEBITS|ALLBITS)) != 0) {
               TreePath path = new TreePath(model.getPathToRoot(node));
               Rectangle rect = tree.getPathBounds(path);
               if (rect != null) {
                   tree.repaint(rect);
               }
           }
           // Returning false after ALLBITS or ABORT stops further updates; any other flags keep
           // the observer registered.
           return (flags & (ALLBITS|ABORT)) == 0;
       }
   }




	  class MyComponentAdapter extends ComponentAdapter {
	    JTable table;

	    public MyComponentAdapter(JTable table) {
	      this.table = table;
	    }

	    /**
	     * When the viewport is narrower than the table's preferred width, auto-resize is turned
	     * off so a horizontal scroll bar appears; otherwise all columns stretch to fill it.
	     * Example: ten columns of 90 px need 900 px, so a 600 px viewport turns auto-resize off.
	     */
	    public void componentResized(ComponentEvent e) {
		  Container tableParent = table.getParent();
	      if (tableParent instanceof JViewport) {
	        if ( tableParent.getSize().getWidth() < table.getPreferredSize().getWidth()) {
	          table.setAutoResizeMode(0);// JTable.AUTO_RESIZE_OFF
	        } else {
	          table.setAutoResizeMode(2);// JTable.AUTO_RESIZE_ALL_COLUMNS
	        }
	      }
	    }
	 }



}
