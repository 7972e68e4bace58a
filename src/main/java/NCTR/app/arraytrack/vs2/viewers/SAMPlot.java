/*
 * Swing panel that plots SAM significance results as observed score (y) against expected score
 * (x), splits them into regions by a delta threshold and an optional fold-change threshold, and
 * offers follow-up actions on the significant set. setData is the hub: the constructor, the
 * threshold text fields, mouse drags and highlight changes all call it. Each call rebuilds the
 * point sets, the IntVector lookups from point index to result index, the count labels and the
 * legend. The overlay paints the diagonal and the two delta lines, and mouse motion uses the
 * lookups to show details for the nearest point. Delta and FDR are converted through a precomputed
 * table, with FDR interpolated across fold-change columns when a fold threshold above 1.0 applies
 * and the launch-panel flag allows it.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMTestResult;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMToxDataSignificanceTestLaunchPanel;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.util.DoubleVector;
import NCTR.util.IntVector;
import NCTR.util.Pair;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Acts as its own mouse, motion and action listener: the plot forwards mouse events here, and
 * every menu item, toolbar field and popup entry routes its command string to actionPerformed.
 */
public class SAMPlot extends JPanel
		implements IArrayDataView, MouseListener, MouseMotionListener,
		ActionListener {
	private static final long serialVersionUID = 1L;
	
	
	Graph2D xyPlot;
	
	/**
	 * Results currently plotted; every IntVector lookup below stores indexes into this list, so it
	 * must not be replaced without rerunning setData.
	 */
	List<ISignificanceTestResult> sigTestResults;
	/**
	 * One {observed minus expected, observed} pair per test from the full result list, sorted
	 * ascending by observed score in the constructor; setData scans it to turn the delta threshold
	 * into the up and down cutoff scores.
	 */
	List<double []> ds_dseList;
	List<String> testResultAttrNames;
	List<List<String>> testInputDataColNames;
	
	Map<String,Long> sourceExpIdsByName;
	String sourceArrayType;
	double pThreshold = 0.05;
	double diffMeansThreshold;//abs_fold_change threshold
	double dscore; //delta
	/**
	 * Largest finite observed score from the last setData, floored at 0 because it starts there;
	 * makeFinite uses it to place infinite scores.
	 */
	double maxOrdinaryYVal;
	/**
	 * Rows read by delta_fdr_transfer and findFDR_FC: column 1 holds a delta, column 2 the FDR at
	 * fold change 1.0, and columns 3 to 14 the FDRs for the fold steps listed in findFDR_FC.
	 */
	List<double []> delta_table;
	
	/**
	 * Spot ids drawn in the pink highlight set; null means no highlights. setData keeps
	 * highlighted points out of every other set.
	 */
	Set<Long> specialHilightSpotIds;
	
	/*
	 * datasets for each plot region and lookup arrays from data set index to test result index
	 */
	DataSet specialHilightDataSet;
	DataSet justDiffMeansSigDataSet;
	DataSet justPSigDataSet;
	DataSet doublySigDataSet;
	DataSet restDataSet;
	DataSet dsUpSigDataSet;
	DataSet dsDownSigDataSet; 
	/**
	 * Each IntVector maps a point's index in the matching DataSet to its index in sigTestResults;
	 * setData resizes them to exactly the number of points it filled.
	 */
	IntVector testResultIxForSpecialHilightDataSetIx; 
	IntVector testResultIxForJustDiffMeansSigDataSetIx; 
	IntVector testResultIxForJustPSigDataSetIx; 
	IntVector testResultIxForDoublySigDataSetIx;
	IntVector testResultIxForDSUpSigDataSetIx; //index to sigTestResults
	IntVector testResultIxForDSDownSigDataSetIx;
	IntVector testResultIxForRestDataSetIx;
	/**
	 * Test result nearest the mouse, set by mouseMoved; paintLast draws its XOR rectangle,
	 * mouseMoved erases it on the next move, and the barchart popup item acts on it.
	 */
	ISignificanceTestResult closestTestToMouse;

	Axis xAxis;
	Axis yAxis;
	
	/**
	 * NaN means no bound has been entered in the ranges dialog.
	 */
	double xAxisMin=Double.NaN, xAxisMax= Double.NaN;
	double yAxisMin = Double.NaN, yAxisMax= Double.NaN;

	/**
	 * Set on mouse press to DRAGMODE_NONE or DRAGMODE_D_THRESHOLD and reset on release; only the
	 * delta mode changes anything during a drag.
	 */
	int dragMode;
	static final int DRAGMODE_NONE = 0;
	static final int DRAGMODE_P_THRESHOLD = 1;
	static final int DRAGMODE_DIFF_MEANS_THRESHOLD = 2;
	static final int DRAGMODE_D_THRESHOLD = 3;

	/**
	 * Compared in mousePressed with the y-axis position computed from the distance to the delta
	 * line.
	 */
	static final int MIN_DRAG_TOUCH_DISTANCE = 20;

	/**
	 * 0 averages all channels, 1 group 1 only, 2 group 2 only, as set from the radio menu items;
	 * passed to meanChannelIntensity when markers are colored by intensity.
	 */
	int chAvgMethod;

	
		
	String pLogBaseDescr = "log2";
	/**
	 * Natural log of the base named in pLogBaseDescr; yForP divides by it and pForY multiplies by
	 * it.
	 */
	double pLnOfBase = Math.log(2);
	
	Double testInputDataLogBase; // null, if not a log-transformed data set
	/**
	 * Short label for testInputDataLogBase chosen in the constructor; set only when the base is
	 * non-null.
	 */
	String testInputDataLogDescr;
	
	String colorMode;

	/**
	 * Ascending array that getColorForAvgIntensityLevel binary-searches to turn an intensity into
	 * a percentile, and that updateLegend samples at deciles.
	 */
	double[] sortedAvgChannelIntensities;
	
	JTextField deltaThresholdText;
	JTextField fdrThresholdText;
	JTextField foldThresholdText;

	/**
	 * Gene id type keys whose values appear in the hover text; edited by the checkboxes from
	 * createSpotGeneIdChoicesPanel.
	 */
	Set<String> spotGeneIdTypesToShow;
	JPanel spotGeneIdChoicePanel;
	JComboBox colorModeCombo;
	
	JRadioButtonMenuItem avgAllChannelValues;
	JRadioButtonMenuItem avgGrp1ChannelValues;
	JRadioButtonMenuItem avgGrp2ChannelValues;
	
	JMenuItem barchartCurrentSpotMenuItem;
	
	ColorLegend plotLegend;
	
	JLabel spotInfoLabel;
	boolean setSpotInfoFontSizeAlready;
	JLabel doublySigCountLabel;
	JLabel justPSigCountLabel;
	JLabel justDiffMeansSigCountLabel;
	JLabel fullySigCountLabel;
	JLabel restCountLabel;
	
	JRadioButton deltaRadio;
	JRadioButton fdrRadio;

	JPopupMenu popupMenu;
	/* 
	 * graphical parameters: marker style and marker colors
	 */
	int markerStyle = 8;

	Color specialHilightMarkerColor = Color.PINK;
	Color justDiffMeansSigMarkerColor = Color.BLUE;
	Color doublySigMarkerColor = Color.MAGENTA;
	Color SAMUpSigMarkerColor = Color.RED;
	Color SAMDownSigMarkerColor = Color.GREEN;
	Color restMarkerColor = Color.BLACK;

	NumberFormat nFmt3;
	NumberFormat nFmt6;
	NumberFormat nFmt0;

	public static final String PRINT_CMD = "print";
	public static final String LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD = 
		"launchgenelib";
	public static final String LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD = 
		"launchpathwaylib";
	public static final String LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD = 
		"launchproteinlib";
	public static final String SAVE_IMAGE_CMD = "saveimg";
	public static final String SEARCH_FOR_GENES_CMD= "searchforgenes";
	public static final String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = 
		"selectinothers";
	public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";
	public static final String CLEAR_HILIGHTS_CMD = "clear hilights";
	public static final String CHANGE_COLOR_MODE_CMD = "change color mode";
	public static final String CHOOSE_VISIBLE_GENE_ID_TYPES_CMD = 
		"selcect gene ids";
	public static final String CHANGE_CHANNEL_AVG_METHOD = 
		"change ch avg method";
	public static final String EXPORT_SELECTED_TESTS_TO_FILE_CMD = 
		"export to file";
	public static final String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
	public static final String LAUNCH_HCA_CMD = "launch hca";
	public static final String SET_DELTA_THRESHOLD_CMD = "set delta-threshold";
	public static final String SET_FDR_THRESHOLD_CMD = "set FDR-threshold";
	public static final String SET_FOLD_THRESHOLD_CMD = "set diff means threshold";
	public static final String BARCHART_CURRENT_SPOT_CMD = "barchart current spot";

	static final String COLORMODE_BY_REGION = "Color by Region";
	static final String COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY = 
		"Color Blue-Red by Mean Channel Intensity";
	static final String COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY = 
		"Color Grayscale by Mean Channel Intensity";
	
	/**
	 * Two-line HTML placeholder shown when no point is within tolerance of the mouse or when hover
	 * handling fails.
	 */
	static final String NO_SPOT_MSG = "<html><body>&lt;No Spot&gt;<br>-</body></html>";
	
	/**
	 * Static, so the marker shapes are loaded once and shared by every plot; see getMarkers.
	 */
	static Markers graphMarkers;

	//if  the input data (for a mSAM/SAM T-test)is with abs_fold_change column , variable =true. Otherwise=false
	boolean absFoldChangeAttrPresent=false;
	
	
	/**
	 * Builds the UI first and calls setData last, because setData writes into the threshold text
	 * fields and count labels, so createToolBar and createSelectionCountsPanel must already have
	 * run. allTestResults must hold SAMTestResult objects with numeric D_SCORE and E_DSCORE
	 * values, since the casts and doubleValue calls have no fallback.
	 */
	public SAMPlot(List<ISignificanceTestResult> sigTestResults, 
			List<ISignificanceTestResult> allTestResults,
			Double testInputDataLogBase, double pThreshold, double diffMeansThreshold, 
			double dscore, List<double []> delta_table, String srcArrayType, 
			List<String> testResultAttrNames, List<List<String>> testInputDataColNames,
			Map<String, Long> srcExpIdsByName, boolean absFoldChangeAttrPresent_) {
		super(new BorderLayout());
		absFoldChangeAttrPresent=absFoldChangeAttrPresent_;
		sourceExpIdsByName = srcExpIdsByName;
		this.testResultAttrNames = testResultAttrNames;
		this.testInputDataColNames = testInputDataColNames;
		// A NaN log base is normalized to null, so later checks need only a null test.
		this.testInputDataLogBase = testInputDataLogBase != null && ! testInputDataLogBase.isNaN() ? 
				testInputDataLogBase : null;
		
		this.delta_table=delta_table;
		
		if (this.testInputDataLogBase != null) {
			// Exact equality picks a label only for bases 2, e and 10; any other base gets the
			// generic Log.
			if (this.testInputDataLogBase.doubleValue() == 2.0)
				this.testInputDataLogDescr = "Log2";
			else if (this.testInputDataLogBase.doubleValue() == Math.E)
				this.testInputDataLogDescr = "Ln";
			else if (this.testInputDataLogBase.doubleValue() == 10.0)
				this.testInputDataLogDescr = "Log10";
			else this.testInputDataLogDescr = "Log";
		}
		
		this.sourceArrayType = srcArrayType;
		// The legend uses 0 fraction digits, observed scores and the fold field 3, and delta, FDR
		// and expected scores 6.
		nFmt0 = NumberFormat.getInstance();
		nFmt0.setMaximumFractionDigits(0);
		
		nFmt3 = NumberFormat.getInstance();
		nFmt3.setMaximumFractionDigits(3);
		nFmt6 = NumberFormat.getInstance();
		nFmt6.setMaximumFractionDigits(6);

		// Regions color the markers by default; hover text starts with GenBank accession,
		// manufacturer id and gene name.
		colorMode = COLORMODE_BY_REGION;
		spotGeneIdTypesToShow = new HashSet<String>();
		spotGeneIdTypesToShow.add("GENEBANKACC");
		spotGeneIdTypesToShow.add("GEN_ID_MFR");
		spotGeneIdTypesToShow.add("GENENAME");


		/* create graph object */
		add(xyPlot = new Graph2D() {
			private static final long serialVersionUID = 1L;
			// Extends the graph's painting with the diagonal, the two delta lines and, when a
			// point is hovered, its XOR rectangle.
			public void paintLast(Graphics g, Rectangle r) {
				super.paintLast(g, r);
				/* draw the diagonal and the delta threshold lines */
				drawDSThresholdLines((Graphics2D) g);
				
				/* outline the test nearest the mouse, if applicable */
				if (closestTestToMouse != null)
					xorRectAroundTest(closestTestToMouse, g);
			}
		});
		
		xyPlot.setPreferredSize(new Dimension(500,500));
		xyPlot.setMarkers(getMarkers());
		xyPlot.drawgrid = false;
		xyPlot.zerocolor = Color.GRAY;
		xyPlot.drawzero = false;
		
		JPanel north_panel = new JPanel(new BorderLayout());
		
		north_panel.add(createMenuBar(),BorderLayout.NORTH);
		north_panel.add(createToolBar(),BorderLayout.CENTER);
		
		JPanel info_labels_pnl = new JPanel(new BorderLayout());
		
		/* status label to show info for the point near the mouse */
		JScrollPane spot_info_scroller = new JScrollPane(spotInfoLabel = new JLabel(NO_SPOT_MSG));
		// The info label scrolls only sideways, so long gene id lists do not change the panel's
		// height.
		spot_info_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER );
		spot_info_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		info_labels_pnl.add(spot_info_scroller, BorderLayout.NORTH);
		spotInfoLabel.setBackground(Color.WHITE);
		info_labels_pnl.add(createSelectionCountsPanel(), BorderLayout.CENTER);
		north_panel.add(info_labels_pnl, BorderLayout.SOUTH);
		/* make this panel into the north component */
		add(north_panel, BorderLayout.NORTH);
		add(plotLegend = new ColorLegend(0), BorderLayout.EAST);
		
		setBackground(Color.white);

		// popupMenu must exist before mouse events arrive: mousePressed shows it and mouseMoved
		// toggles its barchart item.
		setPopupMenu(createDefaultPopupMenu());

		xyPlot.addMouseListener(this);
		xyPlot.addMouseMotionListener(this);
		this.ds_dseList=new ArrayList<>();
		// Uses every test result, not only the plotted ones, so the up and down cutoffs derived in
		// setData depend on the whole result set. Each entry is {observed - expected, observed};
		// for example, observed 2.0 and expected 1.5 give {0.5, 2.0}.
		for (int test_ix = allTestResults.size() - 1; test_ix >= 0; test_ix--) {
			ISignificanceTestResult allt = allTestResults.get(test_ix);
			SAMTestResult t = (SAMTestResult) allt;
			Number ds = (Number)t.getValue(SAMTestResult.D_SCORE);
			Number dse = (Number)t.getValue(SAMTestResult.E_DSCORE);
			double ds_num = ds.doubleValue();
			double dse_num = dse.doubleValue();
			double ds_p = ds_num - dse_num;
			double []  dd= {ds_p,ds_num};
			ds_dseList.add(dd);
		}
		// Sorts ascending by observed score (index 1); equal scores compare as 0, so the stable
		// sort keeps their insertion order.
		Collections.sort(ds_dseList, new Comparator<double []>() {

			@Override
			public int compare(double[] o1, double[] o2) {
				if(o1[1]==o2[1])
					return 0;
				else{
					if(o1[1]<o2[1] )
						return -1;
					else return 1;
				}
			}
		});
		// Starts with no highlights; this first call also creates the axes and the lookup vectors.
		setData(sigTestResults, pThreshold, diffMeansThreshold, dscore, null);
	}

	/**
	 * The File menu holds export; Options holds the gene id column choice and the three-way
	 * channel averaging choice. The three averaging items all send CHANGE_CHANNEL_AVG_METHOD, and
	 * actionPerformed tells them apart by which one is selected.
	 */
	protected JMenuBar createMenuBar() {
		JMenuBar menu_bar = new JMenuBar();
		
		JMenu file_menu = new JMenu("File");
		menu_bar.add(file_menu);
		JMenuItem export_mi = new JMenuItem("Export significant genes to file...");
		export_mi.setActionCommand(EXPORT_SELECTED_TESTS_TO_FILE_CMD);
		export_mi.addActionListener(this);
		file_menu.add(export_mi);
		
		menu_bar.add(createSelectedSpotsMenu());

		JMenu options_menu = new JMenu("Options");
		menu_bar.add(options_menu);
		
		JMenuItem config_gene_id_cols_mi = new JMenuItem("Choose gene id columns...");
		config_gene_id_cols_mi.setActionCommand(CHOOSE_VISIBLE_GENE_ID_TYPES_CMD);
		config_gene_id_cols_mi.addActionListener(this);
		options_menu.add(config_gene_id_cols_mi);
		
		JMenu avg_ch_int_calc_menu = new JMenu("Average channel intensity calculations");

		avgAllChannelValues = new JRadioButtonMenuItem("Average all channel values");
		avgAllChannelValues.setActionCommand(CHANGE_CHANNEL_AVG_METHOD);
		avgAllChannelValues.addActionListener(this);
		avg_ch_int_calc_menu.add(avgAllChannelValues);

		avgGrp1ChannelValues = new JRadioButtonMenuItem("Average group 1 channel values only");
		avgGrp1ChannelValues.setActionCommand(CHANGE_CHANNEL_AVG_METHOD);
		avgGrp1ChannelValues.addActionListener(this);
		avg_ch_int_calc_menu.add(avgGrp1ChannelValues);

		avgGrp2ChannelValues = new JRadioButtonMenuItem("Average group 2 channel values only");
		avgGrp2ChannelValues.setActionCommand(CHANGE_CHANNEL_AVG_METHOD);
		avgGrp2ChannelValues.addActionListener(this);
		avg_ch_int_calc_menu.add(avgGrp2ChannelValues);

		ButtonGroup bg = new ButtonGroup();
		bg.add(avgAllChannelValues);
		bg.add(avgGrp1ChannelValues);
		bg.add(avgGrp2ChannelValues);
		
		// Matches chAvgMethod's initial value of 0.
		avgAllChannelValues.setSelected(true);

		options_menu.add(avg_ch_int_calc_menu);
		
		return menu_bar;
	}

	/**
	 * The delta and FDR fields are two views of one threshold: entering either one converts it to
	 * a delta through delta_fdr_transfer and replots.
	 */
	protected JToolBar createToolBar() {
		JToolBar delta_pnl = new JToolBar();
		
		delta_pnl.add(deltaRadio= new JRadioButton("Delta ="));
		delta_pnl.add(deltaThresholdText = new JTextField(7));
		deltaThresholdText.setActionCommand(SET_DELTA_THRESHOLD_CMD);
		deltaThresholdText.addActionListener(this);
		
		delta_pnl.add(fdrRadio=  new JRadioButton("FDR ="));
		delta_pnl.add(fdrThresholdText = new JTextField(7));
		fdrThresholdText.setText("0.05");
		fdrThresholdText.setActionCommand(SET_FDR_THRESHOLD_CMD);
		fdrThresholdText.addActionListener(this);
		ButtonGroup bg = new ButtonGroup();
		bg.add(deltaRadio);
		bg.add(fdrRadio);

	
		delta_pnl.setBorder(BorderFactory.createEtchedBorder());
		
		// Selected before the item listener is attached, so building the toolbar triggers no
		// conversion in enableDisableOptions.
		fdrRadio.setSelected(true);
		ItemListener enable_disable_il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				enableDisableOptions();
			}
		};
		deltaRadio.addItemListener(enable_disable_il);
		fdrRadio.addItemListener(enable_disable_il);
		JLabel foldThresholdLabel=new JLabel("Fold change ="); 
		foldThresholdText=new JTextField(7);
		foldThresholdText.setText("1.0");
		foldThresholdText.setActionCommand(SET_FOLD_THRESHOLD_CMD);
		foldThresholdText.addActionListener(this);
		//the fold change field is only shown when the abs fold change attribute is present
		if(absFoldChangeAttrPresent){
			delta_pnl.add(foldThresholdLabel);
			delta_pnl.add(foldThresholdText);
		}
		return delta_pnl;
	}
	
	/**
	 * Right-click menu on the plot. The barchart item starts disabled, and mouseMoved enables it
	 * only while a point is under the mouse. The gene search item is added only when an array type
	 * is known, so sourceArrayType must be set before this runs.
	 */
	public JPopupMenu createDefaultPopupMenu() {
		JPopupMenu popup_menu = new JPopupMenu();
		
		barchartCurrentSpotMenuItem = new JMenuItem("Barchart for this spot");
		barchartCurrentSpotMenuItem.setActionCommand(BARCHART_CURRENT_SPOT_CMD);
		barchartCurrentSpotMenuItem.addActionListener(this);
		popup_menu.add(barchartCurrentSpotMenuItem);
		barchartCurrentSpotMenuItem.setEnabled(false);
		
		popup_menu.add(createSelectedSpotsMenu());
		
		if (getArrayType() != null) {
			JMenuItem gene_search_mi = new JMenuItem("Search for genes in this view...");
			gene_search_mi.setActionCommand(SEARCH_FOR_GENES_CMD);
			gene_search_mi.addActionListener(this);
			popup_menu.add(gene_search_mi);
		}
		
		JMenu axes_menu = new JMenu("Axes options");
		popup_menu.add(axes_menu);
		
		JMenuItem set_axes_ranges_mi = new JMenuItem("Set ranges...");
		set_axes_ranges_mi.setActionCommand(CHOOSE_AXES_RANGES_CMD);
		set_axes_ranges_mi.addActionListener(this);
		axes_menu.add(set_axes_ranges_mi);

		JMenuItem save_img_mi = new JMenuItem("Save as image");
		save_img_mi.setActionCommand(SAVE_IMAGE_CMD);
		save_img_mi.addActionListener(this);
		popup_menu.add(save_img_mi);
		
		JMenuItem choose_gene_ids_mi = new JMenuItem("Choose visible gene ids...");
		choose_gene_ids_mi.setActionCommand(CHOOSE_VISIBLE_GENE_ID_TYPES_CMD);
		choose_gene_ids_mi.addActionListener(this);
		popup_menu.add(choose_gene_ids_mi);
		
		return popup_menu;
	}
	
	/**
	 * Called for both the menu bar and the popup, producing two separate menus, since a Swing
	 * component can have only one parent. Most items act on the fully significant set from
	 * getSelectedTestResults or getSelectedSpotIds.
	 */
	protected JMenu createSelectedSpotsMenu() {
		JMenu selected_spots_menu = new JMenu("Sig.Spots");

		JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");

		create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_mi.addActionListener(this);
		selected_spots_menu.add(create_genelist_mi);
		// Clustering needs the input data column names, so the item appears only when they were
		// given.
		if (testInputDataColNames != null) {
			JMenuItem launch_hca_mi = new JMenuItem(
					"Clustering Analysis", ImageIcons.getHCAIcon());
			launch_hca_mi.setActionCommand(LAUNCH_HCA_CMD);
			launch_hca_mi.addActionListener(this);
			selected_spots_menu.add(launch_hca_mi);
		}
		
		JMenu libs_menu = new JMenu("Library searches");
		selected_spots_menu.add(libs_menu);
		
		JMenuItem gene_lib_mi = new JMenuItem("Gene Library");
		gene_lib_mi.setIcon(ImageIcons.getGeneLibIcon());
		gene_lib_mi.setActionCommand(LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD);
		gene_lib_mi.addActionListener(this);
		libs_menu.add(gene_lib_mi);

		JMenuItem pathway_lib_mi = new JMenuItem("Pathway Library");
		pathway_lib_mi.setIcon(ImageIcons.getPathwayLibIcon());
		pathway_lib_mi.addActionListener(this);
		pathway_lib_mi.setActionCommand(LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD);
		libs_menu.add(pathway_lib_mi);

		JMenuItem protein_lib_mi = new JMenuItem("Protein Library");
		protein_lib_mi.setIcon(ImageIcons.getProteinLibIcon());
		protein_lib_mi.addActionListener(this);
		protein_lib_mi.setActionCommand(LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD);
		libs_menu.add(protein_lib_mi);
		
		
		JMenuItem select_same_in_others_mi = new JMenuItem("Select all significant spots in other open viewers");
		select_same_in_others_mi.setActionCommand(SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD);
		select_same_in_others_mi.addActionListener(this);
		selected_spots_menu.add(select_same_in_others_mi);
		
		JMenuItem clear_hilights_mi = new JMenuItem("Clear specially highlighted spots (pink)");
		clear_hilights_mi.setActionCommand(CLEAR_HILIGHTS_CMD);
		clear_hilights_mi.addActionListener(this);
		selected_spots_menu.add(clear_hilights_mi);
		return selected_spots_menu;
	}
	
	/**
	 * Each count label sits before its caption and is colored like its markers;
	 * setSelectionCountLabels fills in the numbers.
	 */
	protected JPanel createSelectionCountsPanel() {
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnl.add(fullySigCountLabel = new JLabel());
		fullySigCountLabel.setForeground(doublySigMarkerColor);
		JLabel lbl = new JLabel(" Fully-Sig: ");
		lbl.setForeground(doublySigMarkerColor);
		pnl.add(lbl );
		
		
		pnl.add(doublySigCountLabel = new JLabel());
		doublySigCountLabel.setForeground(SAMUpSigMarkerColor);
		lbl = new JLabel(" FDR-Sig,");
		lbl.setForeground(SAMUpSigMarkerColor);
		pnl.add(lbl);

		pnl.add(justDiffMeansSigCountLabel = new JLabel());
		justDiffMeansSigCountLabel.setForeground(justDiffMeansSigMarkerColor);
		lbl = new JLabel(" Non-Fold-Sig;");
		lbl.setForeground(justDiffMeansSigMarkerColor);
		pnl.add(lbl);

		pnl.add(restCountLabel = new JLabel());
		restCountLabel.setForeground(restMarkerColor);
		lbl = new JLabel(" Non-Sig.");
		lbl.setForeground(restMarkerColor);
		pnl.add(lbl);
		return pnl;
	}

	/**
	 * Checkbox states start from spotGeneIdTypesToShow; actionPerformed builds this panel once and
	 * keeps it, so later openings reuse the same boxes.
	 */
	protected JPanel createSpotGeneIdChoicesPanel() {
		final JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1, 1));

		
		// Removes the type and re-adds it only if its box is now checked, so the set ends up
		// matching the box whichever way it was toggled.
		ActionListener spot_geneid_toggle_al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String gene_id_type = ae.getActionCommand();
				spotGeneIdTypesToShow.remove(gene_id_type);
				if (((JCheckBox)ae.getSource()).isSelected())
					spotGeneIdTypesToShow.add(gene_id_type);
			}
		};
		// One box per GENEID_NAMES entry plus a final SPOTID box, the same list
		// getGeneIdsHTMLFragment walks.
		for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
			String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
			String type_descr = getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			JCheckBox geneid_check = new JCheckBox(type_descr);
			if (spotGeneIdTypesToShow.contains(spot_geneid_type))
				geneid_check.setSelected(true);
			geneid_check.setActionCommand(spot_geneid_type);
			geneid_check.addActionListener(spot_geneid_toggle_al);
			spot_geneid_columns_pnl.add(geneid_check);
		}
		spot_geneid_columns_pnl.setBorder(new EtchedBorder());	
		return spot_geneid_columns_pnl;
	}

	/* replaces the plotted data and thresholds and rebuilds the data sets */
	public void setData(List<ISignificanceTestResult> sig_test_results, 
			double sign_threshold,
			double diff_grp_means_threshold, double dscore,
			Set<Long> special_hilight_spot_ids) {
		if (sig_test_results == null)
			throw new IllegalArgumentException("Expected non-null test results in setData()");
		
		// Cutoffs start at the extremes, which no ordinary finite score reaches, for the case
		// where no test qualifies. up_point becomes the smallest positive observed score whose gap
		// (observed - expected) is at least delta; down_point becomes the negative observed score
		// nearest zero whose gap is at most -delta. Example: sorted pairs {gap, obs} of {-2,-3},
		// {-0.1,-0.5}, {0.3,0.8}, {1.0,2.0} with delta 0.5 give up_point 2.0 and down_point -3.
		double down_point=-Double.MAX_VALUE;
		double up_point=Double.MAX_VALUE;
		
		for (int test_ix = 0; test_ix < ds_dseList.size(); test_ix++) {
			if(ds_dseList.get(test_ix)[1]>0&&ds_dseList.get(test_ix)[0]>=dscore){
				up_point=ds_dseList.get(test_ix)[1];
				break;
			}
		}
		for (int test_ix = ds_dseList.size()-1; test_ix >= 0; test_ix--) {
			if(ds_dseList.get(test_ix)[1]<0&&ds_dseList.get(test_ix)[0]<=(-dscore)){
				down_point=ds_dseList.get(test_ix)[1];
				break;
			}
		}
		this.sigTestResults = sig_test_results;
		this.dscore = dscore;
		// Stored as an absolute value, so a negative fold threshold acts like its magnitude.
		diffMeansThreshold=Math.abs(diff_grp_means_threshold);
		if(sign_threshold!=Double.NaN){
			// Shows the new delta and the FDR that delta_fdr_transfer finds for it; when the delta
			// is outside the table's range, that call shows an error dialog and returns NaN.
			deltaThresholdText.setText(nFmt6.format(this.dscore));
			double fdrscore = delta_fdr_transfer(this.dscore,this.delta_table,diffMeansThreshold,true);
			fdrThresholdText.setText(nFmt6.format(fdrscore));
		}
		specialHilightSpotIds = special_hilight_spot_ids;
		
		/* count data points (test results) that lie in the various selection data sets */
		int special_hilight_count = 0;
		int just_p_sig_count = 0;
		int not_diffmeans_sig_count = 0;
		int doubly_sig_count = 0;
		int ds_up_sig_count = 0;
		int ds_down_sig_count = 0;
		int rest_count = 0;
		maxOrdinaryYVal=0.0;
		// This first pass only counts, so the point arrays can be allocated at their final sizes;
		// it also tracks the largest finite observed score for makeFinite.
		DoubleVector avg_ch_ints = new DoubleVector(sigTestResults.size());
		for (ISignificanceTestResult test : sigTestResults) {
			SAMTestResult stest=(SAMTestResult)test;
			Number ds = (Number)stest.getValue(SAMTestResult.D_SCORE);
			Number dse = (Number)stest.getValue(SAMTestResult.E_DSCORE);
			
		
			Long spot_id = ((SpotGeneIds)test.getTestId()).getSpotId();
			boolean special_hilight = specialHilightSpotIds != null && specialHilightSpotIds.contains(spot_id);
			
			Number diff_means = 1.0;
			
			// Without an abs fold change column every test has fold 1.0, so whether significant
			// tests count as fully significant depends only on whether the threshold is at most
			// 1.0.
			if(absFoldChangeAttrPresent){
				diff_means = ((Number)stest.getValue("Abs Fold Change")).floatValue();
			}
			boolean diffmeans_sig = diff_means != null && diff_means.floatValue() >= diffMeansThreshold;
			// A test is up-significant when its observed score reaches up_point and both scores
			// are non-negative, and down-significant when it is at or below down_point and both
			// are non-positive. The non-short-circuit & evaluates every comparison.
			boolean ds_up_sig = ((ds.doubleValue() >= up_point)&(ds.doubleValue()>=0.0)&(dse.doubleValue()>=0.0));
			boolean ds_down_sig = ((ds.doubleValue() <= down_point)&(ds.doubleValue()<=0.0)&(dse.doubleValue()<=0.0));
			double y_val = ds.doubleValue();
			if (!Double.isInfinite(y_val)) {
				if (y_val > maxOrdinaryYVal)
					maxOrdinaryYVal = y_val;
			}
			// Categories overlap: a non-highlighted significant test counts in just_p_sig and in
			// exactly one of the fold-passing or fold-failing counts, while up, down and rest
			// partition all non-highlighted tests.
			if (special_hilight)
				special_hilight_count++;
			else if ((ds_up_sig)||(ds_down_sig))
				just_p_sig_count++;
			if (!special_hilight) {
				if (ds_up_sig) 
					ds_up_sig_count++;
				else if (ds_down_sig) 
					ds_down_sig_count++;
				else
					rest_count++;
			}
			if ((!special_hilight) && (! diffmeans_sig) && ( ds_up_sig||ds_down_sig))
				not_diffmeans_sig_count++;
			if (special_hilight)
				continue;
		
			if (diffmeans_sig && (ds_up_sig||ds_down_sig))
					doubly_sig_count++;
		}
		
		/* sort average channel intensities so a color can be picked by percentile */
		sortedAvgChannelIntensities = avg_ch_ints.toArray();
		Arrays.sort(sortedAvgChannelIntensities);
		
		/* grab the data points corresponding to the various selections */
		double[] special_hilight_xy_data = new double[2 * special_hilight_count];
		double[] doubly_sig_xy_data = new double[2 * doubly_sig_count];
		double[] just_p_sig_xy_data = new double[2 * just_p_sig_count];
		double[] just_diffmeans_sig_xy_data = new double[2 * not_diffmeans_sig_count];
		double[] ds_up_sig_xy_data= new double[2* ds_up_sig_count];
		double[] ds_down_sig_xy_data= new double[2* ds_down_sig_count];
		double[] rest_xy_data = new double[2 * rest_count];
		
		/*
		 * note we need to store lookup arrays that tell us, for a given data set, which test result object in the list
		 * the data point at a given data set index corresponds to.  This is because we do not neccesarily copy
		 * all test results in a particular data set.  The arrays are initialized/created here if necessary
		 */
		if(testResultIxForRestDataSetIx==null){
			testResultIxForSpecialHilightDataSetIx = new IntVector();
			testResultIxForJustDiffMeansSigDataSetIx = new IntVector();
			testResultIxForJustPSigDataSetIx = new IntVector();
			testResultIxForDoublySigDataSetIx = new IntVector();
			testResultIxForDSUpSigDataSetIx = new IntVector();
			testResultIxForDSDownSigDataSetIx = new IntVector();
			testResultIxForRestDataSetIx = new IntVector();
		}
		
		// Sized to the counts here. The fill loop skips points with a NaN coordinate, which the
		// counting pass still counted (a NaN score fails every comparison and lands in rest), so
		// the sizes are trimmed again after filling.
		testResultIxForSpecialHilightDataSetIx.setSize(special_hilight_count);
		testResultIxForJustPSigDataSetIx.setSize(just_p_sig_count);
		testResultIxForJustDiffMeansSigDataSetIx.setSize(not_diffmeans_sig_count);
		testResultIxForDoublySigDataSetIx.setSize(doubly_sig_count);
		testResultIxForDSUpSigDataSetIx.setSize(ds_up_sig_count);
		testResultIxForDSDownSigDataSetIx.setSize(ds_down_sig_count);
		testResultIxForRestDataSetIx.setSize(rest_count);
		
		
		/* indexes into the data point arrays */
		int special_hilight_dset_ix = 0;
		int just_p_sig_dset_ix = 0;
		int just_diffmeans_sig_dset_ix = 0;
		int doubly_sig_dset_ix= 0;
		int ds_up_sig_dset_ix = 0;
		int ds_down_sig_dset_ix= 0;
		int rest_dset_ix = 0;
		
		// Walks results from last to first, so each set lists its points in reverse list order;
		// the lookup vectors record the original index so hover and selection map back correctly.
		for (int test_ix = sigTestResults.size() - 1; test_ix >= 0; test_ix--) {
			SAMTestResult test = (SAMTestResult)sigTestResults.get(test_ix);
			
			double p=2.0;
			Number diff_means =1.0;
			
			
			
			if(absFoldChangeAttrPresent){
				diff_means = ((Number)test.getValue("Abs Fold Change")).floatValue();
			}
			boolean diffmeans_sig = diff_means != null && diff_means.floatValue() >= diffMeansThreshold;

			Number ds = (Number)test.getValue(SAMTestResult.D_SCORE);
			Number dse = (Number)test.getValue(SAMTestResult.E_DSCORE);
			double ds_num = ds.doubleValue();
			double dse_num = dse.doubleValue();
			
			boolean p_sig = p < pThreshold;
			boolean ds_up_sig = ((ds_num >= up_point)&(ds_num>=0.0)&(dse_num>=0.0));
			boolean ds_down_sig =( ( ds_num <= down_point)&(ds_num<=0.0)&(dse_num<=0.0));
			
			double x_val,y_val;
			
			// x is the expected score and y the observed score, so points on the diagonal have
			// observed equal to expected.
			x_val=dse_num;
			y_val=ds_num;
			/* 
			 * don't map points with NaN for either one or both coordinates, they can't be plotted
			 */
			if (Double.isNaN(x_val) || Double.isNaN(y_val))
				continue;
			Long spot_id = ((SpotGeneIds)test.getTestId()).getSpotId();
			boolean special_hilight = specialHilightSpotIds != null && specialHilightSpotIds.contains(spot_id);
			
			
			// A highlighted test is placed only here; every later branch requires
			// !special_hilight.
			if (special_hilight) {
				special_hilight_xy_data[2 * special_hilight_dset_ix] = x_val;
				special_hilight_xy_data[2 * special_hilight_dset_ix + 1] = y_val;
				testResultIxForSpecialHilightDataSetIx.set(special_hilight_dset_ix, test_ix);
				special_hilight_dset_ix++;
			}
			// Fold-failing significant tests go to the blue set. The same tests also enter the
			// just-p set and the up or down set, so a significant point is drawn in two attached
			// sets.
			if ((!special_hilight) && (!diffmeans_sig) && ((ds_up_sig)||(ds_down_sig))) {
				just_diffmeans_sig_xy_data[2 * just_diffmeans_sig_dset_ix] = x_val;
				just_diffmeans_sig_xy_data[2 * just_diffmeans_sig_dset_ix + 1] = y_val;
				testResultIxForJustDiffMeansSigDataSetIx.set(just_diffmeans_sig_dset_ix, test_ix);
				just_diffmeans_sig_dset_ix++;
			}
			if ((!special_hilight) && ((ds_up_sig)||(ds_down_sig))) {
				just_p_sig_xy_data[2 * just_p_sig_dset_ix] = x_val;
				just_p_sig_xy_data[2 * just_p_sig_dset_ix + 1] = y_val;
				testResultIxForJustPSigDataSetIx.set(just_p_sig_dset_ix, test_ix);
				just_p_sig_dset_ix++;
			}
			if ((!special_hilight) && (diffmeans_sig) && ((ds_up_sig)||(ds_down_sig))) {
						doubly_sig_xy_data[2 * doubly_sig_dset_ix] = x_val;
						doubly_sig_xy_data[2 * doubly_sig_dset_ix + 1] = y_val;
						testResultIxForDoublySigDataSetIx.set(doubly_sig_dset_ix, test_ix);
						doubly_sig_dset_ix++;
				}
			// Up, down and rest partition the non-highlighted points, so every plotted
			// non-highlighted point lands in exactly one of these three sets.
			if ((!special_hilight)) {
				if (ds_up_sig)
				{
						ds_up_sig_xy_data[2 * ds_up_sig_dset_ix] = x_val;
						ds_up_sig_xy_data[2 * ds_up_sig_dset_ix + 1] = y_val;
						testResultIxForDSUpSigDataSetIx.set(ds_up_sig_dset_ix, test_ix);
						ds_up_sig_dset_ix++;
				}
				else if(ds_down_sig) 
				{ 			
					ds_down_sig_xy_data[2 * ds_down_sig_dset_ix] = x_val;
					ds_down_sig_xy_data[2 * ds_down_sig_dset_ix + 1] = y_val;
					testResultIxForDSDownSigDataSetIx.set(ds_down_sig_dset_ix, test_ix);
					ds_down_sig_dset_ix++;
			    }
				else
				{
						rest_xy_data[2 * rest_dset_ix] = x_val;
						rest_xy_data[2 * rest_dset_ix + 1] = y_val;
						testResultIxForRestDataSetIx.set(rest_dset_ix, test_ix);
						rest_dset_ix++;
				
				}
			}
		}
		
		/* 
		 * make sure lookup arrays have size exactly corresponding to how many data points are mapped from them
		 * this keeps us from having invalid data from a previous state left lying around and ensures subsequent lookups will fail
		 * if issues such as trying to look up a point that is in a data set but not mapped
		 * results in a bug.
		 */
		testResultIxForSpecialHilightDataSetIx.setSize(special_hilight_dset_ix);
		testResultIxForJustDiffMeansSigDataSetIx.setSize(just_diffmeans_sig_dset_ix);
		testResultIxForJustPSigDataSetIx.setSize(just_p_sig_dset_ix);
		testResultIxForDoublySigDataSetIx.setSize(doubly_sig_dset_ix);
		testResultIxForDSUpSigDataSetIx.setSize(ds_up_sig_dset_ix);
		testResultIxForDSDownSigDataSetIx.setSize(ds_down_sig_dset_ix);
		testResultIxForRestDataSetIx.setSize(rest_dset_ix);
		
		/* now remove any old data sets and clear out graph */
		xyPlot.detachDataSets();
		// Axes are created once and kept, so their data set attachments are rebuilt below on every
		// call.
		if (xAxis == null)
			xAxis = xyPlot.createAxis(5);
		if (yAxis == null)
			yAxis = xyPlot.createAxis(2);
		
		// Cleared so that a set with no points stays null, which mouseMoved skips.
		specialHilightDataSet = null;
		justDiffMeansSigDataSet = null;
		justPSigDataSet = null;
		doublySigDataSet = null;
		dsDownSigDataSet = null;
		dsUpSigDataSet = null;
		restDataSet = null;
		
		/*
		 * create datasets that have points
		 */
		if (testResultIxForSpecialHilightDataSetIx.size() > 0) { /* has special hilights? */
			// Each non-empty set gets its own MarkerColoringDataSet with line style 0 and the
			// shared marker style, and is attached to the graph and to both axes. The set's lookup
			// vector is passed along so drawMarker can find each point's result.
			specialHilightDataSet = new MarkerColoringDataSet(special_hilight_xy_data, testResultIxForSpecialHilightDataSetIx);
			xyPlot.attachDataSet(specialHilightDataSet);

			specialHilightDataSet.linestyle = 0;
			specialHilightDataSet.marker = markerStyle;
			specialHilightDataSet.markerscale = 1.0;
			specialHilightDataSet.markercolor = specialHilightMarkerColor;
			xAxis.attachDataSet(specialHilightDataSet);
			yAxis.attachDataSet(specialHilightDataSet);
		}
			

		if (testResultIxForDoublySigDataSetIx.size() > 0) { /* has doubly significant? */
			doublySigDataSet = new MarkerColoringDataSet(doubly_sig_xy_data, testResultIxForDoublySigDataSetIx);
			xyPlot.attachDataSet(doublySigDataSet);

			doublySigDataSet.linestyle = 0;
			doublySigDataSet.marker = markerStyle;
			doublySigDataSet.markerscale = 1.0;
			doublySigDataSet.markercolor = doublySigMarkerColor;
			xAxis.attachDataSet(doublySigDataSet);
			yAxis.attachDataSet(doublySigDataSet);
		}
		if (testResultIxForDSUpSigDataSetIx.size() > 0) { /* has ds up significant? */
			dsUpSigDataSet = new MarkerColoringDataSet(ds_up_sig_xy_data, testResultIxForDSUpSigDataSetIx);
			xyPlot.attachDataSet(dsUpSigDataSet);

			dsUpSigDataSet.linestyle = 0;
			dsUpSigDataSet.marker = markerStyle;
			dsUpSigDataSet.markerscale = 1.0;
			dsUpSigDataSet.markercolor = SAMUpSigMarkerColor;
			xAxis.attachDataSet(dsUpSigDataSet);
			yAxis.attachDataSet(dsUpSigDataSet);
		}
		
		if (testResultIxForDSDownSigDataSetIx.size() > 0) { /* has dsDownSigDataSet? */
			dsDownSigDataSet = new MarkerColoringDataSet(ds_down_sig_xy_data, testResultIxForDSDownSigDataSetIx);
			xyPlot.attachDataSet(dsDownSigDataSet);

			dsDownSigDataSet.linestyle = 0;
			dsDownSigDataSet.marker = markerStyle;
			dsDownSigDataSet.markerscale = 1.0;
			dsDownSigDataSet.markercolor = SAMDownSigMarkerColor;
			xAxis.attachDataSet(dsDownSigDataSet);
			yAxis.attachDataSet(dsDownSigDataSet);
		}
		
		
		if (testResultIxForRestDataSetIx.size() > 0) {  /* has restDataSet ? */
			restDataSet = new MarkerColoringDataSet(rest_xy_data, testResultIxForRestDataSetIx);
			xyPlot.attachDataSet(restDataSet);

			restDataSet.linestyle = 0;
			restDataSet.marker = markerStyle;
			restDataSet.markerscale = 1.0;
			restDataSet.markercolor = restMarkerColor;
			xAxis.attachDataSet(restDataSet);
			yAxis.attachDataSet(restDataSet);
		}
		
		if (testResultIxForJustDiffMeansSigDataSetIx.size() > 0) { /* has justDiffMeansSigDataSet? */
			justDiffMeansSigDataSet = new MarkerColoringDataSet(just_diffmeans_sig_xy_data, testResultIxForJustDiffMeansSigDataSetIx);
			xyPlot.attachDataSet(justDiffMeansSigDataSet);

			justDiffMeansSigDataSet.linestyle = 0;
			justDiffMeansSigDataSet.marker = markerStyle;
			justDiffMeansSigDataSet.markerscale = 1.0;
			justDiffMeansSigDataSet.markercolor = justDiffMeansSigMarkerColor;
			xAxis.attachDataSet(justDiffMeansSigDataSet);
			yAxis.attachDataSet(justDiffMeansSigDataSet);
		}

		
		if (testInputDataLogBase != null)
			xAxis.setTitleText("Difference of Groups' Mean " + this.testInputDataLogDescr + " Expression Value");
		else xAxis.setTitleText("Difference of Group Means");
		
		Font font = new Font("Serif", Font.ITALIC, 18);
		xAxis.setTitleFont(font);
		// The final titles name the expected score on x and the observed score on y, matching the
		// coordinates of every point.
		xAxis.setTitleText("expected score ");
		yAxis.setTitleFont(font);
		yAxis.setTitleText("observed score ");
		
		// Recomputes the ranges and refreshes the counts and legend; the repaint runs paintLast,
		// which redraws the threshold lines for the new delta.
		adjustAxesRanges();
		setSelectionCountLabels();
		xyPlot.repaint();
		updateLegend();
		/* note we don't actually paint the points, that's done by the parent graph when it redraws axes and repaints */
	}
	


	/* draws the diagonal and the delta threshold lines above and below it */
	
	public void drawDSThresholdLines(Graphics2D plot_g) {
		// Saves color and stroke so the finally block can restore them on the caller's Graphics.
		Color orig_color = plot_g.getColor();
		Stroke orig_stroke = plot_g.getStroke();
		BasicStroke stroke1=new BasicStroke(1.5f);
		
		try {
			plot_g.setColor(Color.GRAY);
			double x_c_min,y_c_min;
			// The diagonal y = x runs from the larger of the two axis minimums to the smaller of
			// the two maximums, the part inside both ranges. Example: x in [-2,4] and y in [-3,5]
			// give a line from (-2,-2) to (4,4).
			if(yAxis.minimum<xAxis.minimum){
				x_c_min=xAxis.minimum;
				y_c_min=x_c_min;
			}
			else{
				y_c_min=yAxis.minimum;
				x_c_min=y_c_min;
			}
			double x_c_max,y_c_max;
			if(yAxis.maximum>xAxis.maximum){
				x_c_max=xAxis.maximum;
				y_c_max=x_c_max;
			}
			else{
				y_c_max=yAxis.maximum;
				x_c_max=y_c_max;
			}
			int x_c_min_pos=xAxis.getInteger(x_c_min);
			int y_c_min_pos=yAxis.getInteger(y_c_min);
			int x_c_max_pos=xAxis.getInteger(x_c_max);
			int y_c_max_pos=yAxis.getInteger(y_c_max);
			
			plot_g.setStroke(stroke1); 
			//Centre line
			plot_g.setColor(Color.BLACK);    
			plot_g.drawLine(x_c_min_pos, y_c_min_pos, x_c_max_pos, y_c_max_pos);
			
			//up line
			double x_u_min,y_u_min;
			// Endpoints of the upper dashed line y = x + dscore: each branch takes one coordinate
			// from an axis bound and derives the other by adding or subtracting dscore, so both
			// endpoints lie on that line.
			if(yAxis.minimum<(xAxis.minimum+dscore)){
				y_u_min=yAxis.minimum;
				x_u_min=y_u_min-dscore;
			}
			else{
				x_u_min=xAxis.minimum;
				y_u_min=x_u_min+dscore;
			}
			double x_u_max,y_u_max;
			if((yAxis.maximum-dscore)>xAxis.maximum){
				x_u_max=xAxis.maximum;
				y_u_max=x_u_max+dscore;
			}
			else{
				y_u_max=yAxis.maximum;
				x_u_max=y_u_max-dscore;
			}
			int x_u_min_pos=xAxis.getInteger(x_u_min);
			int y_u_min_pos=yAxis.getInteger(y_u_min);
			int x_u_max_pos=xAxis.getInteger(x_u_max);
			int y_u_max_pos=yAxis.getInteger(y_u_max);
			// Dashed stroke, 10 units on and 5 off, used for both delta lines.
			plot_g.setStroke(new BasicStroke(1, 
					BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, 
					new float [] { 10, 5 }, 0));
			plot_g.drawLine(x_u_min_pos, y_u_min_pos, x_u_max_pos, y_u_max_pos);
			
			
			//down line
			double x_d_min,y_d_min;
			// Same construction for the lower line y = x - dscore.
			if((yAxis.minimum+dscore)>xAxis.minimum){
				x_d_min=xAxis.minimum;
				y_d_min=x_d_min-dscore;
			}
			else{
				y_d_min=yAxis.minimum;
				x_d_min=y_d_min+dscore;
			}		
			double x_d_max,y_d_max;
			if((yAxis.maximum+dscore)<xAxis.maximum){
				x_d_max=xAxis.maximum;
				y_d_max=x_d_max-dscore;
			}
			else{
				y_d_max=yAxis.maximum;
				x_d_max=y_d_max+dscore;
			}
			
			
			int x_d_min_pos=xAxis.getInteger(x_d_min);
			int y_d_min_pos=yAxis.getInteger(y_d_min);
			int x_d_max_pos=xAxis.getInteger(x_d_max);
			int y_d_max_pos=yAxis.getInteger(y_d_max);
			plot_g.drawLine(x_d_min_pos, y_d_min_pos, x_d_max_pos, y_d_max_pos);
			
			
		
			// The label is drawn in XOR mode, centred horizontally, 30 pixels above the point at
			// the vertical centre plus dscore.
			plot_g.setStroke(orig_stroke);
			plot_g.setColor(Color.BLACK);
			plot_g.setXORMode(Color.WHITE);
			double x_delta=(xAxis.minimum+xAxis.maximum)/2;
			double y_delta=(yAxis.minimum+yAxis.maximum)/2;
			int x_delta_pos=xAxis.getInteger(x_delta);
			int y_delta_pos=yAxis.getInteger(y_delta+dscore);
			plot_g.drawString("delta = "+nFmt6.format(dscore), x_delta_pos, y_delta_pos-30);
			
			}
		
		finally {
			plot_g.setColor(orig_color);
			plot_g.setStroke(orig_stroke);
		}

	}
	
	/* update color for legend, based on color mode */
	protected void updateLegend() {
		// Guards calls that come before plotLegend is created.
		if (plotLegend == null)
			return;
		plotLegend.clear();
		
		if (colorMode != COLORMODE_BY_REGION) {
			
			/* add number of items corresponding to deciles in list of avg. intensity values */
			int num_legend_items = 10;
			// Decile sampling: with 1000 sorted values ix_delta is 100 and the samples sit at
			// indexes 950, 850, ..., 50, listed from highest to lowest, with the top one marked by
			// a plus.
			int ix_delta = sortedAvgChannelIntensities.length / num_legend_items;
			
			for (int i = num_legend_items - 1; i >= 0; i--) {
				double int_lvl = sortedAvgChannelIntensities[i * ix_delta + ix_delta/2];
				plotLegend.addItem(nFmt0.format(int_lvl) + (i == num_legend_items - 1 ? " +" : ""), getColorForAvgIntensityLevel(int_lvl));
			}
		}
		else {
			// Region mode lists one entry per marker color used by the point sets.
			plotLegend.addItem("SAM up", SAMUpSigMarkerColor);
			plotLegend.addItem("SAM down", SAMDownSigMarkerColor);
			plotLegend.addItem("Non-Fold-Sig", justDiffMeansSigMarkerColor);
			plotLegend.addItem("Non-Sig", restMarkerColor);
			plotLegend.addItem("Marked", specialHilightMarkerColor);
		}
		
		plotLegend.repaint();
	}

	
	public String getArrayType() {
		return sourceArrayType;
	}
	
	
	/**
	 * Adds to the current highlights rather than replacing them. The copy leaves the previous set
	 * object unchanged, and setData then moves these spots into the pink set.
	 */
	public int hilightSpotIds(Set<Long> spot_ids) {
		if (spot_ids == null)
			return 0;
		
		Set<Long> hilight_spot_ids = specialHilightSpotIds != null ? 
				new HashSet<Long>(specialHilightSpotIds) : new HashSet<Long>();
				
		hilight_spot_ids.addAll(spot_ids);
		
		setData(sigTestResults, pThreshold, diffMeansThreshold, dscore, hilight_spot_ids);
		
		return spot_ids.size(); /* have no way of knowing which of these spot ids exist in this viewer currently */
	}
	
	
	/**
	 * The selection is the fully significant set: non-highlighted tests that pass the delta
	 * cutoffs and also meet the fold threshold.
	 */
	public Set<Long> getSelectedSpotIds() {
		Set<Long> spot_ids = new HashSet<Long>();
		for (int i = testResultIxForDoublySigDataSetIx.size() - 1; i >= 0; i--) {
			int test_ix = testResultIxForDoublySigDataSetIx.get(i);
			ISignificanceTestResult test = sigTestResults.get(test_ix);
			spot_ids.add(((SpotGeneIds)test.getTestId()).getSpotId());
		}
		return spot_ids;
	}
	
	/**
	 * Same selection as getSelectedSpotIds, read from the end of the lookup vector; since that
	 * vector was filled in descending list order, the results come out in original list order.
	 */
	public List<ISignificanceTestResult> getSelectedTestResults() {
		List<ISignificanceTestResult> tests = new ArrayList<ISignificanceTestResult>(testResultIxForDoublySigDataSetIx.size());
		for (int i = testResultIxForDoublySigDataSetIx.size() - 1; i >= 0; i--) {
			int test_ix = testResultIxForDoublySigDataSetIx.get(i);
			ISignificanceTestResult test = sigTestResults.get(test_ix);
			
			tests.add(test);
		}
		return tests;
	}
	
	/**
	 * Commands are compared with ==, relying on getActionCommand returning the very constant set
	 * on the source component. The delta and FDR branches are separate ifs ahead of the main
	 * chain, which starts at the fold branch.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		
		if (cmd == SET_DELTA_THRESHOLD_CMD) {
			try {
				if (deltaThresholdText.getText().trim().length() > 0) {
					
					// This local dscore shadows the field; setData stores it.
					double dscore = Double.parseDouble(deltaThresholdText.getText().trim());
					
					// Updates the FDR field from the table before replotting. With table deltas
					// 0.5, 1.0, 1.5 and FDRs 0.2, 0.08, 0.01, entering 1.1 picks the nearest delta
					// 1.0 and shows FDR 0.08.
					fdrThresholdText.setText(nFmt6.format(delta_fdr_transfer(dscore,this.delta_table,this.diffMeansThreshold,true)));
					
					setData(sigTestResults, Double.NaN, diffMeansThreshold, dscore, specialHilightSpotIds);
				}
			}
			catch (NumberFormatException nfe) {
				Toolkit.getDefaultToolkit().beep();
			}
		}
		try{
			if (cmd == SET_FDR_THRESHOLD_CMD ) {
				
				if(fdrThresholdText.getText().trim().length() > 0 ){
					double fdrscore=Double.parseDouble(fdrThresholdText.getText().trim());
					// Reverse conversion: the nearest tabulated FDR selects its delta. For
					// example, 0.05 against 0.2, 0.08, 0.01 is nearest 0.08 (distance 0.03),
					// giving delta 1.0.
					this.dscore = delta_fdr_transfer(fdrscore,this.delta_table,this.diffMeansThreshold,false);
					deltaThresholdText.setText(nFmt6.format(this.dscore));
					
					setData(this.sigTestResults, Double.NaN, this.diffMeansThreshold, this.dscore, specialHilightSpotIds);
				}
			}
		}catch(NumberFormatException nfe){
			Toolkit.getDefaultToolkit().beep();
		}
	
		if (cmd == SET_FOLD_THRESHOLD_CMD) {
			try {
				if (foldThresholdText.getText().trim().length() > 0) {
					double fold_change = Double.parseDouble(foldThresholdText.getText().trim());
					// Thresholds below 1.0 are rejected with a dialog; the thrown
					// NumberFormatException reaches the catch below, which beeps and puts the
					// previous threshold back in the field.
					if(fold_change<1.0){
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Your fold change input is less than 1.0, it is illegal!", "Bad Number", JOptionPane.ERROR_MESSAGE);
						throw new NumberFormatException("The abs fold change less than 1.0 is illegal! ");
					}
					/*
					 * note since this value is not directly displayed on graph
					 * and needs no label, no need to modify label text
					 */
					diffMeansThreshold = fold_change;
		            double diff_means = diffMeansThreshold;
					setData(sigTestResults, Double.NaN, diff_means, dscore, specialHilightSpotIds);
				}
			}
			catch (NumberFormatException nfe) {
				Toolkit.getDefaultToolkit().beep();
				foldThresholdText.setText(nFmt3.format(diffMeansThreshold));
			}
		}
		else if (cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD 
				|| cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD 
				|| cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD) {
			
			// Library searches use the fully significant set and need at least one member.
			if (testResultIxForDoublySigDataSetIx.size() == 0) {
				complainNoSpotsSelected();
				return;
			}
			String libtablename = null;
			if (cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD)
				libtablename = LibraryTableAction.GENE_LIB;
			else if (cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD)
				libtablename = LibraryTableAction.PATHWAY_LIB;
			else libtablename = LibraryTableAction.PROTEIN_LIB;
			// Collects locus ids as strings, skipping tests without one; the search runs only if
			// at least one id was found.
			Set<String> gene_ids = new HashSet<String>((int)(0.75 * testResultIxForDoublySigDataSetIx.size()));
			for (int i = testResultIxForDoublySigDataSetIx.size() - 1; i >= 0; i--) {
				int test_ix = testResultIxForDoublySigDataSetIx.get(i);
				ISignificanceTestResult test = sigTestResults.get(test_ix);
				
				Long locus_id = ((SpotGeneIds)test.getTestId()).getLocusId();
				if (locus_id != null)
					gene_ids.add(locus_id.toString());
				
			}
			if (gene_ids.size() > 0) {
				LibraryTableAction ps = new LibraryTableAction(
						false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
						libtablename, 
						false);
					ps.doSearch("LOCUSID", gene_ids);
			}
			
		}
		else if (cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD) {
			Set<Long> sel_spot_ids = getSelectedSpotIds();
			if (sel_spot_ids.size() == 0) {
				complainNoSpotsSelected();
			}
			else ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(sel_spot_ids, getArrayType(), this);
		}
		else if (cmd == PRINT_CMD) {
			// getPrintJob returns null when the user cancels the print dialog, which skips
			// printing.
			Toolkit tk = Toolkit.getDefaultToolkit();
			if (tk != null) {
				PrintJob pj = tk.getPrintJob(ArrayTrackDesk.getSharedInstance(), 
						"Volcano Plot", null);
				if (pj != null) {
					Graphics pg = pj.getGraphics();
					if (pg != null) {
						printAll(pg);
						pg.dispose();
					}
					pj.end();
				}
			}
		}
		else if (cmd == SAVE_IMAGE_CMD) {
			Utils.saveComponentAsImage(this);
		}
		else if (cmd == SEARCH_FOR_GENES_CMD) {
			ArrayTrackDesk.getSharedInstance().doGeneSearchInArrayDataViewer(this);
		}
		else if (cmd == CHOOSE_AXES_RANGES_CMD) {
			promptChooseAxesRanges();
		}
		else if (cmd == CLEAR_HILIGHTS_CMD) {
			// Reruns setData with null highlights, which empties the pink set and returns those
			// points to their regions.
			setData(sigTestResults, pThreshold, diffMeansThreshold, dscore, null);
		}
		else if (cmd == CHANGE_COLOR_MODE_CMD) {
			colorMode = (String)colorModeCombo.getSelectedItem();
			updateLegend();
			xyPlot.repaint();
		}
		else if (cmd == CHOOSE_VISIBLE_GENE_ID_TYPES_CMD) {
			// The choice panel is built on first use and reused, so checkbox states persist
			// between openings.
			if (spotGeneIdChoicePanel == null) {
				spotGeneIdChoicePanel = createSpotGeneIdChoicesPanel();
			}
			JOptionPane.showMessageDialog(this, spotGeneIdChoicePanel, 
					"Choose Gene ID Columns", JOptionPane.QUESTION_MESSAGE, 
					ImageIcons.getGeneIcon());
		}
		else if (cmd == EXPORT_SELECTED_TESTS_TO_FILE_CMD) {
			try {
				JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
				file_dlg.setDialogTitle("Export to File");
				
				JPanel options_panel = new JPanel();
				options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
				
				final JCheckBox col_names_as_first_row_chk = new JCheckBox("Write Col Names As First Row");
				col_names_as_first_row_chk.setSelected(true);
				options_panel.add(col_names_as_first_row_chk);
				col_names_as_first_row_chk.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
			
				JPanel sep_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				final JTextField separator_text = new JTextField(5);
				separator_text.setText(String.valueOf('\t'));
				sep_panel.add(new JLabel(" Field Separator (blank for <tab>)"));
				sep_panel.add(separator_text);
				options_panel.add(sep_panel);
				sep_panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
				
				file_dlg.setAccessory(options_panel);
				// On approval, remembers the chosen folder for later file dialogs, then writes the
				// fully significant results with testResultAttrNames as columns; an IOException is
				// reported in a dialog.
				if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) ==  JFileChooser.APPROVE_OPTION) {
					File sel_file = file_dlg.getSelectedFile();
					if (sel_file != null)
						ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
					
					SignificanceTestResults.writeTestResultsToFile(getSelectedTestResults(), 
							testResultAttrNames, sel_file, null);
				}
			}
			catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "There was an error exporting the data:\n" + ioe.getMessage(),
						"Error Exporting Data", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (cmd == CHANGE_CHANNEL_AVG_METHOD) {
			// Maps the selected radio item to chAvgMethod 0, 1 or 2; the repaint recolors the
			// markers when an intensity color mode is active.
			if (avgAllChannelValues.isSelected())
				chAvgMethod = 0;
			else if (avgGrp1ChannelValues.isSelected())
				chAvgMethod = 1;
			else if (avgGrp2ChannelValues.isSelected())
				chAvgMethod = 2;
			xyPlot.repaint();
		}
		else if (cmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
			SignificanceTestResults.promptCreateSignificantGeneListAsync(getSelectedTestResults(), 
					sourceExpIdsByName);
		}
		else if (cmd == LAUNCH_HCA_CMD) {
			try {
				// Writes the selected tests' input data to a temp file and hands its column layout
				// to doHCA; if the parameter dialog is cancelled, the method returns before
				// writing. The dialog gets a panel when the first selected test has input data
				// flags, and null otherwise.
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
				// now show clustering dialog for HCA parameters
				if (getSelectedTestResults().get(0).getInputDataFlags() !=null)
				{
					if(!AppFrame.setParameters(new JPanel(),AppFrame.NameOfMethod.HCA_BY_TTEST))
						return;
				}else
				{
					if(!AppFrame.setParameters(null,AppFrame.NameOfMethod.HCA_BY_TTEST))
						return;
				}

				SignificanceTestResults.OutputColInfo output_col_info = 
					SignificanceTestResults.writeTestInputDataToFile(getSelectedTestResults(), 
							testInputDataColNames, tmp_file, null);
			
				ArrayTrackDesk.getSharedInstance().doHCA(tmp_file, 
						output_col_info.row_label_col_num,
						output_col_info.data_col_nums,
						testInputDataColNames);
			}
			catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), 
						"Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}
		
		}
	
		else if (cmd == BARCHART_CURRENT_SPOT_CMD && closestTestToMouse != null) {
			
			// Opens one bar chart per source experiment for the hovered spot, identified by
			// GenBank accession when present and otherwise by spot id.
			String gene_id_type = "GENEBANKACC";
			String data_type = "normalized";
			
			SpotGeneIds spot_gene_ids = (SpotGeneIds)closestTestToMouse.getTestId();

			for (Iterator exp_it = sourceExpIdsByName.keySet().iterator(); exp_it.hasNext(); ) {
				String exp_name = (String)exp_it.next();

				Object gene_id = spot_gene_ids.get(gene_id_type);
				String gene_id_str = "";
				if (gene_id == null) {
					gene_id_type = "SPOTID";
					gene_id_str = spot_gene_ids.getSpotId() + "";
				}
				else if (gene_id != null) {
					gene_id_str = gene_id.toString();
					// When the id begins with a quote, one leading and one trailing character are
					// stripped, so a quoted X123 becomes X123.
					if (gene_id_str.startsWith("\""))
						gene_id_str = gene_id_str.substring(1, gene_id_str.length() - 1);
				}
				
				// The loading window is disposed once the frame constructor returns.
				Window loading_splash_window = Utils.showModelessMessageWindow(
						ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Bar Chart...");
				new GeneBarChartInternalFrame(gene_id_type, gene_id_str, 
						spot_gene_ids.getSpotId().longValue(), exp_name, data_type);
				
				loading_splash_window.dispose();
			}

		}
	}
	
	public void mousePressed(MouseEvent me) {
		// The right button or the platform popup trigger shows the popup; any other press decides
		// whether a later drag will move delta.
		if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
			if (popupMenu != null)
				showPopupMenu(me.getX(), me.getY());
		}
		else {
			if(xAxis!=null&&yAxis!=null)
			{
				//determine if user is trying to change delta
				double dist_to_delta = Math.abs(Math.abs(xAxis.getDouble(me.getX()) - yAxis.getDouble(me.getY()))-dscore);
				
				// dist_to_delta is, in data units, how far the vertical offset between the mouse's
				// x and y values lies from dscore; it is converted with the y axis and compared
				// with MIN_DRAG_TOUCH_DISTANCE to set the drag mode.
				int dist_to_delta_pos=yAxis.getInteger(dist_to_delta);
				if (dist_to_delta_pos < MIN_DRAG_TOUCH_DISTANCE) {
					dragMode = DRAGMODE_NONE;
				}
				else dragMode = DRAGMODE_D_THRESHOLD;
			}
		}

		repaint(); 
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseDragged(MouseEvent me) {
		if (dragMode == DRAGMODE_NONE || me.isPopupTrigger() 
				|| SwingUtilities.isRightMouseButton(me))
			return;
		
		if (dragMode == DRAGMODE_D_THRESHOLD) {
			// The new delta is the absolute difference of the mouse's data coordinates, its
			// vertical distance from the diagonal: a drag to (1.0, 2.5) sets delta 1.5. Each drag
			// event rebuilds all point sets through setData.
			final double d_score = Math.abs(xAxis.getDouble(me.getX()) - yAxis.getDouble(me.getY()));
			setData(sigTestResults, pThreshold, diffMeansThreshold, d_score, specialHilightSpotIds);
		}

	}

	public void mouseReleased(MouseEvent me) {
		dragMode = DRAGMODE_NONE;
	}

	/* routines for mouse listener */
	public void mouseMoved(MouseEvent me) {
		try {
			
			// XOR drawing undoes itself, so drawing the previous rectangle again erases it.
			if (closestTestToMouse != null)
				// erase previous rectangle
				xorRectAroundTest(closestTestToMouse, xyPlot.getGraphics());
			
			//Get data point from mouse coordinates in plot
			Point2D.Double mp = dataPointFromMouseCoords(me.getX(), me.getY());
			//Compute distance (quick Euclidian) between all points and mouse, selecting the closest point
			double tol = 0.025*(xAxis.getDataMax()-xAxis.getDataMin()) + 0.025*(yAxis.getDataMax()-yAxis.getDataMin());
			double [] pt = new double[2];
			DataSet closest_dataset = null;
			int closest_ix = -1;
			double closest_sq_dist = tol*tol;

			// Only the up, down and rest sets are searched; together they hold every plotted
			// non-highlighted point, so highlighted points get no hover info.
			List datasets = Arrays.asList(dsUpSigDataSet, dsDownSigDataSet,
					restDataSet);

			for(Iterator datasets_it = datasets.iterator(); datasets_it.hasNext();) {
			
				DataSet dataset = (DataSet)datasets_it.next();
				if (dataset != null) {
					for (int ix = dataset.dataPoints() - 1; ix >= 0; ix--) {
						dataset.getPoint(ix, pt);
						double dif_x = Math.abs(pt[0] - mp.x);
						double dif_y = Math.abs(pt[1] - mp.y);
						
						if (dif_x < tol && dif_y < tol) {
							double dsq = dif_x * dif_x + dif_y * dif_y;
							if (dsq < closest_sq_dist) {
								closest_sq_dist = dsq;
								closest_dataset = dataset;
								closest_ix = ix;
							}
						}
					}
				}
			
			} // loop over datasets to get closest datapoint
			
			/* now show information for the closest datapoint to the mouse */
			if (closest_dataset != null) {
				
				// Narrow panels switch the info label to a 9-point font.
				if (!setSpotInfoFontSizeAlready && getSize().width < 400) {
					spotInfoLabel.setFont(new Font(null, Font.PLAIN, 9));
				}
				
				/* map the index within the data set to the index of the test result */
				int test_ix = getIndexLookupArrayForDataSet(closest_dataset).get(closest_ix);
				
				ISignificanceTestResult sigTest = sigTestResults.get(test_ix);
				SAMTestResult test=(SAMTestResult)sigTest;
				closestTestToMouse = test;
				
				Number ds = (Number)test.getValue(SAMTestResult.D_SCORE);
				Number dse = (Number)test.getValue(SAMTestResult.E_DSCORE);
				double ds_num = ds.doubleValue();
				double dse_num = dse.doubleValue();
				double p = test.getPValue();
				Number diff_means = (Number)test.getValue("Diff Means grp1-grp2");
				double x_val = diff_means != null ? diff_means.doubleValue() : Double.NaN;
			
				
				StringBuilder spot_info_buf = new StringBuilder();
				spot_info_buf.append("<html><body>");
				
				spot_info_buf.append("observed score = ");
				spot_info_buf.append("<font color=#1111AA>");
				spot_info_buf.append(nFmt3.format(ds_num));
				spot_info_buf.append("</font>");
				spot_info_buf.append(", expected score = ");
				spot_info_buf.append("<font color=#1111AA>");
				spot_info_buf.append(nFmt6.format(dse_num));
				spot_info_buf.append("</font>");
				
				spot_info_buf.append("</font>");
				spot_info_buf.append("<br>");
				
				spot_info_buf.append(getGeneIdsHTMLFragment(test, true));
			
				spot_info_buf.append("</body></html>");
				spotInfoLabel.setText(spot_info_buf.toString());
				
				xorRectAroundTest(closestTestToMouse, xyPlot.getGraphics());
				barchartCurrentSpotMenuItem.setEnabled(true);
			}
			else {
				spotInfoLabel.setText(NO_SPOT_MSG);
				closestTestToMouse = null;
				barchartCurrentSpotMenuItem.setEnabled(false);
			}
			spotInfoLabel.repaint();
		}
		/* completely ignore any exceptions in mouse motion actions,
		 * so users never see tons of popups when a single problem occurs
		 */
		catch (Throwable t) {
			spotInfoLabel.setText(NO_SPOT_MSG);
		}
		
	}

	public void mouseEntered(MouseEvent me) {
	}
	public void mouseExited(MouseEvent me) {
	}

	
	/* xor a rectangle around the given test's point */
	protected void xorRectAroundTest(ISignificanceTestResult test, Graphics g) {
		// Draws a 10 by 10 XOR square centred on the test's point (expected score, observed
		// score); drawing it again at the same spot erases it. Infinite observed scores are placed
		// by makeFinite, and a NaN score draws nothing.
		g.setXORMode(Color.WHITE);
		
		SAMTestResult samTest = (SAMTestResult)test;
		Number ds = (Number)samTest.getValue(SAMTestResult.D_SCORE);
		Number dse = (Number)samTest.getValue(SAMTestResult.E_DSCORE);
		double ds_num = ds.doubleValue();//y
		double dse_num = dse.doubleValue();//x
		
		if (! Double.isNaN(ds_num) && ! Double.isNaN(dse_num)) {
			g.drawRect(xAxis.getInteger(dse_num) - 5,
					yAxis.getInteger(makeFinite(ds_num, maxOrdinaryYVal)) - 5, 10, 10);
		}
	}
	
	/* returns data y-value for graph */
	public double yForP(double p) {
		// Computes -log of p in the configured base: with base 2, p = 0.05 gives about 4.32, p = 1
		// gives 0, and p = 0 gives infinity.
		return - Math.log(p) / pLnOfBase;
	}
	
	/*
	 * replaces an infinite value with a value slightly above the
	 * largest finite y value
	 */
	public double makeFinite(double y, double max_ordinary_y_val) {
		// Uses the maxOrdinaryYVal field set by setData: with 4.0 stored there, an infinite y maps
		// to 4.2.
		if (Double.isInfinite(y))
			return 1.05 * maxOrdinaryYVal;
		else
			return y;
		
	}
	
	/* same as yForP, but on a reverse basis */
	public double pForY(double y) {
		// Inverse of yForP: y = 4.32 with base 2 gives back about 0.05.
		return Math.exp(-pLnOfBase * y);
	}
	
	/* get data point for given mouse pixel coordinates */
	protected Point2D.Double dataPointFromMouseCoords(int mouse_x, int mouse_y) {
		double x = xAxis.getDouble(mouse_x);
		double y = yAxis.getDouble(mouse_y);
		return new Point2D.Double(x,y);
	}

	/**
	 * Converts between delta and FDR using delta_table. With isdelta true, x0 is read as a delta
	 * and the FDR of the nearest tabulated delta is returned; with false, x0 is read as an FDR and
	 * the delta of the nearest tabulated FDR is returned. A value outside the table's range shows
	 * an error dialog and returns NaN instead of throwing.
	 */
	public static double delta_fdr_transfer( double x0,List<double[]> delta_table, double fold_change,boolean isdelta) throws NumberFormatException
            {
            double y0=Double.NaN;
            // The range bounds are seeded so the lower delta bound is never above 0 and the lower
            // FDR bound never above 1.0.
            double deltaMax=Double.MIN_VALUE,fdrMax=0.0;
            double deltaMin=0.0,fdrMin=1.0;
            List<Double> deltaList=new ArrayList<>();
			
            for(double [] dd:delta_table) {
               deltaList.add(dd[1]);
               if(dd[1]>deltaMax)
                  deltaMax=dd[1];
               if(dd[1]<deltaMin)
                  deltaMin=dd[1];
            }
        
   
            List<Double> FDRList=new ArrayList<>();
            int indexFDR=2;
			//a fold change threshold above 1.0 adjusts the FDR values when enabled
            if((fold_change>1.0)&&(SAMToxDataSignificanceTestLaunchPanel.getIs_FCEffectFDR()) ){
        	
            	    // Interpolated FDR column for this fold change, one value per table row, so it
            	    // stays aligned with deltaList.
            	    FDRList=findFDR_FC(fold_change,delta_table);
            }else{
                // Otherwise column 2 is used, the FDR at fold 1.0.
                for(double [] dd:delta_table) {
        	    FDRList.add(dd[indexFDR]);
                }
            }
			
            for(Double dd:FDRList) {
                if(dd>fdrMax)
               	    fdrMax=dd;
                if(dd<fdrMin)
              	    fdrMin=dd;
            }
            if(isdelta){
               if(x0<deltaMin||x0>deltaMax){
            	   JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "delta: "+x0+" out of the the accepted range ["+deltaMin+","+deltaMax+"] .", "Bad Number", JOptionPane.ERROR_MESSAGE);
               }
               else{
            	   y0=findvalue(x0,deltaList,FDRList);
               }
            }else{
               if(x0<fdrMin||x0>fdrMax){
            	   JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "fdr: "+x0+" out of the the accepted range ["+fdrMin+","+fdrMax+"] .", "Bad Number", JOptionPane.ERROR_MESSAGE);                 	  
               }
               else{
            	   y0=findvalue(x0,FDRList,deltaList);
               }
            }
            return y0;
            }
	
	/**
	 * Nearest-neighbour lookup: finds the entry of L1 closest to xx and returns the L2 value at
	 * the same index; on ties the first closest entry wins, because only a strictly smaller
	 * distance replaces it and indexOf returns the first match. L1 = [0.5, 1.0, 1.5], L2 = [0.2,
	 * 0.08, 0.01] and xx = 1.1 give distances 0.6, 0.1, 0.4 and return 0.08. An empty L1 leaves
	 * index at -1, and L2.get throws IndexOutOfBoundsException.
	 */
	public static  double findvalue(double xx, List<Double> L1, List<Double> L2){
		double yy=Double.NaN;
		double ds=Double.MAX_VALUE;
		double dd=Double.NaN,dmin=Double.NaN;
		List<Double> dList=new ArrayList<>();
		int index=0,in=0;
		
		for(Double d:L1){
			double ll=(double)d;
			dd=Math.abs(ll-xx);
			dList.add(dd);
		}
		for(Double d:dList){
			double dl=(double)d;
			if(dl<ds){
				dmin=dl;
				ds=dl;
			}
		}
		index=dList.indexOf(dmin);
		yy=L2.get(index);
		return yy;
		}
	
	/**
	 * Builds an FDR column for fold change fc by linear interpolation between the two table
	 * columns whose fold steps bracket it; IList gives the fold value for each column index
	 * (column 2 is 1.0, column 14 is 5.0). An fc of 5.0 or more uses column 14 directly.
	 */
	public static List<Double> findFDR_FC(double fc,List<double []> delta_table) {
        List<Double> FDRList=new ArrayList<>();
        double []IList = new double []{0.0,0.0,1.0,1.25,1.5,1.6,1.7,
        		   1.8,1.9,2.0,2.5,3.0,3.5,4.0,5.0};
        int index=0;
        // index ends at the first column whose fold step is at least fc; the caller passes only fc
        // above 1.0, so index is at least 3 and index-1 is an FDR column.
        for(double ss:IList)
        {
        	if(ss>=fc) break;
        	index++;
        }
        double L1,L2;
        int indexLL;
        if(fc>=5.0){
        	for(double[] LL:delta_table){
        		indexLL=14;
        		FDRList.add(LL[indexLL]);
        	}
        	return FDRList;
        }else{
           double s1=IList[index],s2=IList[index-1];
           for(double []LL: delta_table){
        	   L1=LL[index];
        	   L2=LL[index-1];
        	   // Each column is weighted by fc's distance to the other step: fc = 2.2 lies between
        	   // 2.0 (column 9) and 2.5 (column 10), giving 0.6 times column 9 plus 0.4 times
        	   // column 10. An exact step such as 1.8 puts full weight on its own column.
        	   double fdr=( ( ( (s1-fc)*L2)/(s1-s2) )+( ( (fc-s2)*L1)/( s1-s2) ) );
        	   FDRList.add(fdr);
           }
           return FDRList;
        }
     }

	
	public void setPopupMenu(JPopupMenu popup_menu) {
		this.popupMenu = popup_menu;
	}
	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}
	
	/**
	 * Lists each non-null id whose type is checked in spotGeneIdTypesToShow, in GENEID_NAMES order
	 * and then SPOTID, as label = value entries separated by spaces; values are wrapped in a blue
	 * font tag when html_color_markup is true.
	 */
	protected String getGeneIdsHTMLFragment(ISignificanceTestResult test, boolean html_color_markup)
	{
		SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
		StringBuilder genes_descr = new StringBuilder();
		for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
			String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length 
				? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
			
			String type_descr = getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			if (gene_ids.get(spot_geneid_type) != null && 
					spotGeneIdTypesToShow.contains(spot_geneid_type)) {
				genes_descr.append(type_descr);
				genes_descr.append(" = ");
				if (html_color_markup)
					genes_descr.append("<font color=#1111AA>");
				genes_descr.append(gene_ids.get(spot_geneid_type));
				if (html_color_markup)
					genes_descr.append("</font>");
				genes_descr.append("   ");
			}
		}
		return genes_descr.toString();
	}
	
	/* show N of selected spots */
	protected void setSelectionCountLabels() {
		
		StringBuilder buf = new StringBuilder();
		buf.setLength(0);
		
		// The FDR-Sig label shows the up plus down total with the split, so 12 up and 5 down reads
		// 17 (12 up, 5 down). Fully-Sig shows the fold-passing count, Non-Fold-Sig the
		// fold-failing count, and Non-Sig the size of the rest set.
		int SAM_up_sig =testResultIxForDSUpSigDataSetIx.size();
		int SAM_down_sig=testResultIxForDSDownSigDataSetIx.size();
		int SAM_total_sig=SAM_up_sig+SAM_down_sig;
		doublySigCountLabel.setText("<html> <font color = red>"+String.valueOf(SAM_total_sig)+" ("+String.valueOf(SAM_up_sig)+" up,"+
				"</font> <font color = rgb(0,255,0)> "+String.valueOf(SAM_down_sig)+" down)</font> <html>");
		buf.setLength(0);
		buf.append(String.valueOf(testResultIxForJustPSigDataSetIx.size()));
		buf.setLength(0);
		buf.append(String.valueOf(testResultIxForJustDiffMeansSigDataSetIx.size()));
		justDiffMeansSigCountLabel.setText(buf.toString());
		
		fullySigCountLabel.setText(String.valueOf(testResultIxForDoublySigDataSetIx.size()));
		restCountLabel.setText(String.valueOf(testResultIxForRestDataSetIx.size()));
		
	}
	
	/* get counts of positive and negative mean differences for a set of test results given by index into test results array */
	protected Pair<Integer, Integer> getPosNegDiffMeanCountsForTestResultIndexes(IntVector test_res_ixs) {
		// A null diff means becomes NaN, which is neither positive nor negative, so it is not
		// counted; zero is not counted either. The pair is (positive count, negative count).
		int neg_fold_count = 0;
		int pos_fold_count = 0;
		for (int test_ix : test_res_ixs) {
			ISignificanceTestResult test_res = sigTestResults.get(test_ix);
			
			Number diff_means_num = (Number)test_res.getValue("Diff Means grp1-grp2");
			double diff_means = diff_means_num != null ? diff_means_num.doubleValue() : Double.NaN;
			if (diff_means > 0.0)
				pos_fold_count++;
			else if (diff_means < 0.0)
				neg_fold_count++;
		}
		return Pair.make(pos_fold_count, neg_fold_count);
	}
	
	/* get display name for spot geneid type */
	protected static String getSpotGeneIdTypeDisplayValue(String spot_geneid_type) {
		// Only GENEBANKACC and GEN_ID_MFR get friendly labels; other types, SPOTID included, are
		// shown as their keys.
		if (spot_geneid_type.equals("GENEBANKACC"))
			return "Genbank Acc";
		else if (spot_geneid_type.equals("GEN_ID_MFR"))
			return "Gene Mfr ID";
		else return spot_geneid_type;
	}
	
	protected void showPopupMenu(int x, int y) {
		popupMenu.show(xyPlot, x, y);
	}


	
	public Markers getMarkers() {
		// Loads the markers on first use and caches them in the static field; if loading fails,
		// the field stays null and the next call tries again.
		if (graphMarkers == null)
			graphMarkers = loadMarkers();
		return graphMarkers;
	}
	
	
	
	protected static Markers loadMarkers() {
		try {
			// Markers come from a marker.txt resource on the class path; an IOException is printed
			// to stderr and null is returned.
			URL markerURL = SAMPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
			return new Markers(markerURL);
		}
		catch (IOException ioe) {
			System.err.println("Couldn't load markers: ");
			ioe.printStackTrace();
			return null;
		}
	}
	
	protected IntVector getIndexLookupArrayForDataSet(DataSet dataset) {
		
		// Matches by identity against the current set fields, so a data set from before the last
		// setData no longer matches and reaches the exception; mouseMoved passes only the up, down
		// or rest sets.
		if (dataset == specialHilightDataSet) {
			return testResultIxForSpecialHilightDataSetIx;
		}
		else if (dataset == justDiffMeansSigDataSet) {
			return testResultIxForJustDiffMeansSigDataSetIx;
		}
		else if (dataset == dsUpSigDataSet) {
			return testResultIxForDSUpSigDataSetIx;
		}
		else if (dataset == dsDownSigDataSet) {
			return testResultIxForDSDownSigDataSetIx;
		}
		else if (dataset == restDataSet) {
			return testResultIxForRestDataSetIx;
		}
		else throw new RuntimeException("Unexpected dataset in graph,"
				+ " doesn't match any of the current member datasets");
	}
	
	public void promptChooseAxesRanges() {
		
		// Prefills the fields from the stored bounds (blank for NaN), then reprompts after a beep
		// until every field parses or the user cancels. Commas become dots before parsing, so 1,5
		// reads as 1.5; blank fields become NaN.
		NumberFormat nfmt = NumberFormat.getInstance();
		nfmt.setMaximumFractionDigits(3);
		final JTextField x_min_text = new JTextField(6);
		x_min_text.setText(! Double.isNaN(xAxisMin) ? nfmt.format(xAxisMin) : "");
		final JTextField x_max_text = new JTextField(6);
		x_max_text.setText(! Double.isNaN(xAxisMax) ? nfmt.format(xAxisMax) : "");
		final JTextField y_min_text = new JTextField(6);
		y_min_text.setText(! Double.isNaN(yAxisMin) ? nfmt.format(yAxisMin) : "");
		final JTextField y_max_text = new JTextField(6);
		y_max_text.setText(! Double.isNaN(yAxisMax) ? nfmt.format(yAxisMax) : "");
		
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
		JPanel x_pnl = new JPanel(new FlowLayout());
		x_pnl.add(new JLabel("X:"));
		x_pnl.add(x_min_text);
		x_pnl.add(new JLabel(" to "));
		x_pnl.add(x_max_text);
		pnl.add(x_pnl);
		JPanel y_pnl = new JPanel(new FlowLayout());
		y_pnl.add(new JLabel("Y:"));
		y_pnl.add(y_min_text);
		y_pnl.add(new JLabel(" to "));
		y_pnl.add(y_max_text);
		pnl.add(y_pnl);
		
		while (true) {
			int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), pnl, "Set Ranges",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
			
			if (choice != JOptionPane.OK_OPTION)
				break;
			
			try {
				xAxisMin = x_min_text.getText().trim().length() > 0 ? 
						Double.parseDouble(x_min_text.getText().trim().replace(',','.')) : Double.NaN;
				xAxisMax = x_max_text.getText().trim().length() > 0 ? 
						Double.parseDouble(x_max_text.getText().trim().replace(',','.')) : Double.NaN;
				yAxisMin = y_min_text.getText().trim().length() > 0 ? 
						Double.parseDouble(y_min_text.getText().trim().replace(',','.')) : Double.NaN;
				yAxisMax = y_max_text.getText().trim().length() > 0 ? 
						Double.parseDouble(y_max_text.getText().trim().replace(',','.')) : Double.NaN;
				adjustAxesRanges();
				break;
			}
			catch (NumberFormatException nfe) {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}
	
	protected void adjustAxesRanges() {
		// Called after every setData and after the ranges dialog is accepted.
		xAxis.resetRange();
		yAxis.resetRange();
		xyPlot.repaint();
	}
	
	/**
	 * Shown by the library and select-in-other-views commands when the fully significant set is
	 * empty.
	 */
	protected void complainNoSpotsSelected() {
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
				"For this function you must first select some spots by moving the threshold lines.");
	}
	
	/* get color to use for plotting of datapoint with given average intensity level */
	public Color getColorForAvgIntensityLevel(double avg_ch_int) {
		/* get array index into original sorted list where avg. intensity would correspond */
		int val_ix = Arrays.binarySearch(sortedAvgChannelIntensities, avg_ch_int);
		// A miss returns -(insertion point) - 1; this turns it back into the insertion point, the
		// number of values below avg_ch_int.
		if (val_ix < 0)
			val_ix = -(val_ix + 1);

		/* translate array index into percentile */
		double percentile = (double)val_ix / (double)sortedAvgChannelIntensities.length;
		/* translate percentile into brightness index in range 0-255 */
		int brightness_ix = (int)(255.0 * percentile);
		// Example: a value whose insertion point is 50 among 200 sorted values is at percentile
		// 0.25, brightness 63. An empty array gives 0/0 = NaN, which the int cast turns into 0.
		if (brightness_ix < 0)
			brightness_ix = 0;
		else if (brightness_ix > 255)
			brightness_ix = 255;
		// Brightness 0 gives pure blue (0,0,255) and 255 gives red with a trace of green, while
		// brightness 127 gives (127,127,128); green peaks near the middle through the 1 -
		// ((b-128)/128)^2 curve.
		if (colorMode == COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY) {
			return new Color(
					brightness_ix, 
				
					(int) ( 128.0 * (1.0 - Math.pow((brightness_ix - 128)/128.0, 2.0) ) ) ,
					255 - brightness_ix);
					
		}
		else if (colorMode ==COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY) {
			// Grayscale runs from white at the lowest percentile to black at the highest.
			return new Color(
					255 - brightness_ix,
					255 - brightness_ix,
					255 - brightness_ix);
		}
		else throw new RuntimeException("Unrecognized color mode for getting color by average channel intensity");
	}
	
	/**
	 * Called on every state change of either radio button, so one switch fires it for both the
	 * deselected and the selected button. With delta chosen, the delta field is refreshed from
	 * dscore; with FDR chosen, the FDR field shows the FDR that delta_fdr_transfer finds for the
	 * current delta and fold threshold.
	 */
	protected void enableDisableOptions() {

		double fdrscore=0.0;
		if (deltaRadio.isSelected()) {
			
			if (deltaThresholdText != null)
				    deltaThresholdText.setText(nFmt6.format(dscore));
		}
		else {

			if (fdrThresholdText != null)
				fdrscore = delta_fdr_transfer(dscore,delta_table,diffMeansThreshold,true);
			fdrThresholdText.setText(nFmt6.format(fdrscore));
			
		}
		
	}
	
	/* Subtype of normal datasets that allows drawing particular colored markers for at least some data points */
	class MarkerColoringDataSet extends DataSet {
		/**
		 * Maps this set's point index to an index in sigTestResults; it is the same IntVector
		 * object setData keeps in a field, which lets drawMarker recognise the highlight set by
		 * identity.
		 */
		IntVector testResultIxLookupArray;
		int hilightCircleDiameter = 10;
		
		public MarkerColoringDataSet(double[] data, IntVector test_result_index_lookup_array) {
			// The lookup size is passed as the point count, so trailing array slots left unused by
			// skipped NaN points are not counted.
			super(data, test_result_index_lookup_array.size());
			testResultIxLookupArray = test_result_index_lookup_array;
		}

		/**
		 * In the two intensity modes, the marker color comes from the result's mean channel
		 * intensity, falling back to the plain drawMarker when that mean is NaN; region mode uses
		 * the plain drawMarker. Highlighted points also get a blue circle, and the caller's color
		 * is restored at the end.
		 */
		protected void drawMarker(Graphics g, Markers m, int x, int y, int data_point_ix) {
			Color orig_c = g.getColor();
			
			int test_ix = testResultIxLookupArray.get(data_point_ix);
			ISignificanceTestResult test = sigTestResults.get(test_ix);

			/* set appropriate color for intensity and draw dot */
			if (colorMode == COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY || colorMode == COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY) {
				double test_avg_int = SignificanceTestResults.meanChannelIntensity(test, chAvgMethod);
				if (Double.isNaN(test_avg_int))
					super.drawMarker(g, m, x, y, data_point_ix);
				else {
					g.setColor(getColorForAvgIntensityLevel(test_avg_int));
					super.drawMarker(g, m, x, y, data_point_ix);
				}

			}
			else {
				super.drawMarker(g, m, x, y, data_point_ix);
			}
			// The identity check against the highlight lookup vector picks out the pink set.
			if (testResultIxLookupArray == testResultIxForSpecialHilightDataSetIx) {
				/* circle specially highlighted points */
				g.setColor(Color.BLUE);
				g.drawOval(x - hilightCircleDiameter/2, y - hilightCircleDiameter/2, 
							hilightCircleDiameter, hilightCircleDiameter);
			}
			
			g.setColor(orig_c);
		}
	}


}
