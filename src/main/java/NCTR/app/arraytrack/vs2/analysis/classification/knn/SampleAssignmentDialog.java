/*
 * Lets the user split a table's samples (its columns, or its rows) into numbered classes before
 * classification parameters are chosen. Sample node objects move between an unassigned list and a
 * two-level tree made of a hidden root, class nodes named "Class n" and sample leaves. A
 * caller-supplied map from sample name to class number is kept in step with the tree, and it is
 * read at startup to rebuild earlier assignments. Next needs at least two classes, closes the
 * dialog and opens the parameter dialog with this instance. setValidationTree copies the classes
 * into the training tree, and getSamplesData turns a tree's samples into names, class numbers and
 * data vectors for a Parameters object.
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

/**
 * Acts as its own listener for every button, both check boxes and the search field, and
 * actionPerformed dispatches on the action command string.
 */
public class SampleAssignmentDialog extends JDialog implements ActionListener, KeyListener
{
	/**
	 * Button texts double as action commands; the two arrow buttons show only icons, so their
	 * commands are set explicitly from ASSIGNSAMPLESTOCLASS and REMOVESAMPLESFROMCLASS.
	 */
	private static final String NEXT = "Next >>";
	private static final String RESET = "Reset";
	private static final String CANCEL = "Cancel";	
	private static final String NEWCLASS = "New Class >>";	
	private static final String BYCOLUMN = "Column-wised samples";	
	private static final String SORT = "Sort";	
	private static final String ASSIGNSAMPLESTOCLASS = "Assign samples to a class";	
	private static final String REMOVESAMPLESFROMCLASS = "Remove samples from a class";	
	private static final String REVERSESELECTION = "Reverse Selections";

	/*
	 * number of Classes 
	 */
	private int m_NumberofClass = 0;  // Classes

	/**
	 * Passed unchanged to ParameterDialog when Next is pressed.
	 */
	private String m_Cmd;
	/**
	 * True makes each column label a sample and each row a gene; false swaps the roles.
	 */
	boolean m_bByColumn =  true;
	JCheckBox jcb_Sort = null; 
	JTextField jtf_search=null;
	ClassificationFrame m_parentFrame = null;

	JList jlist_unassigned_Samples;
	/**
	 * The caller's map, changed in place: keys are sample names as displayed and values are
	 * 1-based class numbers matching the "Class n" nodes, so samples with equal names share one
	 * entry.
	 */
	private HashMap<String, Integer> sample_class_Map; 
	private ArrayList<String> row_labels;
	private ArrayList<String> col_labels;
	/**
	 * One array per table row; getSamplesData reads rows or columns of it depending on
	 * m_bByColumn.
	 */
	private ArrayList<double[]> data;

	/*
	 * All samples are assigned to classes. Each class is a tree node. 
	 * A tree node of root is the class (2 levels)
	 * jtree_root_assignedClasses has all the class nodes and each of them contains sample nodes
	 */
	private ClassificationTreeNode jtree_root_assignedClasses = new ClassificationTreeNode("jtree_root_assignedClasses");	
	private DefaultTreeModel treeModel_assignedClasses = new DefaultTreeModel(jtree_root_assignedClasses);
	private JTree jtree_assignedClasses = new JTree(treeModel_assignedClasses);	
	/*
	 * training class tree
	 */
	private ClassificationTreeNode jtree_root_trainingClasses = new ClassificationTreeNode("jtree_root_training_classes");	
	private DefaultTreeModel treeModel_trainingClasses = new DefaultTreeModel(jtree_root_trainingClasses);
	private JTree jtree_trainingClasses = new JTree(treeModel_trainingClasses);	

	/*
	 * validation class tree
	 */
	private ClassificationTreeNode jtree_root_validationClasses = new ClassificationTreeNode("jtree_root_validation_classes");	
	private DefaultTreeModel treeModel_validationClasses = new DefaultTreeModel(jtree_root_validationClasses);
	private JTree jtree_validationClasses = new JTree(treeModel_validationClasses);	

	/**
	 * The list displays sortedModel, a view over unsortedModel, while every addition and removal
	 * is made on unsortedModel.
	 */
	private SortedListModel sortedModel;
	private DefaultListModel unsortedModel; 

	/*
	 * JLabel to hold the summary of classes
	 */
	private JLabel jl_summaryClasses;

