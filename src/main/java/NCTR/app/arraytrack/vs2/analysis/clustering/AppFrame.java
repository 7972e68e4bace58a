/*
 * Runs the clustering window in one of four modes (hierarchical clustering by t-test or by
 * datasets, PCA, or K-means) as a desktop pane that holds table, cluster-tree and image
 * sub-windows. The mode is fixed at construction. It decides which toolbar buttons and menu items
 * stay visible, which static slot (m_Frame, m_PCAFrame or m_KmeansFrame) holds the instance, and
 * which branch LoadDataFile takes. Data comes from local files, from URLs parsed into string
 * grids, or from a file plus a column selection handed in by another window, and is shown as a
 * MyTableModel in a TableFrame. An analysis dialog or a background thread then runs on it. Static
 * fields carry the analysis settings between windows. The static working flags on Cluster,
 * KMeansDlg and PCADlg stop a second run and drive the stop button.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.util.FileUtilities;
import NCTR.util.RowColLabeledTabularData;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Registers itself as both action and property-change listener on its own buttons and menu items,
 * so actionPerformed and propertyChange dispatch on the event source or on the action command
 * string.
 */
public class AppFrame extends JFrame implements ActionListener,PropertyChangeListener{
	JDesktopPane desktop;
	/**
	 * The two hierarchical modes take the same path everywhere in this class except the
	 * flag-column offset in LoadDataFile.
	 */
	public enum NameOfMethod{HCA_BY_TTEST, HCA_BY_DATASETS, PCA, KMEANS};
	NameOfMethod m_Algorithm = NameOfMethod.HCA_BY_TTEST;
	/**
	 * One static slot per mode family, set at the end of jbInit and cleared in
	 * jMenuFileExit_actionPerformed. The openUrlFileTo* helpers build a frame only while their
	 * slot is null, so the slot also acts as a reuse check.
	 */
	public static AppFrame m_Frame = null, m_PCAFrame = null, m_KmeansFrame = null;
	
	/**
	 * Static, so every instance's file chooser opens in the folder from which the last file was
	 * picked.
	 */
	protected static File last_user_path = null;
	/**
	 * Created only in PCA mode and null otherwise. PcaFrame results are added here, and all of
	 * them are disposed when this frame exits.
	 */
	Vector<PcaFrame> m_pcaFrameList = null;
	/**
	 * Created only in K-means mode. The exit path disposes every entry.
	 */
	Vector<KmeansFrame> m_pcaKmeansFrameList = null;
	/**
	 * Cascade counter for getSubWindowLocaton: each call moves the next sub-window one step
	 * further by m_xOffset and m_yOffset. It is reset to zero on exit or when the cascade would
	 * leave the desktop.
	 */
	int m_wOffset = 0;
	static int m_xOffset = 30;
	static int m_yOffset = 30;
	
	/**
	 * Static analysis settings shared by every AppFrame and read at load time. m_FilterFlag
	 * selects the flag filter in removeAbscentFlag (0 means no filtering, and 1, 2 and 3 pick the
	 * row tests listed there). m_bAutoscale is passed to PCAEngine, and the m_Kmeans_* values go
	 * straight to callRdoKMeans.
	 */
	public static int m_method = 1, m_metric = 1;
	public static int m_Dissimilarity = 5;
	public static boolean m_bSortValue = true;
	public static boolean m_bUseFlagData = false;
	public static int m_FilterFlag = 0;
	public static boolean m_bNormalize = false;
	public static boolean m_bAutoscale = false;
	public static String m_Kmeans_Method = "Hartigan-Wong";
	public static int m_Kmeans_IterMax = 30;
	public static int m_Kmeans_numCenters = 5;
	public static int m_Kmeans_nStart = 1;
	/**
	 * actionPerformed compares against these strings. A menu item without an explicit action
	 * command reports its text, so items labelled with CLUSTERING, KMEANS, PCA, SAVE, SAVEAS,
	 * EXIT, IMPORT or OPENURL dispatch without further setup.
	 */
	final static String STOPCLUSTERING = "Stop Clustering";
	final static String OPENFILE = "Open";
	final static String CLUSTERING = "Hierarchical Cluster Analysis";
	final static String EXIT = "Exit";
	final static String SAVE = "Save";
	final static String SAVEAS = "Save As...";
	final static String IMPORT = "Import Data From Database...";
	final static String TRANSPOSE = "Transpose Table";
	final static String PCA = "Principal Component Analysis";
	final static String KMEANS = "K-Means";
	final static String CEL = "CEL";
	final static String OK = "OK";
	final static String CANCEL = "Cancel";
	final static String OPENURL = "Open URL...";
	JToolBar jToolBar = new JToolBar();
	JButton jOpenFile;
	JButton jStopThread;
	JButton jClustering;
	JButton jSaveFile;
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenuFile = new JMenu();
	JMenuItem jMenuFileExit = new JMenuItem(EXIT);
	ImageIcon imgOpen;
	ImageIcon imgSave;
	ImageIcon imgEnlarge;
	ImageIcon imgReduce;
	ImageIcon imgCluster;
	ImageIcon imgTable;
	ImageIcon imgFont;
	ImageIcon stopIcon;
	ImageIcon imgFitWindow;
	ImageIcon imgActualSize;
	ImageIcon imgTreeColor;
	ImageIcon imgTranspose;
	ImageIcon imgPCA;
	ImageIcon imgKMeans;	
	ImageIcon imgFitX;
	ImageIcon imgFitY;
	ImageIcon imgScaleXUp,imgScaleXDown;
	ImageIcon imgScaleYUp,imgScaleYDown;	
	
	JMenuItem jMenuOpen = new JMenuItem();
	JMenuItem jMenuOpenURL = new JMenuItem(OPENURL);
	JMenu jMenu_ClusterAnalysis = new JMenu(); 
	JMenuItem jMenuItem_ClusterAnalysis = new JMenuItem();
	JMenuItem jMenuItem_Kmeans = new JMenuItem();
	JMenuItem jMenuISave = new JMenuItem(SAVE);
	JLabel statusBar = new JLabel(" Ready");
	BorderLayout borderLayout1 = new BorderLayout();
	JMenuItem jMenuItem_SaveAs = new JMenuItem(SAVEAS); 
	JMenuItem jMenuItem_ImportDB; 
	JMenuItem jMenuItem_PCA;
	JMenuItem jMenuItem_ConvertCellFiles = new JMenuItem();
	JButton jButton_CEL = new JButton(); 
	JButton jButton_PCA;
	JButton jButton_Kmeans;
	JButton jButton_TransposeTable = new JButton();
	
	/**
	 * The result list for the mode must exist before jbInit, because the frame becomes visible and
	 * usable inside jbInit. Any exception from jbInit, including a missing image resource, is only
	 * printed, which leaves a frame that may be partly built.
	 */
	public AppFrame(Image icon,NameOfMethod algorithm)
	{
		m_Algorithm =algorithm;
		if(m_Algorithm.equals(NameOfMethod.PCA)){
			m_pcaFrameList = new Vector<PcaFrame>();
		} 
		if(m_Algorithm.equals(NameOfMethod.KMEANS))
		{
			m_pcaKmeansFrameList = new Vector<KmeansFrame>();
		}
		
		if(icon != null) this.setIconImage(icon);
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	public AppFrame(Image icon)
	{
		// With no mode given, the frame opens in t-test hierarchical mode.
		this(icon, NameOfMethod.HCA_BY_TTEST);
	}
	
	/**
	 * Returns the install state read before the prompt. Even after the user accepts and the
	 * installer starts, the result is false, so callers abort this attempt and the user must start
	 * the analysis again.
	 */
	public static boolean checkRStatus(Frame frm)
	{
		boolean bInstalled = BioCInstaller.isLocalBioCInstalled();
		if (!bInstalled) {
			int opt = JOptionPane.showConfirmDialog(frm, 
					"A local copy of BioConductor needs to be installed.\n" +
			"Click OK to install BioConductor locally now (~130Mb download).", 
			"Install BioConductor", JOptionPane.OK_CANCEL_OPTION);
			if (opt == JOptionPane.OK_OPTION) {
				BioCInstaller.launchBioCInstaller();
			}
		}

		return bInstalled;
	}

	/**
	 * Each of the four modes opens the modal PcaHcaDlg around the accessory panel, and the result
	 * is true unless that dialog was cancelled. Any other value, such as null, falls back to a
	 * plain OK/Cancel dialog parented on the shared desktop.
	 */
	public static boolean setParameters(JPanel accessory_pnl,NameOfMethod cmd)
	{
		boolean rc = true;
		if(cmd == NameOfMethod.HCA_BY_TTEST || cmd == NameOfMethod.HCA_BY_DATASETS || cmd == NameOfMethod.PCA || cmd == NameOfMethod.KMEANS)
		{
			PcaHcaDlg dlg = new PcaHcaDlg(cmd, accessory_pnl);
			rc = !dlg.isCancelled;
		 }
		else
		{
			int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), accessory_pnl, 
					"Data Export Options in Classification", 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			rc = accept_option == JOptionPane.OK_OPTION;
		}

		return rc;
	}

