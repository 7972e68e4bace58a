/*
 * A Swing dialog that sets up an SVM prediction on a loaded data matrix. The user chooses whether
 * rows or columns are the samples (ROW_COL) and picks a model, either an "SVM…" node already in
 * the tree or a model file browsed from disk. On Prediction, doPrediction loads the model with
 * libsvm and turns the matrix into svm_node arrays. It then applies any "#Scale" min/max block
 * found in the model file, sends the listener a "PredNode1" or "PredNode2" restore message, and
 * starts a PredictionData thread that later sends its own "PREDRES" event. The button and checkbox
 * listeners only set ROW_COL and PREDPROB, which doPrediction reads when it runs.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

public class PredictionDialog extends JDialog
{
    File predFile;
    /**top level tree node on the tree panel*/
    treeNode ROOT;
    JList  listDatFiles; /** list prediction data file*/
    /**
     * 0 means each column is a sample (the default, matching the preselected "By columns" radio);
     * 1 means each row is a sample.
     */
    int    ROW_COL = 0; 
    int    LOCALMODEL = 0; /**local or build-in model*/
    JTabbedPane tabPane;
    JList   modelList;
    /**
     * Row and column names filled by FileOperation.getData; data holds one double[] per row,
     * indexed by column.
     */
    ArrayList<String>  rows = new ArrayList<String>();
    ArrayList<String>  cols = new ArrayList<String>();
    JFrame  parentFrame = null;
    ArrayList<double[]> data = new ArrayList<double[]>(); /**data for prediciton*/
    /**
     * MODELARRAY (model file paths), idList (owning top-level node IDs) and the modelList entries
     * are appended together, so one list index selects the same model in all three.
     */
    ArrayList<String> MODELARRAY = new ArrayList<String>(); /**store opened model*/
    JTextField modelpath;
    ActionListener listener;
    ArrayList<String> idList =new ArrayList<String>();
    File             DATAFILE = null;
    /**
     * 1 requests probability estimates from PredictionData; 0 requests plain labels.
     */
    int PREDPROB = 0; /**disctionaly for prediction or with probility*/
    svm_model MODEL;
    String USERDIR = null;
    /*fire completion of the prediction
     * 
     */
    protected void fireCompletionNotification(String message) {
 
        ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_PERFORMED,message);	
   	    listener.actionPerformed(ae);
  }
    
    /**
     * Builds and shows the dialog at once; the JDialog(owner, title) form is modeless, so the
     * constructor returns while the dialog stays open.
     */
    public PredictionDialog(JFrame parentFrame, File predFile, treeNode root, ActionListener lis, String dir)
    {
      super(parentFrame,"Build SVM Model Dialog");
      this.parentFrame = parentFrame;
      this.listener    = lis;
      this.predFile    = predFile;
      this.ROOT        = root;
      this.USERDIR     = dir;
      buildDialog();
    }
    
    /**
     * Walks two levels below ROOT; each grandchild whose user object starts with "SVM" is listed,
     * and its parent's ID and its file path are recorded at the same index.
     */
    void getModelList()
    {
      modelList = new JList<>();
      DefaultListModel m = new DefaultListModel<>();
      modelList.setModel(m);
      Enumeration  nodeEnum  = ROOT.children();
      String parent          = null;
      while (nodeEnum.hasMoreElements())
      {
      	treeNode mnode = (treeNode)nodeEnum.nextElement();
      	parent = String.valueOf(mnode.getID());
      	
      	Enumeration childEnum = mnode.children();
      	while (childEnum.hasMoreElements())
      	{
          treeNode snode = (treeNode)childEnum.nextElement();
          String sname   = (String)snode.getUserObject();
          if (sname.startsWith("SVM"))
          {
          	idList.add(parent);
            m.addElement(sname);
            MODELARRAY.add(snode.getFileName());
          }
      	}
      }
    }
    
    /**
     * The list model must exist before setData casts it, and getModelList must create modelList
     * before it is wrapped in a scroll pane.
     */
    void buildDialog()
    {
      listDatFiles = new JList<>();
      DefaultListModel m = new DefaultListModel<>();
      listDatFiles.setModel(m);
      loadData();
      setData();
	  
      
      JPanel pall = new JPanel(new BorderLayout());
      pall.setBorder(new TitledBorder(new EtchedBorder(),"Prediction Data"));
      JScrollPane allscroll = new JScrollPane(listDatFiles);
      allscroll.setPreferredSize(new Dimension(450, 200));
      pall.add(allscroll,BorderLayout.CENTER);
    
      JPanel pradio = new JPanel();
      JRadioButton radio  = new JRadioButton("By rows");
      pradio.add(radio);
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(radio);
      radio.addActionListener(new buttonListener(1));
      // Preselected so the radio state matches ROW_COL's initial value of 0.
      radio  = new JRadioButton("By columns",null,true);
      pradio.add(radio);
      buttonGroup.add(radio);
      radio.addActionListener(new buttonListener(2));
      pall.add(pradio,BorderLayout.SOUTH);
          
      JPanel pmodel = new JPanel(new BorderLayout());
      pmodel.setBorder(new TitledBorder(new EtchedBorder(),"Select Model"));
      tabPane     = new JTabbedPane();
      JPanel     plocalModel = new JPanel();
      modelpath = new JTextField("",50);
      modelpath.setEditable(false);
      modelpath.setBackground(Color.white);
      JButton button = new JButton("Browse");
      button.addActionListener(new buttonListener(3));
      plocalModel.add(modelpath);
      plocalModel.add(button);
      JPanel popenModel = new JPanel(new BorderLayout());
      getModelList();
      JScrollPane modelscroll = new JScrollPane(modelList);
      modelscroll.setPreferredSize(new Dimension(450, 200));
      popenModel.add(modelscroll,BorderLayout.CENTER);
      
      // Tab order sets the indices that checkInput and doPrediction test: 0 is Opened Models, 1 is
      // Load Model.
      tabPane.addTab("Opened Models ",popenModel);
      tabPane.addTab("Load Model",plocalModel);
      
      pmodel.add(tabPane,BorderLayout.CENTER);
     
      //button
      JPanel buttonPanel = new JPanel();
      button = new JButton("Prediction");
      button.addActionListener(new buttonListener(4));
      buttonPanel.add(button);
      
      JCheckBox check = new JCheckBox("with probability?");
      check.addItemListener(new checkBoxListener());
      button = new JButton("Cancel");
      button.addActionListener(new buttonListener(5));
      buttonPanel.add(button);
    
     
      //layout 
      Container content = getContentPane();
      content.setLayout(new BorderLayout());
      
      content.add(pall,BorderLayout.NORTH);
      content.add(pmodel,BorderLayout.CENTER);
      content.add(buttonPanel,BorderLayout.SOUTH);
      pack();
      //set location
      Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
      Dimension  msize = getSize();
      // Centres the packed dialog; for example, a 1920x1080 screen and a 500x600 dialog give a
      // location of (710, 240).
      setLocation((int)(screenSize.width/2-msize.getWidth()/2),(int)(screenSize.height/2-msize.getHeight()/2));
      setResizable(false);
      this.setDefaultLookAndFeelDecorated(true);
      setVisible(true);
    
    }
    
    void loadData()
    {
      //load data	
      FileOperation.getData(predFile.getAbsolutePath(), rows, cols, data, true);
      System.out.println("data size ="+data.size());
      double[] dd = (double[])data.get(0);
      System.out.println("data size data="+dd[2]);
    	
    }
    
    /**
     * Refills the displayed names after an orientation change: column names when ROW_COL is 0, row
     * names otherwise.
     */
    private void setData()
    {
      DefaultListModel m = (DefaultListModel)listDatFiles.getModel();
      m.removeAllElements();
      if (ROW_COL==0) //by columns
      {
      	for (int i=0;i<cols.size();i++)
      	  m.addElement((String)cols.get(i));
      }
      else{
      	for (int i=0;i<rows.size();i++)
      	  m.addElement((String)rows.get(i));	
      }	
    }
    
    void browseModel()
    {
   
      File mfile = FileOperation.showDialog("Select File", "Open", "Open file", 'O', parentFrame,USERDIR);
      if (mfile==null)
        return;
      modelpath.setText(mfile.getAbsolutePath());
    }
    
    /**
     * Only checks that a model is chosen on the active tab; whether the file is a readable model
     * is left to loadModel.
     */
    boolean checkInput()
    {
      //check model input
      int sel = tabPane.getSelectedIndex();
      if (sel==0)
      {
        DefaultListModel m=(DefaultListModel)modelList.getModel();
      
      	if (m.getSize()==0)
      	{
          SVMUtils.showErrorMessage(parentFrame,"No opened model");
          return false;	
      	}
      	if (modelList.getSelectedIndex()<0)
      	{
          SVMUtils.showErrorMessage(parentFrame,"Please select a model");
          return false;	
      	}
        
      }
      else{
        if (this.modelpath.getText().trim().equals(""))	
        {
           SVMUtils.showErrorMessage(parentFrame,"Please load a model");
           return false;	
        }	
      }
      
      return true;
    }
    
    /**
     * By columns, each column j becomes one sample whose feature i+1 is row i's value, so a 3-row,
     * 2-column matrix gives 2 samples of 3 nodes. By rows, each row becomes a sample of its own
     * length. Feature indices start at 1, as libsvm expects.
     */
    ArrayList<svm_node[]> getPredcitionData()
    {
      ArrayList<svm_node[]> predData = new ArrayList<svm_node[]>();	
      if (ROW_COL==0)//by columns
      {
      	System.out.println("data sel =column");
      	for (int j=0;j<cols.size();j++)
      	{
          svm_node[] x = new svm_node[data.size()];
      	  for (int i=0;i<data.size();i++)
      	  {
      	  	
            double[] dd    = (double[])data.get(i);
            x[i]           = new svm_node();
            x[i].index     = i+1;
            x[i].value     = dd[j];	
      	  }
      	  predData.add(x);
      	}
      	return predData;
      }
      
      //by rows
      for (int i=0;i<data.size();i++)
      {
      	double[] dd = (double[])data.get(i);
      	svm_node[] xx = new svm_node[dd.length];
      	for (int j=0;j<dd.length;j++)
      	{
          xx[j]          = new svm_node();
      	  xx[j].index    = j+1;
      	  xx[j].value    = dd[j];
      	}
      	predData.add(xx);
      }
      
      return predData;
    }
    
    /**
     * On failure MODEL is left unchanged and false makes doPrediction return before any message is
     * sent.
     */
    boolean loadModel(String mfile)
    {
      try
      {
        MODEL = svm.svm_load_model(mfile);
        return true;
      }
      catch(IOException ioe)
      {
      	SVMUtils.showErrorMessage(parentFrame,"Wrong model file:  "+ioe.getMessage());
        return false;
      }
    }
    
    /**
     * The model is loaded and scaling is checked before a prediction ID is drawn, so a failed
     * attempt uses no ID. The PredNode message reaches the listener before the worker starts, and
     * so before its PREDRES event. An example message is "PredNode1&<data path>&3&0&5": model node
     * 3, by columns, prediction 5.
     */
    void doPrediction()
    {
      String  modelFile = null; 
      int sel = tabPane.getSelectedIndex();
      String message;
      if (sel==0)
      {
        modelFile = (String)MODELARRAY.get(modelList.getSelectedIndex());
        /**save restore info: PredNode1, predFile, modelID, ROW_COL*/
    	message   = "PredNode1&"+predFile.getAbsolutePath()+"&"+idList.get(modelList.getSelectedIndex())+"&"+ROW_COL; 
      }
      else{
      	modelFile    = modelpath.getText().trim();
      	message   = "PredNode2&"+predFile.getAbsolutePath()+"&"+modelpath.getText().trim()+"&"+ROW_COL; 
      }
     
      if (!loadModel(modelFile))
    	    return;
      ArrayList<svm_node[]> predData = getPredcitionData();
      
      if (!checkScaleOrNot(predData,modelFile))//check range scale or not
    	 return;
      int predid = treeNode.getPredictionNum(); 
      /**save restore info: PredNode1, predFile, modelID, ROW_COL, predictionID*/
      message = message+"&"+predid; 
      fireCompletionNotification(message);//fire to tell prediction node
      // Sample names follow the orientation, so columns when ROW_COL is 0, keeping name i paired
      // with sample i.
      PredictionData pd = new PredictionData(predid,ROW_COL==0?cols:rows,MODEL,predData,PREDPROB,listener, predFile.getAbsolutePath());
      pd.start();
    }
    
    /**
     * Returns true with the data unchanged when the model file has no line starting with "#Scale".
     * Otherwise each later line is read as "name\tmin\tmax". The variable count and names must
     * match the features in order, and features are rows when samples are columns. Each value v
     * then becomes (v-min)/(max-min) in place, so with min 2 and max 6, a value of 5 becomes 0.75.
     */
    boolean checkScaleOrNot(ArrayList<svm_node[]> pdata, String mfile)
    {
      try
      {
      	BufferedReader fp =new BufferedReader(new InputStreamReader(new FileInputStream(new File(mfile))));
      	String s;
      	boolean exist = false;
      	// Reading continues from this same reader, so only lines after the "#Scale" marker are
      	// parsed as scale entries.
      	while((s=fp.readLine())!=null)
      	{
      		if (s.startsWith("#Scale"))
      		{
      		  exist = true;
      		  break;
      		}	
      	}
      	if (!exist)
      	{
      	  fp.close();
      	  return true;
      	}
      	ArrayList<String > varName = new ArrayList<String>(); 
      	ArrayList<double[] > scales = new ArrayList<double[]>();
      	while((s=fp.readLine())!=null)
      	{
      	  StringTokenizer st = new StringTokenizer(s,"\t");
      	  varName.add(st.nextToken());
      	  double[] tmp = new double[2];
      	  tmp[0]       = Double.parseDouble(st.nextToken());
      	  tmp[1]       = Double.parseDouble(st.nextToken());
      	  scales.add(tmp);
      	}
      	//check variables and scale
        int ntest         = ROW_COL==0?rows.size():cols.size();
        
        if (ntest != varName.size())
        {
          SVMUtils.showErrorMessage(parentFrame,"Prediction data has different number of variables with model ");
          return false; 	
        }
        // Names are compared by position as well as count, so the same variables in a different
        // order are rejected.
        ArrayList<String> atest = ROW_COL==0?rows:cols;
      	for (int i=0;i<varName.size();i++)
      	{
      	  if (!varName.get(i).equals(atest.get(i)))
      	  {
            SVMUtils.showErrorMessage(parentFrame,"Variable mismatch. Prediction="+atest.get(i)+" Model="+ varName.get(i));
            return false;
      	  }
      	}
      	//do scale
      	for (int i=0;i<pdata.size();i++)
      	{
      	  svm_node[] snode = (svm_node[])pdata.get(i);	
      	  for (int j=0;j<snode.length;j++)
      	  {
      	    double[] dd = (double[])scales.get(j);
      	    // Scale entry j applies to feature j; this changes the arrays later handed to
      	    // PredictionData.
      	    snode[j].value = (snode[j].value-dd[0])/(dd[1]-dd[0]);
      	  }
      	}
      	return true;
      }
      catch(IOException ioe)
      {
      	System.out.println("Check scale error="+ioe.getMessage());
      	return false;
      }
    }
    
	/**
	 * One listener class serves all five buttons and dispatches on the id given at construction.
	 */
	class buttonListener implements ActionListener
	{
      int id;	
      public buttonListener(int id)
      {
    	 this.id = id;  
      }
      public void actionPerformed(ActionEvent e)
      {
      	switch(id)
      	{
      	  case 1:  //by rows
            ROW_COL = 1;
      		setData();
      		break;
      	  case 2:  //by columns
            ROW_COL = 0;
      		setData();
      		break;
      	  case 3:  //browse model
            browseModel();
      	      break;
      	  case 4:
      		if (checkInput())
      		{
            
      		  // dispose follows even when doPrediction returns early on a model or scaling error,
      		  // so the dialog closes either way.
      		  doPrediction();
      		  dispose();
      		}
      		break;
      	  case 5:
      	    dispose();
      	    break;
      	}
      }
	}
	
	/**
	 * Keeps PREDPROB in step with the checkbox state; doPrediction reads the value when Prediction
	 * is pressed.
	 */
	class checkBoxListener implements ItemListener
	{
      public void itemStateChanged(ItemEvent e)
      {
    	  if (e.getStateChange()==ItemEvent.SELECTED)
    	  {
    	    PREDPROB = 1; 
    	  }
    	  else {
  	        PREDPROB = 0;
  	      }    
      }	
	}
    
}