	/**
	 * setSamplesData restores the map's assignments before initialize builds the layout, which is
	 * why resetClassSummary checks for a null label. initialize ends with setVisible(true) on this
	 * modal dialog, so the constructor returns only after the dialog is disposed.
	 */
	public SampleAssignmentDialog(ClassificationFrame mframe,
			ArrayList<String> rows, ArrayList<String> columns, ArrayList<double[]> data, String cmd,  HashMap<String, Integer> classMap)
	{
		super(mframe, "Sample Classes Assignment", true);

		m_parentFrame = mframe;

		sample_class_Map = classMap;
		row_labels = rows;
		col_labels = columns;
		this.data =  data; 
		unsortedModel = new DefaultListModel();
		sortedModel = new SortedListModel(unsortedModel);

		// set jtree for assigned classes
		jtree_assignedClasses.setRootVisible(false);
		jtree_assignedClasses.setShowsRootHandles(true);
		// Restricts multi-selection to sample nodes, so a class node can be selected only on its
		// own.
		jtree_assignedClasses.setSelectionModel(new myTreeSelectionModel());		

		jlist_unassigned_Samples = new JList();
		jlist_unassigned_Samples.setModel(sortedModel);
		jlist_unassigned_Samples.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_Cmd = cmd;

		// Has to follow the list and tree setup above, because restoring assignments selects list
		// rows and tree paths.
		setSamplesData();	

		initialize();
	}

	/**
	 * The new instance is not kept; construction blocks until the modal dialog closes, and
	 * assignments reach the caller through the shared class map.
	 */
	public static void showSampleAssignmentDialog(ClassificationFrame mframe, 
			ArrayList<String> rows,
			ArrayList<String> columns, ArrayList<double[]> data, String cmd,  HashMap<String, Integer> classMap)
	{
		new SampleAssignmentDialog(mframe, rows, columns, data, cmd, classMap);
	}

	public JTree getTrainingClassesTree()
	{
		return this.jtree_trainingClasses;
	}

	public JTree getTestClassesTree()
	{
		return this.jtree_validationClasses;
	}



	/**
	 * Counts leaves of the training tree, which setValidationTree fills.
	 */
	public int getTrainingSamples()
	{
		return jtree_root_trainingClasses.getLeafCount();
	}

	/**
	 * All three key events rerun the search, so the selection follows the field's text after each
	 * keystroke.
	 */
	public void keyTyped(KeyEvent e)
	{
		processInput(e);
	}

	public void keyPressed(KeyEvent e)
	{
		processInput(e);
	}

	public void keyReleased(KeyEvent e)
	{
		processInput(e);
	}