	/**
	 * Matches the exact enum constant names, so "PCA" or "HCA_BY_TTEST" reach the enum overload
	 * through valueOf while any other string gets the generic OK/Cancel dialog. A null cmd throws
	 * NullPointerException on the first equals call.
	 */
	public static boolean setParameters(JPanel accessory_pnl,String cmd)
	{
		boolean rc = true;
		if(cmd.equals(NameOfMethod.HCA_BY_TTEST.toString()) || cmd.equals(NameOfMethod.HCA_BY_DATASETS.toString()) || cmd.equals(NameOfMethod.PCA.toString()) || cmd.equals(NameOfMethod.KMEANS.toString()))
		{	
		    rc = setParameters(accessory_pnl, NameOfMethod.valueOf(cmd));
		 }
		else
		{
			int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), accessory_pnl, 
					"Data Export Options in Classification", 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			rc = accept_option == JOptionPane.OK_OPTION;
		}

		return rc;
	}
	
	public static void setPreference()
	{
		new PreferenceDlg();
	}
	
	/**
	 * Builds all icons, controls and menus, then hides the controls that do not belong to
	 * m_Algorithm. ImageIcon(URL) dereferences its argument, so a resource missing from the
	 * classpath throws here and ends the rest of the setup.
	 */
	private void jbInit() throws Exception
	{
		ClassLoader cl = AppFrame.class.getClassLoader();
		imgOpen = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/openFile.png"));
		imgSave = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Save.gif"));
		imgEnlarge = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Enlarge.gif"));
		imgTable = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/base_table.gif"));
		imgReduce = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Reduce.gif"));
		imgCluster = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Cluster.gif"));
		stopIcon = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/stop.gif"));
		imgFont=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Font.gif"));
		imgFitWindow=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Fit.gif"));
		imgActualSize=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ActualSize.gif"));
		imgTreeColor=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Color.gif"));
		imgTranspose=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Transpose.gif"));
		imgPCA=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/PCA.gif"));
		imgKMeans=new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Kmeans.gif"));
		imgFitX = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleToX.gif"));
		imgFitY = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleToY.gif"));
		imgScaleXUp = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleXUp.gif"));
		imgScaleXDown = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleXDown.gif"));
		imgScaleYUp = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleYUp.gif"));
		imgScaleYDown = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/ScaleYDown.gif"));
		
		desktop = new JDesktopPane();
				
		
		jMenuOpen.setText("Open");
        jMenuOpen.addActionListener(this);
        jMenu_ClusterAnalysis.setToolTipText("");
        jMenu_ClusterAnalysis.setText("Analysis");
        jMenuItem_ClusterAnalysis.setText(CLUSTERING);
        jMenuItem_ClusterAnalysis.setIcon(imgCluster);
        // Menu items report their enabled state to propertyChange, which recomputes it. Calling
        // setEnabled inside that handler fires another event only when the value really changes,
        // so the handling settles after at most one extra round.
        jMenuItem_ClusterAnalysis.addPropertyChangeListener(this);
        jMenuItem_ClusterAnalysis.addActionListener(this);
        
        jMenuItem_Kmeans.setText(KMEANS);
        jMenuItem_Kmeans.setIcon(imgKMeans);
        jMenuItem_Kmeans.addPropertyChangeListener(this);
        jMenuItem_Kmeans.addActionListener(this);
        
        jMenuISave.setEnabled(true);
		jMenuISave.setFocusPainted(false);
		jMenuISave.addPropertyChangeListener(this);
		jMenuISave.addActionListener(this);
		
		// Every mode uses the same stop button and STOPCLUSTERING command. actionPerformed chooses
		// which worker to stop from m_Algorithm, so only the tooltip differs by mode.
		jStopThread = new JButton(stopIcon);
		jStopThread.setActionCommand(STOPCLUSTERING);
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS)  jStopThread.setToolTipText("Stop Clustering Analysis");
		else if(m_Algorithm.equals(NameOfMethod.KMEANS)){
				jStopThread.setToolTipText("Stop K-Means");
		}
		else jStopThread.setToolTipText("Stop Principal Component Analysis");
				
		jStopThread.addActionListener(this);
		// The button starts from the hierarchical-clustering flag in every mode. The K-means
		// loader turns it on when its thread starts and off in the thread's finally block.
		jStopThread.setEnabled(Cluster.m_bWorking);
		
		jOpenFile = new JButton(imgOpen);
		jOpenFile.setActionCommand(OPENFILE);
		jOpenFile.setToolTipText("Open File");
		jOpenFile.addActionListener(this);
		
		jSaveFile  = new JButton(imgSave);
		// Save and clustering buttons start disabled. WINDOW_ACTIVATED turns the clustering button
		// back on once a table sub-window is selected.
		jSaveFile.setEnabled(false);
		jSaveFile.setActionCommand(SAVE);
		jSaveFile.setToolTipText("Save File");
		jSaveFile.addActionListener(this);
		
		jClustering = new JButton(imgCluster);
		jClustering.setActionCommand(CLUSTERING);
		jClustering.setEnabled(false);
		jClustering.setToolTipText(CLUSTERING);
		jClustering.addActionListener(this);
		
		jMenuItem_ConvertCellFiles.setText("CEL Files To Expression Values...");
		jMenuItem_ConvertCellFiles.setActionCommand(CEL);
	    jMenuItem_ConvertCellFiles.addActionListener(this);
	    // The CEL conversion menu item and button stay wired to actionPerformed but are hidden, so
	    // the CEL command can only arrive through code that calls setVisible on them.
	    jMenuItem_ConvertCellFiles.setVisible(false);
	    
	    jButton_CEL.setToolTipText("Convert CEL Data to Probe Data");
	    jButton_CEL.setText("CEL");
	    jButton_CEL.setActionCommand(CEL);
	    jButton_CEL.addActionListener(this);
	    jButton_CEL.setVisible(false);
	    
	    jButton_PCA = new JButton(imgPCA);
	    jButton_PCA.setActionCommand(PCA);
	    jButton_PCA.setToolTipText(PCA);
	    jButton_PCA.addActionListener(this);
	    
	    jButton_Kmeans = new JButton(imgKMeans);
	    jButton_Kmeans.setActionCommand(KMEANS);
	    jButton_Kmeans.setToolTipText(KMEANS);
	    jButton_Kmeans.addActionListener(this);
	    
	    jButton_TransposeTable.setIcon(imgTranspose);
	    jButton_TransposeTable.setActionCommand(TRANSPOSE);
	    jButton_TransposeTable.setToolTipText(TRANSPOSE);
	    jButton_TransposeTable.addActionListener(this);
        
		jToolBar.add(jOpenFile);
		jToolBar.add(jSaveFile);
		jToolBar.add(jClustering);
		jToolBar.add(jStopThread);
		jToolBar.add(jButton_CEL, null);
		jToolBar.add(jButton_PCA, null);
	    jToolBar.add(jButton_Kmeans, null);
	    jToolBar.add(jButton_TransposeTable, null);
		
		jMenuItem_SaveAs.addPropertyChangeListener(this);
		jMenuItem_SaveAs.addActionListener(this);
		
		jMenuItem_PCA = new JMenuItem(imgPCA);
		jMenuItem_PCA.setText(PCA);
		jMenuItem_PCA.addActionListener(this);
		jMenuItem_PCA.addPropertyChangeListener(this);
		
		jMenuItem_ImportDB = new JMenuItem(IMPORT);
		jMenuItem_ImportDB.addPropertyChangeListener(this);
		jMenuItem_ImportDB.addActionListener(this);
						
		getContentPane().add(desktop, BorderLayout.CENTER);
		getContentPane().add(jToolBar, BorderLayout.NORTH);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		
		this.setJMenuBar(jMenuBar1);
		desktop.putClientProperty("JDesktopPane.dragMode", "outline");
		// This placeholder size is replaced below by the screen-relative size.
		this.setSize(new Dimension(400,300));
		
		
		jMenuFile.setText("File");
		jMenuFileExit.addActionListener(this);
		jMenuFile.add(jMenuOpen);
		
		jMenuFile.add(jMenuItem_ImportDB);
		jMenuFile.add(jMenuOpenURL);
		jMenuOpenURL.addActionListener(this);
		
		jMenuFile.add(jMenuItem_ConvertCellFiles); // has been set visible false
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuISave);
		jMenuFile.add(jMenuItem_SaveAs);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileExit);
		
		this.jMenuBar1.add(jMenuFile);
		this.jMenuBar1.add(jMenu_ClusterAnalysis);
		
		jMenu_ClusterAnalysis.add(jMenuItem_ClusterAnalysis);
		jMenu_ClusterAnalysis.add(jMenuItem_PCA);
		jMenu_ClusterAnalysis.add(jMenuItem_Kmeans);
		
	    // The desktop is still empty here, so IsTableSelected returns false and both buttons start
	    // disabled.
	    jButton_PCA.setEnabled(this.IsTableSelected());
	    jButton_Kmeans.setEnabled(this.IsTableSelected());
	    
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize=this.getSize();
		// The frame gets three quarters of the screen width and three quarters of that for height,
		// and is then centred. For a 1920x1080 screen that is 1440x1080 placed at (240, 0).
		int cx = (int)(screenSize.getWidth()*0.75);
		int cy = (int)(cx*0.75);
		this.setSize(cx, cy);
		setLocation((int) ((screenSize.getWidth() - getWidth()) / 2), (int) ((screenSize.getHeight() - getHeight()) / 2));
		if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
		if (frameSize.width > screenSize.width) 	frameSize.width = screenSize.width;
		
		// The newest frame of a mode replaces any earlier one in the static slot, so the static
		// helpers work with the most recent window.
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS)
			m_Frame = this;
		else
		{
		   if(m_Algorithm.equals(NameOfMethod.PCA))
			   m_PCAFrame = this;
		   else
			   m_KmeansFrame = this;
		}
		 
		this.setVisible(true);
		
		// Hides the controls that belong to the other modes. The hierarchical mode keeps only the
		// clustering controls, K-means keeps only the K-means ones, and PCA keeps only the PCA
		// ones.
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS){
			this.setTitle("Hierarchical Cluster Analysis");

		jButton_PCA.setVisible(false);
		jMenuItem_PCA.setVisible(false);
		jMenuItem_Kmeans.setVisible(false);
		jButton_Kmeans.setVisible(false);
		}
		else
		{
			if(m_Algorithm.equals(NameOfMethod.KMEANS))
			{
				this.setTitle("K-Means");
				jMenuItem_ClusterAnalysis.setVisible(false);
				jClustering.setVisible(false);
				jButton_PCA.setVisible(false);
				jMenuItem_PCA.setVisible(false);
			}
			else{
				this.setTitle("Principal Component Analysis");
				jMenuItem_ClusterAnalysis.setVisible(false);
				jClustering.setVisible(false);
				jMenuItem_Kmeans.setVisible(false);
				jButton_Kmeans.setVisible(false);
			}
		}
		
		
		// The desktop is empty during construction, so transpose also starts disabled until a
		// table is selected.
		jButton_TransposeTable.setEnabled(this.IsTableSelected());
		
	}
	
	/**
	 * Rewrites each label in place to only its optional leading {..} block and trailing [..]
	 * block, because only those two parts are capturing groups. For example "{A}name[B]" becomes
	 * "{A}[B]". A label with neither block leaves tmp empty and is kept unchanged, so "plain"
	 * stays "plain".
	 */
	public static void simplifyLabels(String[] label) {
		Pattern p = Pattern.compile("(\\{[^\\{\\}]+\\})?[^\\[\\]]+(\\[[^\\[\\]]+\\])?");
		for(int i=0; i<label.length; i++)
		{
			Matcher m = p.matcher(label[i]);
			if(m.find())
			{
				int count = m.groupCount();
				String tmp = "";
				for(int j=1; j<=count; j++)
				{
					if(m.group(j)!=null)
					{
						tmp += m.group(j);
					}
				}
				if(!tmp.equals("")) label[i] = tmp;
			}
		}
	}
	
	/**
	 * Sets each registered menu item's enabled state from the current desktop. Save items need any
	 * selected sub-window, analysis items need a selected table, and import needs the shared
	 * desktop instance. Any Exception or Error while checking that instance hides the import item
	 * instead.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		Object source = e.getSource();
		if (source.equals(jMenu_ClusterAnalysis)) // jMenu
		{
		   ((JMenuItem)source).setEnabled(IsTableSelected());
		}
		else if(source.equals(jMenuISave) ||
				source.equals(jMenuItem_SaveAs))
		{
			((JMenuItem)source).setEnabled(getSelectedFrame() != null);
		}
		else if(source.equals(jMenuItem_PCA) ||
				source.equals(jMenuItem_ClusterAnalysis) ||
				source.equals(jMenuItem_Kmeans))
		{
			((JMenuItem)source).setEnabled(IsTableSelected());
		}
		else if(source.equals(jMenuItem_ImportDB))
		{
			try{
				((JMenuItem)e.getSource()).setEnabled(ArrayTrackDesk.getSharedInstance()!=null);
			}catch(Exception ex)
			{
				this.jMenuItem_ImportDB.setVisible(false);
			}catch(Error er)
			{
				this.jMenuItem_ImportDB.setVisible(false);
			}
		}		
		else {
			System.out.println("Null Properties");
		}
	}
	
	/**
	 * Routes every button and menu command by action command string. A command that matches no
	 * branch is silently ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(cmd.equals(STOPCLUSTERING))
		{
			// Only the worker that belongs to this window's mode is stopped, and only while its
			// working flag is set. The PCA branch also requires a live thread reference.
			if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS){
				if(Cluster.m_bWorking){
					Cluster.stop();
				}
			}else{
				if(m_Algorithm.equals(NameOfMethod.KMEANS)) {
					if(KMeansDlg.m_bWorking){
						KMeansDlg.m_thread.stop();
					}
				}else{
					if(PCADlg.m_bWorking&&PCADlg.m_thread!=null){
						PCADlg.m_thread.stop();
					}
				}
			}
		}
		else if(cmd.equals(OPENFILE))
		{
			openFile();
		}
		else if(cmd.equals(CLUSTERING))
		{
			jMenuItem_ClusterAnalysis_actionPerformed();
		}
		else if(cmd.equals(SAVE))
		{
			jMenuISave_actionPerformed();
		}
		else if(cmd.equals(EXIT))
		{
			jMenuFileExit_actionPerformed();
		}
		else if(cmd.equals(SAVEAS))		
		{
			jMenuItem_SaveAs_actionPerformed();
		}
		else if(cmd.equals(IMPORT))		
		{
			jMenuItem_ImportDB_actionPerformed();
		}
		else if(cmd.equals(TRANSPOSE))
		{
			jButton_TransposeTable_actionPerformed();
		}
		else if(cmd.equals(PCA))
		{
			doPCA();
		}
		else if(cmd.equals(KMEANS))
		{
			doKMeans();
		}
		else if(cmd.equals(CEL))
		{
			jButton_CEL_actionPerformed();
		}
	    else if(cmd.equals(OPENURL))
		{
	    	String inputValue = JOptionPane.showInputDialog(this, "Please enter a URL:", "Open file from URL", JOptionPane.PLAIN_MESSAGE);
	    	// A cancelled input dialog returns null, which ends the action without a message.
	    	if(inputValue == null) return;
	    	try {
	    		URL source = new URL(inputValue);
	    		OpenUrlFile(source);
			} catch (MalformedURLException e1) {
				ClUtils.Message("malformed URL");
				return;
			}			
		}
	}
	
	/**
	 * Reuses or creates the PCA window, loads the URL into it, then restores it from the iconified
	 * state and raises it so the new table is visible.
	 */
	public static void openUrlFileToPCA(URL source) {
		if(m_PCAFrame == null) {
			m_PCAFrame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.PCA);
		}
		m_PCAFrame.OpenUrlFile(source);
		m_PCAFrame.setState(JFrame.NORMAL);
		m_PCAFrame.toFront();
	}
	
	public static void openUrlFileToKMEANS(URL source) {
		if(m_KmeansFrame == null) {
			m_KmeansFrame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.KMEANS);
		}
		m_KmeansFrame.OpenUrlFile(source);
		m_KmeansFrame.setState(JFrame.NORMAL);
		m_KmeansFrame.toFront();
	}
	
	public static void openUrlFileToHCA(URL source) {
		if(m_Frame == null) {
			m_Frame = new AppFrame(ImageIcons.getATIcon().getImage());
		}
		m_Frame.OpenUrlFile(source);
		m_Frame.setState(JFrame.NORMAL);
		m_Frame.toFront();
	}
	
	/**
	 * Downloads a delimited text resource line by line and splits it into a grid that
	 * dataListtoTable turns into a table window. The URL's path with every '/' removed must be
	 * non-empty, so a bare host URL is rejected. Any exception during reading shows its message
	 * and produces no table.
	 */
	private void OpenUrlFile(URL source) {
		Vector<Vector<String>> list = null;
		String title = "";
	    try {
	    	String aLine = "";
			String file = source.getFile();
			file = file.replace("/","");
			file.trim();
			if(file.equals("")){
				ClUtils.Message("No file found!");
				return;
			}
			title = source.toString();
			String ext = ClUtils.getExtension(file);
			char separator = '\t';
			// The separator is a comma only for a "csv" extension; every other extension, or none,
			// is read as tab-separated.
			if(ext != null && ext.equals("csv")) {
				separator = ',';
			}
			BufferedReader in = new BufferedReader(new InputStreamReader (source.openStream()));
		    list = new Vector<Vector<String>>();
		    while((aLine = in.readLine()) != null){
		    	Vector<String> row = new Vector<String>();
		    	int index1 = 0;
		    	int index2 = 0;
		    	// Quoted fields may contain the separator. For the line "a,b",c the first
		    	// separator found is inside the quotes, so the code jumps to the closing quote,
		    	// adds a,b without its quotes, resumes after the next comma, and the tail adds c,
		    	// giving the two cells [a,b] and [c].
		    	while((index2 = aLine.indexOf(separator, index1)) != -1){
		    		boolean doubleQuateFlag = false;
		    		if(aLine.substring(index1, index2).startsWith("\"")) {
		    			index1++;
		    			doubleQuateFlag = true;
		    			int ind = aLine.indexOf("\"", index1);
		    			if(ind == -1) break;
		    			index2 = aLine.indexOf(separator, ind);
		    			if(index2 == -1) break;
	    		    	row.add(aLine.substring(index1, ind));
	    		    	index2 = aLine.indexOf(separator, ind);
	    		    	if(index2 == -1) break;
		    		}
		    		if(!doubleQuateFlag){
		    		    row.add(aLine.substring(index1, index2));
		    		}
		    		index1 = index2 + 1;
		    	}
		    	// The text after the last separator becomes the final cell. A leading quote is
		    	// stripped up to the closing quote, and if no closing quote exists no final cell
		    	// is added.
		    	if(aLine.substring(index1).startsWith("\"")) {
	    			index1++;
	    			int ind = aLine.indexOf("\"", index1);
	    			if(ind != -1)
	    			   row.add(aLine.substring(index1, ind));
	    		}else{
		           row.add(aLine.substring(index1));
	    		}
		    	list.add(row);
			}
		    in.close();
	    }catch (Exception e) {
			ClUtils.Message("Error "+e.getMessage());
			return;
		}
	    dataListtoTable(list, title);
	}
	
	/**
	 * Turns a ragged list of rows into a rectangular grid as wide as the longest row. For example
	 * rows of 3 and 2 cells give a 2x3 grid whose missing cell stays null. Rows and columns are
	 * labelled R1.. and C1.., and a null list creates nothing.
	 */
	private void dataListtoTable(Vector<Vector<String>> list, String title) {
		if(list != null){
			int rows = list.size();
			int cols = 0;
			for(int i=0; i<rows; i++){
				int tmp = list.get(i).size();
				if(cols < tmp) cols = tmp;
			}
			String[][] data = new String[rows][cols];
			String[] rLabel = new String[rows];
		    String[] cLabel = new String[cols];
		    for(int i=0; i< cols; i++){
				cLabel[i] = "C"+(i+1);
			}
			for(int i=0; i< rows; i++){
				rLabel[i] = "R"+(i+1);
				for(int j=0; j<list.get(i).size(); j++)
				{
					data[i][j] = list.get(i).get(j);
				}
			}
			MyTableModel dm = new MyTableModel(data, rLabel, cLabel);
			TableFrame table = new TableFrame(this, dm);
			if(title != null){
				table.m_FileName = title;
			    table.setTitle(title);
			}
		}
	}
	
	/**
	 * Stops this mode's running worker before disposing, then clears the static slot so the next
	 * static open builds a fresh frame. For PCA and K-means it also disposes every result window
	 * recorded in the mode's list. The window-closing handler calls this too, so closing from the
	 * title bar does the same cleanup.
	 */
	private void jMenuFileExit_actionPerformed() {
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS) {
			if (Cluster.m_bWorking) Cluster.stop();
		} else {
			if(m_Algorithm.equals(NameOfMethod.KMEANS)){
				if(KMeansDlg.m_bWorking){
				 KMeansDlg.m_thread.stop();
				}
			}else{
				if (PCADlg.m_bWorking) { // is using PCA
					PCADlg.m_thread.stop(); // Stops the thread
				}
			}
		}

		m_wOffset = 0;
		this.dispose();
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS)
		  m_Frame = null;
		else
			if(m_Algorithm.equals(NameOfMethod.KMEANS)){
				m_KmeansFrame = null;
				for(int i=0; i<m_pcaKmeansFrameList.size(); i++) {
				m_pcaKmeansFrameList.get(i).dispose();
				}
			}else{
				m_PCAFrame = null;
				for(int i=0; i<m_pcaFrameList.size(); i++) {
					m_pcaFrameList.get(i).dispose();
				}
			}
	}


	/**
	 * The superclass handles the event first, so the close path here runs after DISPOSE_ON_CLOSE
	 * has begun. Activation only enables controls when a table is selected and never disables
	 * them.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			jMenuFileExit_actionPerformed();
		}
		else if(e.getID() == WindowEvent.WINDOW_ACTIVATED)
		{
			if(getSelectedTable()!=null){
			  jButton_TransposeTable.setEnabled(true);
			  if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS)
					jClustering.setEnabled(true);
				else
				{
					if(m_Algorithm.equals(NameOfMethod.KMEANS))
						jButton_Kmeans.setEnabled(true);
					else
						jButton_PCA.setEnabled(true);
				}
			 }
		}
	}
	
	
	/**
	 * Chooses filters by mode. K-means adds none, so its chooser keeps only the default filter.
	 * The chosen file's extension then picks the loader: cls opens a saved tree, jpg, png and jpeg
	 * open an image, xls and xlsx are converted to a temporary tab-separated file, and any other
	 * extension (or none) is read as a raw text grid.
	 */
	public void openFile()
	{
		try
		{
	         JFileChooser chooser = new JFileChooser(last_user_path);
	         FileFilter filter1 = FileFilters.getImageFileFilter();
	         FileFilter filter2 = FileFilters.getClusterFileFilter();
	         FileFilter filter3 = FileFilters.getDataFileFilter();
	         FileFilter filter4 = FileFilters.getExcelFileFilter();

	         if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS)
	         {
	         chooser.addChoosableFileFilter(filter2);
	         chooser.addChoosableFileFilter(filter1);
	         chooser.addChoosableFileFilter(filter4);
	         chooser.addChoosableFileFilter(filter3);
	         }
	         else{
	        	 if(!m_Algorithm.equals(NameOfMethod.KMEANS)){ // for PCA only.
	            chooser.addChoosableFileFilter(filter4);
	            chooser.addChoosableFileFilter(filter3);
	           }
	         }
	         int returnVal = chooser.showOpenDialog(this);
	         if(returnVal != JFileChooser.APPROVE_OPTION) return; 
	         String fileName = chooser.getSelectedFile().getPath();
	         last_user_path = chooser.getSelectedFile().getParentFile();
	         
	         String ext = ClUtils.getExtension(fileName);
	         if(ext == null) ext = "txt";
	         if(ext.equals("cls"))
	         {
	        	 LoadClusterFile(fileName);
	         }
	         else if(ext.equals("jpg")||ext.equals("png")||ext.equals("jpeg"))
	         {
	        	ImageFrame imgf = new ImageFrame(this);
	        	imgf.LoadImage(fileName);
	         }
	         else {
	        	// The Excel file is loaded through a temporary tab-delimited copy that is deleted
	        	// right after loading. A failure anywhere in that step shows one generic message.
	        	if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
	        		try{
	        	    File txtFile = FileUtilities.tempTextFileFromExcelFile(new File(fileName), '\t');
			        LoadDataFile(txtFile.getPath(), fileName);
			        txtFile.delete();
	        		}catch(Exception ex){
	        			ClUtils.ErrorMessage("Can't Load Excel File");
	        		}
	        	}
	        	else {
	        		LoadDataFile(fileName, fileName);
	        	}
	         }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ClUtils.ErrorMessage(ex.getMessage());
		}
	    catch(Error er)
		{
			ClUtils.ErrorMessage("Out of Memory!");
		}
	}
	
	/**
	 * Removes every toolbar in the content pane before adding the new one at NORTH, so repeated
	 * calls never stack several toolbars.
	 */
	public void replaceToolBar(JToolBar newBar)
	{
		Component[] comp = this.getContentPane().getComponents();
		if(comp != null)
		{
			for(int i=0; i< comp.length; i++)
			{
				if(comp[i] instanceof JToolBar)
				{
					this.getContentPane().remove(comp[i]);
				}
			}
		}
		getContentPane().add(newBar, BorderLayout.NORTH);
		repaint();
	}
	
	
	/**
	 * Builds the table for K-means from a text file whose first row is the header, and fills one
	 * SpotGeneIds per data row from header columns recognised as gene-identifier types. Row j of
	 * the file feeds gene_ids[j-1]. The header row sets the column count, so extra cells in longer
	 * rows are dropped and missing cells become "".
	 */
	private TableFrame LoadKmeansData(String fileName, int rowLabelColNum, int[] data_col_nums, DataObjForKmeansBarchart dataForBarchart) {
		TableFrame tf = null;
		Vector<Vector<String>> list = ClUtils.readTxtIntoVector(new File(fileName));
		Set<Integer> colNums = new HashSet<>();
		// Column numbers arrive 1-based and are stored 0-based, so a selection of {2,3} marks grid
		// columns 1 and 2.
		for(int colNum : data_col_nums) colNums.add(colNum-1);
		if(list != null){
			int rows = list.size();
			int cols = list.get(0).size();
			ArrayList<SpotGeneIds> gene_ids = new ArrayList<>(rows-1);
			for(int i=0; i<rows-1; i++) gene_ids.add(new SpotGeneIds());
			String[][] data = new String[rows][cols];
			String[] rLabel = new String[rows];
		    String[] cLabel = new String[cols];
		    for(int i=0; i< cols; i++){
				cLabel[i] = "C"+(i+1);
				String colName = list.get(0).get(i);
				int idCode = SpotGeneIds.getGeneIdTypeCodeForName(colName);
				if(idCode != -1) {
					for(int j=1; j<rows; j++){
						String val = list.get(j).get(i);
						val.trim();
						if(val != null && !val.equals("")) gene_ids.get(j-1).set(idCode, val);
					}
				}
			}
		    dataForBarchart.setSpotGeneIds(gene_ids);
		    for(int i=0; i< rows; i++) rLabel[i] = "R"+(i+1);
		    // add row label
		    for(int i=0; i< rows; i++){
				data[i][0] = list.get(i).get(rowLabelColNum-1);
			}
			
			// add row data
			for(int i=0; i<cols; i++){
				for(int j=0; j< rows; j++){
					if(list.get(j).size()>i){
						if(colNums.contains(i) && j>0)
						{
							// Selected data cells below the header are normalised through
							// ParsedExpressionValue. A cell of 1.50 is stored as "1.5", while an
							// infinite, NaN or NumberFormatException-raising value is stored as
							// "NaN".
							String val = "NaN";
							try{
							   double v1 = ParsedExpressionValue.fromString(list.get(j).get(i)).getExpressionValue();
							   if(!Double.isInfinite(v1) && !Double.isNaN(v1))
							     val = String.valueOf(v1);
							}catch(NumberFormatException e){}
							data[j][i] = val;
						}
						else data[j][i] = list.get(j).get(i);
					}
					else data[j][i] = "";
				}
			}
     
			MyTableModel dm = new MyTableModel(data, rLabel, cLabel);
			tf = new TableFrame(this, dm);
		}
		return tf;
	}
	
	/**
	 * Same grid construction as LoadKmeansData, without collecting gene identifiers. Header cells
	 * and unselected columns keep their text, and selected numeric cells become a parsed double or
	 * "NaN".
	 */
	private TableFrame LoadHCAData(String fileName, int rowLabelColNum, int[] data_col_nums) {
		System.out.println("LoadHCAData, fileName=" + fileName + ", rowLabelColNum=" + rowLabelColNum + ", data_col_nums=" + data_col_nums);
		TableFrame tf = null;
		Vector<Vector<String>> list = ClUtils.readTxtIntoVector(new File(fileName));
		Set<Integer> colNums = new HashSet<>();
		for(int colNum : data_col_nums) colNums.add(colNum-1);
		if(list != null){
			int rows = list.size();
			int cols = list.get(0).size();
			String[][] data = new String[rows][cols];
			String[] rLabel = new String[rows];
		    String[] cLabel = new String[cols];
		    for(int i=0; i< cols; i++){
				cLabel[i] = "C"+(i+1);
			}
		    for(int i=0; i< rows; i++) rLabel[i] = "R"+(i+1);
		    // add row label
		    for(int i=0; i< rows; i++){
				data[i][0] = list.get(i).get(rowLabelColNum-1);
			}
			
			// add row data
			for(int i=0; i<cols; i++){
				for(int j=0; j< rows; j++){
					if(list.get(j).size()>i){
						if(colNums.contains(i) && j>0)
						{
							String val = "NaN";
							try{
							   double v1 = ParsedExpressionValue.fromString(list.get(j).get(i)).getExpressionValue();
							   if(!Double.isInfinite(v1) && !Double.isNaN(v1))
								     val = String.valueOf(v1);
							}catch(NumberFormatException e){}
							data[j][i] = val;
						}
						else data[j][i] = list.get(j).get(i);
					}
					else data[j][i] = "";
				}
			}
     
			MyTableModel dm = new MyTableModel(data, rLabel, cLabel);
			tf = new TableFrame(this, dm);
		}
		return tf;
	}
	
	/**
	 * True only when the shared desktop's upper-cased user name is one of two fixed names. With no
	 * desktop the name is "NA", so the plain PcaFrame is used.
	 */
	public static boolean isGraph3DTester() {
		 ArrayTrackDesk desk = ArrayTrackDesk.getSharedInstance();
		 String username_upper = desk == null? "NA": desk.getUserNameUpper();
		 return (username_upper.equals("JDOE") || username_upper.equals("JOHNDOE"));
	}
	
	/**
	 * Convenience form with no sample groups.
	 */
	public void LoadDataFile(String fileName, int row_label_col_num, int[] data_col_nums) {
		LoadDataFile(fileName, row_label_col_num, data_col_nums, null);
	}
	
	/**
	 * Strips a trailing "Flag" from each flag column header, so "S1Flag" becomes "S1". When
	 * m_FilterFlag is non-zero it then selects data rows to delete. Row 0 is the header, so data
	 * row i is table row i+1.
	 */
	private void removeAbscentFlag(TableFrame tf, int[] indices) {
		int cols = indices.length;
		int rows = tf.m_dm.getRowCount()-1;
		for(int i=0; i<cols; i++) {
			String name = tf.m_dm.getValueAt(0, indices[i]).toString();
			System.out.println("flag cols=" + name);
			if(name.endsWith("Flag")){
			   name = name.substring(0, name.length()-4);
			}
			tf.m_dm.setValueAt(name, 0, indices[i]);
		}
		System.out.println("m_FilterFlag=" + m_FilterFlag);
		if(m_FilterFlag == 0) return;
		float[] data1 = new float[cols];
		for(int i=0; i<rows; i++) {
			for(int j=0; j<cols; j++) {
				try{
				   data1[j] = Float.parseFloat((String)tf.m_dm.getValueAt(i+1, indices[j]));
				}catch(Exception ex){
					data1[j] = Float.NaN;
				}
			}
			boolean remove = true;
			// A row qualifies only when no two flag values differ by more than 1e-10. Unparsable
			// flags become NaN, and a comparison with NaN never clears remove. With a single flag
			// column the inner loop never runs, so every row qualifies.
			for(int j=0; j<cols; j++) {
				for(int m=j+1; m<cols; m++) {
					if(Math.abs(data1[j] -data1[m]) > 1e-10) {
						remove = false;
						break;
					}
				}
			}
			if(remove) {
				// Mode 1 selects qualifying rows whose first flag is 0. Mode 2 selects those whose
				// first flag is -30 or below. Mode 3 selects every qualifying row. For example
				// flags {0,0,0} are deleted in mode 1 but {0,1,0} are not.
				switch(m_FilterFlag)
		    	{
				case 1: // absent
					if(Math.abs(data1[0] - 0) < 1e-10) tf.jTable.addRowSelectionInterval(i+1, i+1);
					break;
				case 2: // marginal
					if((data1[0] + 30) <= 0){
						System.out.println("absent row=" + (i+1));
						tf.jTable.addRowSelectionInterval(i+1, i+1);
					}
					break;
				case 3: // absent and present
					tf.jTable.addRowSelectionInterval(i+1, i+1);
					break;
				}
			}
		}
		// Deletion is queued on the event thread. It therefore runs after the current event
		// finishes and before anything queued later, such as the clustering dialog in
		// LoadDataFile.
		SwingUtilities.invokeLater(new Runnable(){		
			@Override
			public void run() {
				tf.tableListener.deleteRow();		
			}
		});	
	}
	
	/**
	 * Loads a prepared file for this mode. Hierarchical mode builds a table and then drives
	 * ClusterDlg automatically. K-means checks the local install, reorders columns by group and
	 * runs the clustering on a background thread. PCA computes results on the calling thread and
	 * opens the result window on the event thread. The wait cursor is reset as soon as work is
	 * handed off, not when it finishes.
	 */
	public void LoadDataFile(String fileName, int row_label_col_num, int[] data_col_nums, List<String>[] grp_col_names) {
		System.out.println("LoadDataFile, fileName=" + fileName);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS) {
			TableFrame tf = LoadHCAData(fileName, row_label_col_num, data_col_nums);
			// if flag data is used, filter rows by their flag values
			if(tf != null){
				System.out.println("AppFrame.m_bUseFlagData=" + m_bUseFlagData);
				if(m_bUseFlagData){
					int len = data_col_nums.length, numCol = tf.m_dm.getColumnCount();
					int[] flag_cols = new int[len];
					int id;
					// In t-test mode the flag columns follow the whole block of data columns, so
					// the offset is the number of data columns. In dataset mode each flag sits
					// right after its value column, so the offset is 1.
					int flag_offset = NameOfMethod.HCA_BY_TTEST==m_Algorithm? data_col_nums.length:1;
					// len shrinks once for each data column whose flag index would reach past the
					// table. For data columns {1,2,3} in a 6-column table, 3+3 reaches 6, so len
					// becomes 2 and the flag columns are {4,5}.
					if(NameOfMethod.HCA_BY_TTEST==m_Algorithm){
						for(int i : data_col_nums) {
							id =i;
							if(id + len >= numCol) len--;
						}
					}
					for(int i=0; i<len; i++){
						flag_cols[i] = data_col_nums[i] + flag_offset;
					}
					data_col_nums = flag_cols;
					this.removeAbscentFlag(tf, flag_cols);
				}
				
				int[] data_col_nums_fnl = data_col_nums;
				int row_label_col_num_fnl = row_label_col_num;
				// Queued after the flag-row deletion, so the dialog sees the filtered table. It
				// preselects the columns and row label, then triggers OK to run clustering without
				// user input. The dialog is parented on the static m_Frame rather than on this
				// instance.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ClusterDlg dlg = new ClusterDlg(m_Frame, tf);
						dlg.jList_Columns.setSelectedIndices(data_col_nums_fnl);
						dlg.jComboBox_RowLable.setSelectedIndex(row_label_col_num_fnl);
						dlg.jButton_OK_actionPerformed();
					}
				});
			}
		}else{
			if(m_Algorithm.equals(NameOfMethod.KMEANS)){
				try{
					if(!checkRStatus(this)) return;
				
				RowColLabeledTabularData tabular_data_orig = ClUtils.loadTabularData(fileName, row_label_col_num, data_col_nums, true);
				String[] colLabels = tabular_data_orig.getColumnLabels();
				int[] colIndex = data_col_nums;
				double[][] data = tabular_data_orig.getData();
				int[] grpID = null;
				// Reorders columns so that samples of the same group are adjacent, and records
				// each sample's group index. For labels [a,b,c] and groups [[c],[a,b]], id becomes
				// [2,0,1] and grpID [0,1,1], so the data columns come out ordered c, a, b. Each
				// colIndex entry keeps the caller's original column number for the moved column.
				if(grp_col_names!=null){
					String[] labels = tabular_data_orig.getColumnLabels();
					grpID = new int[labels.length];
					int[] id = new int[labels.length];
					for(int i=0, l=0; i<grp_col_names.length; i++){
						for(int j=0; j<grp_col_names[i].size(); j++){
							String tmp = grp_col_names[i].get(j).trim();
							for(int k=0; k<labels.length; k++){
								if(labels[k].trim().equals(tmp))
								{
									id[l] = k;
									grpID[l++] = i;
									break;
								}
							}	
						}
					}
					
					//update data
					colLabels = new String[id.length];
					for(int i=0; i<id.length; i++) {
						colLabels[i] = labels[id[i]];
					}
					int rows = tabular_data_orig.getData().length;
					data = new double[rows][id.length];
					colIndex = new int[colLabels.length];
					double[][] tmpData = tabular_data_orig.getData();
					for(int i=0; i< id.length; i++){
						for(int j=0; j< rows; j++){
							data[j][i] = tmpData[j][id[i]];
						}
						colIndex[i] = data_col_nums[id[i]];
					}
				}
				
				KMeansDlg kmeansDlg = new KMeansDlg(this, null);
				// The stop button and working flag are set before the thread starts, so a stop
				// request or another run attempt sees the job as running at once.
				jStopThread.setEnabled(true);
				
				KMeansDlg.m_count = 0;
				KMeansDlg.m_bWorking = true;
				kmeansDlg.grpIDofSample = grpID;
				int[] rowIndex = new int[data.length];
				// Row indices are 1-based, so 3 data rows give [1,2,3].
				for(int i=0; i<rowIndex.length; i++) rowIndex[i] = i+1;
				TableFrame tf = LoadHCAData(fileName, row_label_col_num, data_col_nums);
				// Copies into effectively final locals so the anonymous thread can capture values
				// that were reassigned above.
				double[][] tmpData = data;
				String[] tmpLabel = colLabels;
				int[] tmpColIndex = colIndex;
				KMeansDlg.m_thread = new Thread() {
					public void run() {
						try{
							kmeansDlg.callRdoKMeans(m_KmeansFrame, tf, tmpData, m_Kmeans_Method, m_Kmeans_numCenters, m_Kmeans_IterMax, m_Kmeans_nStart, 
									tabular_data_orig.getRowLabels(), tmpLabel, tmpColIndex, rowIndex);
						}catch(Exception e){
							e.printStackTrace();
							ClUtils.ErrorMessage(e.getMessage());
						}finally{
							kmeansDlg.m_appFrame.jStopThread.setEnabled(false);
							KMeansDlg.m_bWorking = false;
							KMeansDlg.m_thread = null;
						}
					}
				};
				KMeansDlg.m_thread.start();
				}catch (Exception e){
					e.printStackTrace();
				}
			} else {
				try {
					RowColLabeledTabularData tabular_data_orig = ClUtils.loadTabularData(fileName, row_label_col_num, data_col_nums, true);
					String[] orig_coord_names = tabular_data_orig.getRowLabels();
					// Transposes the table so each original column becomes a row of the PCA input,
					// and passes the original row labels as the coordinate names. This branch runs
					// only in PCA mode, which is the only mode where m_pcaFrameList exists.
					RowColLabeledTabularData data = tabular_data_orig.transposed();
					PCAResults pca_results = (new PCAEngine()).doPCA(data.getData(), data.getRowLabels(), orig_coord_names, m_bAutoscale);

					// The Swing result window is built on the event thread. Once results are
					// shown, the PCA and transpose buttons are disabled.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							PcaFrame fr;
							if(isGraph3DTester()) fr = new PcaFrameEx(AppFrame.this, pca_results, grp_col_names);
							else fr = new PcaFrame(AppFrame.this, pca_results, grp_col_names);

							m_pcaFrameList.add(fr);
							jButton_PCA.setEnabled(false);
							jButton_TransposeTable.setEnabled(false);
						}
					});
				}
				catch(OutOfMemoryError oome) {
					ClUtils.ErrorMessage("Out of Memory");
				}
				catch (Exception e){
					e.printStackTrace();
					ClUtils.ErrorMessage(e.getMessage());
				}
			}
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Acts only in PCA mode and otherwise just prints a notice. It runs the same PCA as the main
	 * overload and also attaches the dataset descriptions to the result window as sample
	 * information.
	 */
	public void LoadDataFile(String fileName, int row_label_col_num, int[] data_col_nums, List<String>[] grp_col_names, List<DbDataSetDescr> dset) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS||m_Algorithm.equals(NameOfMethod.KMEANS)) {
			System.out.println("Check code for load data for PCA");
		} else {
			try {
				RowColLabeledTabularData tabular_data_orig = ClUtils.loadTabularData(fileName, row_label_col_num, data_col_nums, true);
				String[] orig_coord_names = tabular_data_orig.getRowLabels();
				RowColLabeledTabularData data = tabular_data_orig.transposed();
				PCAResults pca_results = (new PCAEngine()).doPCA(data.getData(), data.getRowLabels(), orig_coord_names, m_bAutoscale);

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						PcaFrame fr;
						if(isGraph3DTester()) fr = new PcaFrameEx(AppFrame.this, pca_results, grp_col_names);
						else fr = new PcaFrame(AppFrame.this, pca_results, grp_col_names);
						fr.addSampleInfo(dset);
						m_pcaFrameList.add(fr);
						jButton_PCA.setEnabled(false);
						jButton_TransposeTable.setEnabled(false);
					}
				});
			}
			catch(OutOfMemoryError oome) {
				ClUtils.ErrorMessage("Out of Memory");
			}
			catch (Exception e){
				e.printStackTrace();
				ClUtils.ErrorMessage(e.getMessage());
			}
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Acts only in K-means mode and is otherwise a no-op. It differs from the main K-means branch
	 * by building the table with LoadKmeansData, so the bar-chart object gets gene identifiers
	 * before the thread starts, and by passing that object to callRdoKMeans.
	 */
	public void LoadDataFile(String fileName, int row_label_col_num, int[] data_col_nums, List<String>[] grp_col_names, DataObjForKmeansBarchart dataBarchart) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if(m_Algorithm==NameOfMethod.HCA_BY_TTEST||m_Algorithm==NameOfMethod.HCA_BY_DATASETS||m_Algorithm==NameOfMethod.PCA) {
		} else {
			if(m_Algorithm.equals(NameOfMethod.KMEANS)){
				try{
					if(!checkRStatus(this)) return;
				
				RowColLabeledTabularData tabular_data_orig = ClUtils.loadTabularData(fileName, row_label_col_num, data_col_nums, true);
				String[] colLabels = tabular_data_orig.getColumnLabels();
				int[] colIndex = data_col_nums;
				double[][] data = tabular_data_orig.getData();
				int[] grpID = null;
				if(grp_col_names!=null){
					String[] labels = tabular_data_orig.getColumnLabels();
					grpID = new int[labels.length];
					int[] id = new int[labels.length];
					for(int i=0, l=0; i<grp_col_names.length; i++){
						for(int j=0; j<grp_col_names[i].size(); j++){
							String tmp = grp_col_names[i].get(j).trim();
							for(int k=0; k<labels.length; k++){
								if(labels[k].trim().equals(tmp))
								{
									id[l] = k;
									grpID[l++] = i;
									break;
								}
							}	
						}
					}
					
					//update data
					colLabels = new String[id.length];
					for(int i=0; i<id.length; i++) {
						colLabels[i] = labels[id[i]];
					}
					int rows = tabular_data_orig.getData().length;
					data = new double[rows][id.length];
					colIndex = new int[colLabels.length];
					double[][] tmpData = tabular_data_orig.getData();
					for(int i=0; i< id.length; i++){
						for(int j=0; j< rows; j++){
							data[j][i] = tmpData[j][id[i]];
						}
						colIndex[i] = data_col_nums[id[i]];
					}
				}
				
				KMeansDlg kmeansDlg = new KMeansDlg(this, null);
				jStopThread.setEnabled(true);
				
				KMeansDlg.m_count = 0;
				KMeansDlg.m_bWorking = true;
				kmeansDlg.grpIDofSample = grpID;
				int[] rowIndex = new int[data.length];
				for(int i=0; i<rowIndex.length; i++) rowIndex[i] = i+1;
				TableFrame tf = LoadKmeansData(fileName, row_label_col_num, data_col_nums, dataBarchart);
				double[][] tmpData = data;
				String[] tmpLabel = colLabels;
				int[] tmpColIndex = colIndex;
				KMeansDlg.m_thread = new Thread() {
					public void run() {
						try{
							kmeansDlg.callRdoKMeans(m_KmeansFrame, tf, tmpData, m_Kmeans_Method, m_Kmeans_numCenters, m_Kmeans_IterMax, m_Kmeans_nStart, 
									tabular_data_orig.getRowLabels(), tmpLabel, tmpColIndex, rowIndex, dataBarchart);
						}catch(Exception e){
							e.printStackTrace();
							ClUtils.ErrorMessage(e.getMessage());
						}finally{
							kmeansDlg.m_appFrame.jStopThread.setEnabled(false);
							KMeansDlg.m_bWorking = false;
							KMeansDlg.m_thread = null;
						}
					}
				};
				KMeansDlg.m_thread.start();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Shows any delimited text file as a raw grid titled with the given name. Only an Error is
	 * caught, and it is reported as out of memory.
	 */
	public void LoadDataFile(String fileName, String title) {
		try{
		Vector<Vector<String>> list = ClUtils.readTxtIntoVector(new File(fileName));
		dataListtoTable(list, title);
		}catch(Error ex) {
			ClUtils.ErrorMessage("Out of Memory!");
		}
	}
	/**
	 * A tree window is opened only when LoadCluster reports success.
	 */
	private void LoadClusterFile(String fileName)
	{
		 Cluster tree = new Cluster();
		 if(tree.LoadCluster(fileName, this))
		 {
			ClusterFrame t = new ClusterFrame(this, tree,null);
			t.m_FileName = fileName;
			t.setTitle(fileName);
		 }
	}
	
	/**
	 * Scans the desktop's direct children in order and returns the first selected table, tree or
	 * image sub-window. It returns null when none of those is selected.
	 */
	private Object getSelectedFrame()
	{
		int c = desktop.getComponentCount();
		for (int i=0; i<c; i++)
		{
			if(desktop.getComponent(i) instanceof TableFrame)
			{
				if(((TableFrame)desktop.getComponent(i)).isSelected())
				  return desktop.getComponent(i);
			}
			else if(desktop.getComponent(i) instanceof ClusterFrame)
			{
				if(((ClusterFrame)desktop.getComponent(i)).isSelected())
					  return desktop.getComponent(i);
			}
			else if(desktop.getComponent(i) instanceof ImageFrame)
			{
				if(((ImageFrame)desktop.getComponent(i)).isSelected())
					  return desktop.getComponent(i);
			}
		}
		return null;
	}
	
	public boolean IsTableSelected()
	{
		if(getSelectedFrame() instanceof TableFrame)
			return true;
		return false;
	}
	
	/**
	 * Like getSelectedFrame, but only table sub-windows count.
	 */
	public TableFrame getSelectedTable()
	{
		int c = desktop.getComponentCount();
		for (int i=0; i<c; i++)
		{
			if(desktop.getComponent(i) instanceof TableFrame)
			{
				if(((TableFrame)desktop.getComponent(i)).isSelected())
				  return (TableFrame)desktop.getComponent(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns width, height, x and y for a new sub-window: three quarters of the desktop width,
	 * 0.6 of that for height, cascaded by the counter. On a 1000x800 desktop the width is 750 and
	 * the height 450, and step 8 sits at (240,240). Step 9 would reach x 270, and 270+750 exceeds
	 * 1000, so it returns (0,0) and resets the counter, which makes the next call (0,0) as well.
	 */
	public int[] getSubWindowLocaton()
	{
	   int[] ret = new int[4];	   
	   Dimension size = desktop.getSize();
	   ret[0] = (int)(size.width*0.75);
	   ret[1] = (int)(ret[0]*0.6);
	   ret[2] = m_xOffset*m_wOffset;
	   ret[3] = m_yOffset*(m_wOffset++); 
	   
	   if(((ret[2] + ret[0]) > size.width) ||
		  ((ret[3] + ret[1]) > size.height))
		   { m_wOffset = 0; ret[2] = 0; ret[3] = 0;}
	   
	   return ret;
	}
	
	/**
	 * Formats a rectangular float grid with US grouping and at most three fraction digits, so
	 * 1234.5678 becomes "1,234.568". The grid needs at least one row, because the width is taken
	 * from data[0].
	 */
	public String[][] floatToString(float[][] data)
	{
		String[][] ret = new String[data.length][data[0].length];
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(3);
	    for(int i=0; i< data.length; i++)
	    {
	    	for(int j=0; j<data[0].length; j++)
	    	{
	    		ret[i][j] = nf.format(data[i][j]);
	    	}	    			
	    }
	    return ret;
	}
	
	/**
	 * Refuses to run while a hierarchical clustering is already working. Otherwise it opens a
	 * modal dialog for the selected table, centred on this frame: a 1000-wide frame at x 100 with
	 * a 400-wide dialog puts the dialog at x 400.
	 */
	private void jMenuItem_ClusterAnalysis_actionPerformed()  {
		if (Cluster.m_bWorking) {
			ClUtils.Message("I'm busy now, try it later");
			return;
		}
		if (IsTableSelected()) {
		 	TableFrame table = (TableFrame)getSelectedFrame();
			ClusterDlg dlg = new ClusterDlg(this, table);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize =this.getSize();
			Point loc =this.getLocation();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setModal(true);
			dlg.pack();
			dlg.setVisible(true);
		}
	}
	
	/**
	 * Saves through the selected sub-window's own SaveData. Nothing happens when no table, tree or
	 * image window is selected.
	 */
	private void jMenuISave_actionPerformed()
	{
		Object ret = getSelectedFrame();
		if(ret instanceof TableFrame)
			((TableFrame)ret).SaveData();
		else if(ret instanceof ClusterFrame)
			((ClusterFrame)ret).SaveData();
		else if(ret instanceof ImageFrame)
			((ImageFrame)ret).SaveData();
	}
	
	private void jMenuItem_SaveAs_actionPerformed()
	{
	  Object ret = getSelectedFrame();
	  if(ret instanceof ClusterFrame)
	   {
		((ClusterFrame)ret).SaveAsData();
	   }	 
	  else if(ret instanceof TableFrame)
		{
		((TableFrame)ret).SaveAsData();
		}
	  else if(ret instanceof ImageFrame)
		{
		((ImageFrame)ret).SaveAsData();
		}
	}
	
	/**
	 * Hands the import to the shared desktop with a command named after this mode: HCA, KMEANS or
	 * PCA. Any failure, including a missing desktop instance, hides the import item instead of
	 * reporting.
	 */
	private void jMenuItem_ImportDB_actionPerformed()
	{
		try  
		{
			String cmd = "HCA";
			if(m_Algorithm.equals(NameOfMethod.KMEANS)) cmd ="KMEANS";
			else if(m_Algorithm.equals(NameOfMethod.PCA)) cmd ="PCA";
		    ArrayTrackDesk.getSharedInstance().importDataDoCmd(cmd);
		}
		catch(Exception ex)
		{
			this.jMenuItem_ImportDB.setVisible(false);
		}catch(Error er)
		{
			this.jMenuItem_ImportDB.setVisible(false);
		}
	}
	
	/**
	 * Requires the local install first. A null selected table is still passed to the dialog.
	 */
	private void doKMeans() {
		if(!checkRStatus(this)) return;
	
		TableFrame tableF = (TableFrame)getSelectedFrame();
		KMeansDlg dlg = new KMeansDlg(this, tableF);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize =this.getSize();
		Point loc =this.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
	}
	
	
	/**
	 * Refuses while PCA is running, and does nothing without a selected table.
	 */
	private void doPCA() {
		TableFrame tableF = (TableFrame)getSelectedFrame();
		if(PCADlg.m_bWorking)
		{
			ClUtils.Message("I'm busy now, try it later!");
			return;
		}
		if(tableF == null) return;
		PCADlg dlg = new PCADlg(this, tableF);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize =this.getSize();
		Point loc =this.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
	}
	
	/**
	 * Keeps a single CEL window, restoring and raising the existing one instead of opening
	 * another.
	 */
	private void jButton_CEL_actionPerformed()
	{
		if(CelFrame.m_celFrame != null){
			CelFrame.m_celFrame.setState(JFrame.NORMAL);
			CelFrame.m_celFrame.toFront();
		}
		else{
			new CelFrame();
		}
	}
	
	/**
	 * Copies the selected table's model with rows and columns swapped into a new table window. The
	 * R/C labels are regenerated for the new shape rather than carried over. Only an Error is
	 * caught, and it is reported as out of memory.
	 */
	private void jButton_TransposeTable_actionPerformed()
	{
		TableFrame oldTableFrame = this.getSelectedTable();
		if(oldTableFrame != null)
		{
			MyTableModel dm = (MyTableModel)oldTableFrame.jTable.getModel();
			try{
			int cols = dm.m_data.length;
			int rows = dm.m_data[0].length;
			Object[][] data = new Object[rows][cols];
			for(int i=0; i<rows; i++)
				for(int j=0; j<cols; j++)
					data[i][j] = dm.m_data[j][i];
			
			String[] rl = new String[dm.m_cLabel.length];
			String[] cl = new String[dm.m_rLabel.length];
			for(int i=0; i<rl.length; i++)
			{
				rl[i] = "R"+(i+1);
			}
			for(int i=0; i<cl.length; i++)
			{
				cl[i] = "C"+(i+1);
			}
			
			MyTableModel transposedTableModel = new MyTableModel(data, rl, cl);
			
			TableFrame newTable = new TableFrame(this, transposedTableModel);
			newTable.setTitle("Transpose of " + oldTableFrame.getTitle());
			}catch(Error ex){
				ClUtils.ErrorMessage("Out of Memory");
			}
		}
		
	}
	
	/**
	 * Runs standalone with the Metal look and feel. The argument HCA opens dataset clustering and
	 * PCA opens PCA; any other argument, or none, opens K-means. The frame is then resized and
	 * centred the same way jbInit does.
	 */
	public static void main(String[] args){
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		}
		catch(Exception e)
		{
			e.printStackTrace();		
		}
     
		AppFrame frame = null;
		if(args.length > 0) {
			if(args[0].trim().equals("HCA")) {
				frame = new AppFrame(null,NameOfMethod.HCA_BY_DATASETS);
			}
			else if(args[0].trim().equals("PCA")) {
				frame = new AppFrame(null,NameOfMethod.PCA);
			}	
			else {
				frame = new AppFrame(null,NameOfMethod.KMEANS);
			}
		}
		else {
			frame = new AppFrame(null,NameOfMethod.KMEANS);
		}
		//Validate frames that have preset sizes
		//Pack frames that have useful preferred size info, e.g. from their layout
		boolean packFrame = false;
		if (packFrame) {
			frame.pack();
		} else {
			frame.validate();
		}
		//Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize=frame.getSize();
		int cx = (int)(screenSize.getWidth()*0.75);
		int cy = (int)(cx*0.75);
		frame.setSize(cx, cy);
		frame.setLocation((int) ((screenSize.getWidth() - frame.getWidth()) / 2), (int) ((screenSize.getHeight() - frame.getHeight()) / 2));
		if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
		if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
		frame.setVisible(true);
	}
 
 
}