	/**
	 * Selects each unassigned sample whose displayed name matches the field text, with * as a
	 * wildcard and a match anywhere in the name. For "ab*c" the pattern becomes ".*ab.*c.*", which
	 * matches "xab12c"; other regex characters keep their regex meaning.
	 */
	private void processInput(KeyEvent e){
		String str=jtf_search.getText().trim();

		// Clearing first means an empty field leaves nothing selected instead of the previous
		// matches.
		jlist_unassigned_Samples.clearSelection();

		if(str.length()<1)
			return;

		//Need to replace to "*" to ".*" to make pattern work
		str=".*"+str.replaceAll("\\*", ".*")+".*";

		// Indices are taken from the displayed sorted model so they agree with the list's
		// selection indices; both models have the same size.
		for(int i=0;i<unsortedModel.getSize();i++){
			try{
				// An invalid pattern fails on every element and is ignored each time, leaving
				// nothing selected.
				if(sortedModel.getElementAt(i).toString().matches(str))
					jlist_unassigned_Samples.addSelectionInterval(i, i);
			}catch(PatternSyntaxException ex){
				//this exception is triggered when wrong or empty pattern is present
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if (cmd.equals(NEWCLASS))
		{
			addNewClass();
		}
		else if (cmd.equals(BYCOLUMN))
		{
			// Switching between rows and columns changes the whole sample set, so all assignments
			// and classes are dropped.
			m_bByColumn = !m_bByColumn;
			resetSamples();
		}
		else if (cmd.equals(SORT))
		{
			// Only the displayed order changes; unsortedModel keeps its order.
			sortedModel.setSorted(jcb_Sort.isSelected());
		}
		else if (cmd.equals(RESET))
		{
			resetSamples();			
		}
		else if (cmd.equals(CANCEL))
		{
			dispose();
		}
		else if (cmd.equals(REMOVESAMPLESFROMCLASS))
		{
			removeSamplesFromClass();
		}
		else if (cmd.equals(ASSIGNSAMPLESTOCLASS))
		{
			insertSamplesIntoClass();
		}
		else if (cmd.equals(NEXT))
		{
			// Zero classes gets its own message before the two-class minimum is checked.
			if(jtree_root_assignedClasses.getChildCount() == 0)   // no classes are assigned
			{
				JOptionPane.showMessageDialog(this, "No samples are assigned to classes.");
				return;
			}

			if(jtree_root_assignedClasses.getChildCount() < 2)   // fewer than 2 classes
			{
				JOptionPane.showMessageDialog(this, "Number of sample classes is less than 2.");
				return;
			}					

			// The dialog is disposed before the next one opens, but this instance is still passed
			// on so its trees and getters stay reachable.
			dispose();
			//call the parameter dialog
			ParameterDialog.showParameterDialog(this, m_Cmd);			
		}
		else if(cmd.equals(REVERSESELECTION)){
			reverseSelections();
		}
	}

	/**
	 * Inverts the list selection: every row not in the old selection is selected. With 5 rows and
	 * rows 1 and 3 selected, rows 0, 2 and 4 end up selected.
	 */
	private void reverseSelections(){
		int numUnsigned=jlist_unassigned_Samples.getModel().getSize();
		int[] sels=jlist_unassigned_Samples.getSelectedIndices();
		boolean select;
		jlist_unassigned_Samples.clearSelection();
		for(int i=0;i<numUnsigned;i++){
			select=true;

			if(sels!=null){
				for(int j=0;j<sels.length;j++){
					if(i==sels[j]){
						select=false;
						break;
					}
				}
			}
			if(select){
				jlist_unassigned_Samples.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Moves the selected sample nodes to the end of the unassigned list and drops their map
	 * entries. It then deletes classes left empty and renumbers the rest, so class numbers stay
	 * 1..n with no gaps.
	 */
	private void removeSamplesFromClass()
	{
		if(jtree_root_assignedClasses.getChildCount() == 0)  // no assigned samples
		{
			JOptionPane.showMessageDialog(this, "No assigned samples");
			return;
		}

		if(jtree_assignedClasses.getSelectionCount() == 0)  // nothing selected in the tree
		{
			JOptionPane.showMessageDialog(this, "Please select assigned samples");
			return;
		}
		else
		{
			// Rows are resolved into nodes before anything is removed, because removing nodes
			// changes the row numbers of later rows.
			int [] treerows = jtree_assignedClasses.getSelectionRows();
			TreePath path;
			ClassificationTreeNode node;
			ArrayList<ClassificationTreeNode> selNode = new ArrayList<ClassificationTreeNode>();
			for(int i=0; i<treerows.length; i++)
			{
				path = jtree_assignedClasses.getPathForRow(treerows[i]);
				node = (ClassificationTreeNode) path.getLastPathComponent();	

				// Level 0 is the hidden root and level 1 a class, so only sample nodes at level 2
				// are moved.
				if(node.getLevel() < 2) continue;
				selNode.add(node);

			}

			boolean removed = false;
			for(int i=0; i<selNode.size(); i++)
			{
				treeModel_assignedClasses.removeNodeFromParent(selNode.get(i));	
				unsortedModel.addElement(selNode.get(i));
				sample_class_Map.remove(selNode.get(i).toString());
				removed = true;
			}			

			if(!removed)
			{
				JOptionPane.showMessageDialog(this, "Please select assigned samples");
				return;								
			}
			else
			{
				removed = false;
				// The i-- re-examines the same index after a removal, since the later classes
				// shift down by one.
				for(int i=0; i<jtree_root_assignedClasses.getChildCount(); i++)
				{
					if(jtree_root_assignedClasses.getChildAt(i).getChildCount() == 0)
					{						
						m_NumberofClass--;												
						treeModel_assignedClasses.removeNodeFromParent((ClassificationTreeNode)jtree_root_assignedClasses.getChildAt(i));	
						removed = true;
						i--;
					}
				}

				// Example: with classes 1, 2 and 3 and class 2 emptied, the old Class 3 becomes
				// "Class 2" and its samples' map values change from 3 to 2, matching
				// m_NumberofClass, which is now 2.
				if(removed)
				{
					int nClasses = jtree_root_assignedClasses.getChildCount();
					for(int classIndex=0; classIndex<nClasses; classIndex++ )
					{
						ClassificationTreeNode classNode = (ClassificationTreeNode) treeModel_assignedClasses.getChild(jtree_root_assignedClasses, classIndex);												
						classNode.setUserObject("Class "+(classIndex+1));
						Integer newID = new Integer(classIndex+1);
						for(int j=0; j<classNode.getChildCount(); j++)
						{
							sample_class_Map.put(classNode.getChildAt(j).toString(), newID);
						}
					}					
				}	
				resetClassSummary();
			}
		}
	}

	/**
	 * With no class yet, the selected samples start Class 1; otherwise they go into the class
	 * selected in the tree.
	 */
	private void insertSamplesIntoClass()
	{
		if(jlist_unassigned_Samples.getModel().getSize() == 0)   // no unassigned samples
		{
			JOptionPane.showMessageDialog(this, "No unassigned samples.");
			return;
		}

		if(jlist_unassigned_Samples.isSelectionEmpty())  // no samples has been selected
		{
			JOptionPane.showMessageDialog(this, "No unassigned samples are selected.");
			return;			
		}

		if (jtree_root_assignedClasses.isLeaf())     
		{			
			addNewClass();
			return;			
		}
		
		addExistingClass();
	}
	
	/**
	 * Needs exactly one selected tree row, and that row must be a class node. The class number is
	 * parsed from the second word of the node label, so the "Class n" label format has to be kept.
	 */
	private void addExistingClass()
	{
		Object [] sel = jlist_unassigned_Samples.getSelectedValues();
		int[] rows = jtree_assignedClasses.getSelectionRows();
		if(rows == null || rows.length > 1 || rows.length == 0)
		{
			JOptionPane.showMessageDialog(this, "Please select a class node");
			return;		
		}
		
		TreePath path = jtree_assignedClasses.getPathForRow(rows[0]);
		ClassificationTreeNode node = (ClassificationTreeNode)path.getLastPathComponent();
		if(node.getLevel() > 1)
		{
			JOptionPane.showMessageDialog(this, "Please select a class node");
			return;		
		}
		
		String[] tmpStr = node.getUserObject().toString().split(" ");
		Integer classID = Integer.valueOf(tmpStr[1]);
		for (int i = 0; i < sel.length; i++)
		{
			
			// The list element itself becomes the tree child, so the same node object moves from
			// list to tree.
			treeModel_assignedClasses.insertNodeInto((ClassificationTreeNode) sel[i], node, node.getChildCount());

			unsortedModel.removeElement(sel[i]);
			sample_class_Map.put(sel[i].toString(), classID);			
		}

		jtree_assignedClasses.expandPath(path);
		resetClassSummary();		
	}	

	private void resetSamples()
	{				
		// Clearing the map first means setSamplesData restores nothing, so every sample returns to
		// the list and the class tree and counter start empty.
		sample_class_Map.clear();
		setSamplesData();
		jtree_root_assignedClasses.removeAllChildren();
		treeModel_assignedClasses.reload();	
		m_NumberofClass = 0;
		resetClassSummary();
	}

	/**
	 * Creates "Class n+1" from the selected samples, appends it after the existing classes and
	 * selects it, so later assign clicks add to this class.
	 */
	private void addNewClass()
	{
		if (jlist_unassigned_Samples.getModel().getSize() == 0)
		{
			JOptionPane.showMessageDialog(this, "No unassigned samples!");
			return;
		}

		if (jlist_unassigned_Samples.isSelectionEmpty())
		{
			JOptionPane.showMessageDialog(this, "No unassigned samples are selected!");
			return;
		}

		Object[] sel = jlist_unassigned_Samples.getSelectedValues();

		// The counter has to equal the number of class nodes, since it both names the new class
		// and is the value stored in the map.
		m_NumberofClass++;
		ClassificationTreeNode newNode = new ClassificationTreeNode("Class "
				+ m_NumberofClass);
		for (int i = 0; i < sel.length; i++)
		{
			// Samples are added to the new node before the node itself joins the model.
			treeModel_assignedClasses.insertNodeInto((ClassificationTreeNode) sel[i], newNode, newNode
					.getChildCount());

			unsortedModel.removeElement(sel[i]);
			sample_class_Map.put(sel[i].toString(), new Integer(m_NumberofClass));
		}

		treeModel_assignedClasses.insertNodeInto(newNode,
				jtree_root_assignedClasses, jtree_root_assignedClasses
				.getChildCount());

		jtree_assignedClasses.expandPath(new TreePath(newNode.getPath()));
		jtree_assignedClasses.setSelectionPath(new TreePath(newNode.getPath()));

		resetClassSummary();
	}

	/**
	 * Builds the layout: the unassigned list on the left, the class buttons in the middle, the
	 * class tree with its summary on the right, and search plus Next/Cancel at the bottom. It then
	 * centres the dialog and shows it; because the dialog is modal, setVisible does not return
	 * until it is disposed.
	 */
	void initialize()
	{

		this.setResizable(false);

		jtree_trainingClasses.setRootVisible(false);		
		jtree_validationClasses.setRootVisible(false);		

		//		 the label to hold all the classes 
		jl_summaryClasses = new JLabel();
		jl_summaryClasses.setPreferredSize(new Dimension(200, 30) );

		JScrollPane jScrollPaneTmp;
		Dimension size = new Dimension(350, 400);

		jcb_Sort = new JCheckBox(SORT);
		jcb_Sort.addActionListener(this);
		JCheckBox jcb_ByColumn = new JCheckBox(BYCOLUMN);
		jcb_ByColumn.setSelected(m_bByColumn);
		jcb_ByColumn.addActionListener(this);
		JButton jButtonTmp;
		JLabel jl_Label;
		JPanel jp_Bottom, jp_Tmp, jp_Center;

		// ############### the Left
		// jp_Tmp has jl_Label, jcb_ByColumn and jcb_Sort
		jp_Tmp = new JPanel(new BorderLayout());
		jl_Label = new JLabel("Unassigned Samples:");
		jl_Label.setPreferredSize(new Dimension(150, 30));
		jp_Tmp.add(jl_Label, BorderLayout.WEST);
		jp_Tmp.add(jcb_ByColumn, BorderLayout.CENTER);
		jp_Tmp.add(jcb_Sort,  BorderLayout.EAST);
		JPanel jp_Left = new JPanel(new BorderLayout());  
		jp_Left.add(jp_Tmp, BorderLayout.NORTH);
		jScrollPaneTmp = new JScrollPane(jlist_unassigned_Samples);
		jScrollPaneTmp.setPreferredSize(size);
		jp_Left.add(jScrollPaneTmp, BorderLayout.CENTER);

		// ###########adding the Right pane
		JPanel jp_Right = new JPanel(new BorderLayout());
		JPanel jp_tmp = new JPanel(new BorderLayout());
		jl_Label = new JLabel("<html><font color=\"black\">Assigned Samples</font> <font color=\"green\">(Class 1/negative; class 2/positive)</font></html>");
		jp_tmp.add(jl_Label, BorderLayout.NORTH);
		jp_Right.add(jp_tmp, BorderLayout.NORTH);
		
		jp_tmp.add(jl_summaryClasses, BorderLayout.SOUTH);
		jScrollPaneTmp = new JScrollPane(jtree_assignedClasses);
		jScrollPaneTmp.setPreferredSize(size);

		jp_Right.add(jScrollPaneTmp, BorderLayout.CENTER);

		//==================================================		

		//		 ################ center pane		
		jp_Center = new JPanel(new GridBagLayout());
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

		// Icons are loaded from the classpath through the class loader; the arrow buttons carry no
		// text.
		ImageIcon icon = new ImageIcon(
				ParameterDialog.class.getClassLoader().getResource(
						"NCTR/app/arraytrack/vs2/images/forward.gif"));
		jButtonTmp = new JButton (icon);
		jButtonTmp.setToolTipText(ASSIGNSAMPLESTOCLASS);
		jButtonTmp.setActionCommand(ASSIGNSAMPLESTOCLASS);
		jButtonTmp.addActionListener(this);
		c.gridy = 1;
		jp_Tmp.add(jButtonTmp, c);

		icon = new ImageIcon(
				ParameterDialog.class.getClassLoader().getResource(
						"NCTR/app/arraytrack/vs2/images/backward.gif"));
		jButtonTmp = new JButton (icon);
		jButtonTmp.setToolTipText(REMOVESAMPLESFROMCLASS);
		jButtonTmp.setActionCommand(REMOVESAMPLESFROMCLASS);
		jButtonTmp.addActionListener(this);
		c.gridy = 2;
		jp_Tmp.add(jButtonTmp, c);

		jButtonTmp = new JButton(RESET);
		jButtonTmp.addActionListener(this);
		c.gridy = 3;
		jp_Tmp.add(jButtonTmp, c);		

		// ###################################################
		//       the bottom pane: jp_Bottom
		JPanel jp_search = new JPanel();
		JButton jb_reverseSel=new JButton(REVERSESELECTION);
		jp_search.add(jb_reverseSel);
		jb_reverseSel.addActionListener(this);
		jp_search.add(new JLabel("  Select by pattern:")); 
		jtf_search=new JTextField("");
		jtf_search.addKeyListener(this);
		jp_search.add(jtf_search);
		jtf_search.setPreferredSize(new Dimension(100, 24));

		JPanel jp_button = new JPanel();
		jButtonTmp = new JButton(NEXT);
		jButtonTmp.addActionListener(this);
		jp_button.add(jButtonTmp);		

		jButtonTmp = new JButton(CANCEL);
		jButtonTmp.addActionListener(this);
		jp_button.add(jButtonTmp);

		jp_Bottom = new JPanel(new BorderLayout());
		jp_Bottom.add(jp_search, BorderLayout.WEST);
		jp_Bottom.add(jp_button, BorderLayout.EAST);

		// add all component to frame center 
		JPanel jp_upper = new JPanel(new GridBagLayout());
		// The same constraint object is reused; these settings let the three columns share the
		// width and fill the height.
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 1;
		jp_upper.add(jp_Left, c);
		c.gridx = 1;
		jp_upper.add(jp_Center, c);
		c.gridx = 2;
		jp_upper.add(jp_Right, c);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jp_upper, BorderLayout.CENTER);
		getContentPane().add(jp_Bottom, BorderLayout.SOUTH);

		// First summary now that the label exists; classes restored during construction were not
		// shown before this point.
		resetClassSummary();

		pack();

		// center the dialog on the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: a 1920-wide screen and an 800-wide dialog give x = 960 - 400 = 560.
        Dimension msize=this.getSize();
        this.setLocation((int) (screenSize.width / 2 - msize.getWidth()/2),
                (int) (screenSize.height / 2 - msize.getHeight()/2));
        
		this.setVisible(true);
	}

	protected int getAssignedSamples()
	{
		return this.jtree_root_assignedClasses.getLeafCount();
	}
	/**
	 * Reads the training tree, so it stays zero until setValidationTree has run.
	 */
	protected int getNumOfClasses()
	{
		return this.jtree_root_trainingClasses.getChildCount();
	}

	/**
	 * Rebuilds the training tree as a copy of the assigned classes by cloning each class node and
	 * each sample node, and empties the validation tree. Class order, and so the class numbers
	 * getSamplesData derives, matches the assigned tree.
	 */
	protected void setValidationTree()
	{
		jtree_root_trainingClasses.removeAllChildren();
		treeModel_trainingClasses.reload();

		jtree_root_validationClasses.removeAllChildren();
		treeModel_validationClasses.reload();
		for(int i=0; i<jtree_root_assignedClasses.getChildCount(); i++)
		{
			ClassificationTreeNode node = (ClassificationTreeNode)jtree_root_assignedClasses.getChildAt(i);
			ClassificationTreeNode cnode = (ClassificationTreeNode) node.clone();
			treeModel_trainingClasses.insertNodeInto(cnode, jtree_root_trainingClasses, jtree_root_trainingClasses.getChildCount());

			
			int mcount = node.getChildCount();

			for(int j=0; j<mcount; j++)
			{
				ClassificationTreeNode mnode = (ClassificationTreeNode) node.getChildAt(j);
				ClassificationTreeNode tnode = (ClassificationTreeNode) mnode.clone();
				treeModel_trainingClasses.insertNodeInto(tnode, cnode, cnode.getChildCount());
			}
		}
		
		// Both trees hold the same number of classes here, so indexing the training tree with the
		// assigned tree's count stays in range.
		for(int i=0; i<jtree_root_assignedClasses.getChildCount(); i++)
		{
			ClassificationTreeNode node = (ClassificationTreeNode) jtree_root_trainingClasses.getChildAt(i);
			TreePath mpath = new TreePath(node.getPath());
			jtree_trainingClasses.expandPath(mpath);
		}
	}

	/**
	 * Refills the unassigned list with one node per column or per row, each holding its index into
	 * the table, then moves any sample already named in the map into its class.
	 */
	private void setSamplesData()
	{			

		unsortedModel.removeAllElements();

		if(m_bByColumn)  // bycolumn-- column as samples
		{
			for(int i=0; i<col_labels.size(); i++)
			{
				unsortedModel.addElement( new ClassificationTreeNode(col_labels.get(i), i));	

			}

		}
		else
		{
			for(int i=0; i<row_labels.size(); i++)
			{
				unsortedModel.addElement(new ClassificationTreeNode(row_labels.get(i), i));			
			}
		}

		/*
		 * select Samples been assigned
		 */
		for(int i=unsortedModel.size()-1; i>-1; i--)
		{

			// The loop runs backwards so that removing a matched sample does not shift the indices
			// still to be visited.
			Integer classID = sample_class_Map.get(unsortedModel.get(i).toString());
			if(classID != null)
			{
				// Selecting only this sample makes insertSamplesIntoClass move just this one.
				jlist_unassigned_Samples.setSelectedIndex(i);
				ClassificationTreeNode parent = null;
				// Missing classes are created up to the stored number. Example: with no classes
				// yet and a stored 3, Class 1, 2 and 3 are created and the sample goes into Class
				// 3.
				if(classID > m_NumberofClass)  // class is not existed
				{
					for(int j=m_NumberofClass+1; j<=classID; j++)
					{
						m_NumberofClass++;
						parent = new ClassificationTreeNode("Class "
								+ m_NumberofClass);						
						treeModel_assignedClasses.insertNodeInto(parent,
								jtree_root_assignedClasses, jtree_root_assignedClasses
								.getChildCount());
						
					}				
				}
				else
					 parent = (ClassificationTreeNode) jtree_root_assignedClasses.getChildAt( classID - 1);
				
				jtree_assignedClasses.setSelectionPath(new TreePath(parent.getPath()));
				// A class now exists, so this reaches addExistingClass with the class path
				// selected just above.
				insertSamplesIntoClass();	
			}
		}
	}

	/**
	 * Builds text such as "class 1:(4)  class 2:(3)  " with the sample count of each class, and an
	 * empty string when there are no classes.
	 */
	private void resetClassSummary()
	{
		// The label is still null while the constructor restores assignments, before initialize
		// runs.
		if(jl_summaryClasses!= null)
		{		
			String title = ""; 
			int nT = jtree_root_assignedClasses.getChildCount();
			if(nT > 0 )
			{			
				for(int i=0; i< nT; i++)
				{
					int nC = jtree_root_assignedClasses.getChildAt(i).getChildCount();
					title += "class " + (i+1) +":(" + nC +")  ";
				}
			}
			
			jl_summaryClasses.setText(title );			
		}		
	}

	/**
	 * Empties only the assigned tree; the map and the class counter are left as they are.
	 */
	void clearRelatedTrees()
	{		
		jtree_root_assignedClasses.removeAllChildren();
		treeModel_assignedClasses.reload();		
	}	


	public int getNumOfTestSample()
	{
		return this.jtree_root_validationClasses.getLeafCount();
	}	

	/**
	 * Fills p from the training tree when TorV is 'T' and from the validation tree otherwise:
	 * sample names, 1-based class numbers taken from the class position in that tree, one data
	 * vector per sample, and gene IDs from the other axis's labels. The lists are handed to p
	 * empty and filled afterwards.
	 */
	protected void getSamplesData(Parameters p, char TorV)
	{

		ArrayList<String> name_Samples = new ArrayList<String>();
		p.setSampleIDs(name_Samples, TorV);			

		ArrayList<String> geneIDs = new ArrayList<String>();
		p.setGeneIDs(geneIDs);

		ArrayList<Integer> classID_Samples = new ArrayList<Integer>();
		p.setClassIDs(classID_Samples, TorV);

		ArrayList<double[]> selData = new ArrayList<double[]>();
		p.setDataSet(selData, TorV);

		ClassificationTreeNode topTree = null;
		if(TorV == 'T')
		{
			topTree = jtree_root_trainingClasses;
		}	
		else
		{
			topTree = jtree_root_validationClasses;
		}

		int count = topTree.getChildCount();
		ClassificationTreeNode node;
		ClassificationTreeNode mnode;
		int i, j;
		int mcount = 0;
		// Maps each sample's table index to its class position; samples not in the tree get no
		// entry and are skipped below.
		HashMap<Integer, Integer> classSet = new HashMap<Integer, Integer> ();
		for(i=0; i<count; i++)
		{
			node = (ClassificationTreeNode) topTree.getChildAt(i);
			mcount = node.getChildCount();
			for(j=0; j<mcount; j++)
			{
				mnode = (ClassificationTreeNode) node.getChildAt(j);
				classSet.put(new Integer(mnode.getID()), new Integer(i + 1));
			}
		}
 
		double[] tmp, tmp2;
		Integer tmpint;

		// Each table row is a sample; samples come out in table order rather than tree order, and
		// each chosen row is copied.
		if(m_bByColumn == false)  // data set is row-wised
		{			
			for(i=0; i<data.size(); i++)
			{
				tmp = (double[]) data.get(i);
				tmp2 = new double[tmp.length];

				tmpint = classSet.get(new Integer(i));
				if(tmpint != null)
				{
					name_Samples.add(row_labels.get(i));
					classID_Samples.add(tmpint);	

					for(j=0; j<tmp.length; j++)
					{
						tmp2[j] = tmp[j];
					}

					selData.add(tmp2);
				}				
			}

			for(i=0; i < col_labels.size(); i++)
			{				
				geneIDs.add(col_labels.get(i));
			}


		}
		else  // data set is column-wised meaning each column is a sample
		{
			// Column mode takes the column count from the first row, so data needs at least one
			// row and every row at least that many values.
			tmp = data.get(0);    // get the number of columns
			int size = tmp.length;
			double[] dtmp;
			for(i=0; i<size; i++)  // number of columns (samples)
			{
				dtmp = new double[data.size()];
				tmpint = classSet.get(new Integer(i));

				if(tmpint != null)
				{
					name_Samples.add(col_labels.get(i));
					classID_Samples.add(tmpint);


					// Example: in a 3x4 table, sample index 2 yields the vector {data[0][2],
					// data[1][2], data[2][2]}.
					for(j=0; j<data.size(); j++)      // get each rows of ith column
					{
						tmp = (double[]) data.get(j);
						dtmp[j] = tmp[i];
					}
					selData.add(dtmp);
				}
			}

			for(i=0; i < row_labels.size(); i++)
			{				
				geneIDs.add(row_labels.get(i));
			}

		}

	}

	/**
	 * Allows several nodes to be selected together only when all of them are samples, so a class
	 * node can be selected only as a single path.
	 */
	class myTreeSelectionModel extends DefaultTreeSelectionModel
	{
		public myTreeSelectionModel()
		{
			super();
			setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}

		/**
		 * A single path added to an empty selection is always allowed; otherwise every added path
		 * must be a sample at level 2 or deeper, and any null path refuses the whole batch.
		 */
		protected boolean canPathsBeAdded(TreePath[] paths) {

			if(paths != null){
				if(super.canPathsBeAdded(paths) == false)
				{
					return false;
				}

				for(int ix = 0; ix < paths.length; ix++ ) {
					if(paths[ix] == null )
						return false;
				}

				if(paths.length == 1 && getSelectionCount() == 0) return true;

				TreePath path;
				ClassificationTreeNode node;
				for(int i=0; i<paths.length; i++)
				{
					path = (TreePath) paths[i];
					node = (ClassificationTreeNode) path.getLastPathComponent();

					if(paths[i] == null || node.getLevel() < 2) return false;

				}
				return true;
			}
			else
				return false;
		}

		/**
		 * A batch refused by canPathsBeAdded is dropped entirely, leaving the selection unchanged.
		 */
		public void addSelectionPaths(TreePath[] paths)
		{
			if(paths != null){
				if(canPathsBeAdded(paths)){
					super.addSelectionPaths(paths);
				}
			}
		}

		/**
		 * A multi-path selection holding a null, root or class node is ignored entirely; a single
		 * path always passes through, which is how a class node gets selected.
		 */
		public void setSelectionPaths(TreePath[] paths)
		{
			ClassificationTreeNode node;
			if(paths != null && paths.length > 1){
				for(int ix = 0; ix < paths.length; ix++) {
					if(paths[ix] == null )
						return;
					node = (ClassificationTreeNode) paths[ix].getLastPathComponent();
					if(node.getLevel() < 2 ) return; 
				}
			}

			super.setSelectionPaths(paths);
		}

	}


	public static void main(String[] argv)
	{		

		
	}


}
