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
import NCTR.app.arraytrack.vs2.analysis.clustering.HighResImage;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.pathart.pathway.PathArtMap;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Displays t-test results on a Volcano Plot.
 */
@SuppressWarnings("serial")
public class VolcanoPlot
extends JPanel
implements IArrayDataView, MouseListener, MouseMotionListener, ActionListener {

  // display components
  Graph2D  xyPlot;

  // attributes
  List<ISignificanceTestResult>  sigTestResults;
  List<String>  testResultAttrNames;
  List<List<String>>  testInputDataColNames;  // source data column names as two groups
  Map<String,Long>  sourceExpIdsByName;
  String  sourceArrayType;

  double  pThreshold;
  double  diffMeansThreshold;  // mean expr means ratio value is base^(diff-means in log domain)


  double  maxOrdinaryYVal;  // if list of test results contains extreme values which must be drawn on plot, this field stores the maximum 'ordinary' y-value below these extremes


  Set<Long> specialHilightSpotIds;  // hilight these in green

  // dataset containing just the specially hilighted spots
  DataSet  specialHilightDataSet;
  DataSet  justDiffMeansSigDataSet;
  DataSet  justPSigDataSet;
  DataSet  doublySigDataSet;
  DataSet  restDataSet;

  // lookup arrays for test result indexes for each of the data sets above
  IntVector  testResultIxForSpecialHilightDataSetIx;
  IntVector  testResultIxForJustDiffMeansSigDataSetIx;
  IntVector  testResultIxForJustPSigDataSetIx;
  IntVector  testResultIxForDoublySigDataSetIx;
  IntVector  testResultIxForRestDataSetIx;

  ISignificanceTestResult  closestTestToMouse;  // stores the t-test result closest to the last mouse position

  Axis  xAxis, yAxis;

  double xAxisMin = Double.NaN;
  double xAxisMax = Double.NaN;
  double yAxisMin = Double.NaN;
  double yAxisMax = Double.NaN;

  int dragMode;
  int chAvgMethod;
  String  pLogBaseDescr = "log2";
  double  pLnOfBase = Math.log(2);  // typically log base 2
  Double   testInputDataLogBase;  // base of the logarithm for the test input data, null if test input data was not in log
  String  testInputDataLogDescr;

  String  colorMode;  // mode for coloring a spot; see static constants below

  double[]  sortedAvgChannelIntensities;  // sorted array of all the avg-channel-intensities for each spot - used for color-by-avg-ch-int determination

  JTextField pThresholdText;
  JTextField foldThresholdText;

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
  JLabel doublySigCountLabel, justPSigCountLabel, justDiffMeansSigCountLabel,  restCountLabel;

  // popup menu
  JPopupMenu popupMenu;

  // rendering options
  int markerStyle = 8;
  Color specialHilightMarkerColor = Color.GREEN;  // #00FF00
  Color justDiffMeansSigMarkerColor = Color.ORANGE;
  Color justPSigMarkerColor = Color.PINK;
  Color doublySigMarkerColor = Color.RED;
  Color restMarkerColor = Color.BLACK;

  NumberFormat nFmt3, nFmt6;
  NumberFormat nFmt0;

  // action commands
  public static final String LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD = "launch lib:";
  public static final String LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD = "launch lib: genelib";
  public static final String LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD = "launch lib: proteinlib";
  public static final String LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD = "launch lib: pathartlib";
  public static final String LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD = "launch lib: kegglib";
  public static final String LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD = "launch lib: ingenuitylib";
  public static final String LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD = "launch lib: genegolib";
  public static final String LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD = "launch lib: keymolnetlib";
  public static final String LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD = "launch lib: goffalib";
  public static final String PRINT_CMD = "print";
  public static final String SAVE_IMAGE_CMD = "saveimg";
  public static final String SEARCH_FOR_GENES_CMD = "searchforgenes";
  public static final String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = "selectinothers";
  public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";
  public static final String CLEAR_HILIGHTS_CMD = "clear hilights";
  public static final String CHANGE_COLOR_MODE_CMD = "change color mode";
  public static final String CHOOSE_VISIBLE_GENE_ID_TYPES_CMD = "selcect gene ids";
  public static final String CHANGE_CHANNEL_AVG_METHOD = "change ch avg method";
  public static final String EXPORT_SELECTED_TESTS_TO_FILE_CMD = "export to file";
  public static final String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
  public static final String LAUNCH_HCA_CMD = "launch hca";
  public static final String SET_P_THRESHOLD_CMD = "set p-threshold";
  public static final String SET_FOLD_THRESHOLD_CMD = "set diff means threshold";
  public static final String BARCHART_CURRENT_SPOT_CMD = "barchart current spot";

  // color modes
  static final String COLORMODE_BY_REGION = "Color by Region";
  static final String COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY = "Color Blue-Red by Mean Channel Intensity";
  static final String COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY = "Color Grayscale by Mean Channel Intensity";

  // drag modes
  static final int DRAGMODE_NONE = 0;
  static final int DRAGMODE_P_THRESHOLD = 1;
  static final int DRAGMODE_DIFF_MEANS_THRESHOLD = 2;

  static final int MIN_DRAG_TOUCH_DISTANCE = 20;

  static final String NO_SPOT_MSG = "<html><body>&lt;No Spot&gt;<br>-</body></html>";

  static Markers  graphMarkers;  // contains loaded markers

  /**
   * Creates a new volcano plot panel for the given data/test results.
   * @param sig_test_results the test results to be plotted
   * @param test_input_data_log_base numerical base for the input data (eg log 2, natural, common), or NaN if the data was not in log domain
   * @param p_threshold the p-value, if any, used to determine significance
   * @param diff_grp_means_threshold the difference of group means, if any, used to determine significance
   * @param src_array_type the array type on which the display is based
   */
  public VolcanoPlot(List<ISignificanceTestResult> sig_test_results, Double test_input_data_log_base, double p_threshold,
       double diff_grp_means_threshold, String src_array_type,
       List<String> test_result_attr_names, List<List<String>> test_input_data_col_names,
       Map<String,Long> src_exp_ids_by_name) {
    super(new BorderLayout());

    sourceExpIdsByName = src_exp_ids_by_name;
    testResultAttrNames = test_result_attr_names;
    testInputDataColNames = test_input_data_col_names;

    // A NaN base is stored as null. From then on null means the input data was not in the log
    // domain, so there is no fold field and the x title is plain.
    testInputDataLogBase = (test_input_data_log_base != null && !test_input_data_log_base.isNaN()) ? test_input_data_log_base : null;
    if (testInputDataLogBase != null) {
      // Exact equality, so only a base of exactly 2, Math.E or 10 gets a named description.
      if (testInputDataLogBase == 2.0)
        testInputDataLogDescr = "Log2";
      else if (testInputDataLogBase == Math.E)
        testInputDataLogDescr = "Ln";
      else if (testInputDataLogBase == 10.0)
        testInputDataLogDescr = "Log10";
      else
        testInputDataLogDescr = "Log";
    }

    sourceArrayType = src_array_type;

    nFmt0 = NumberFormat.getInstance();
    nFmt0.setMaximumFractionDigits(0);

    nFmt3 = NumberFormat.getInstance();
    nFmt3.setMaximumFractionDigits(3);

    nFmt6 = NumberFormat.getInstance();
    nFmt6.setMaximumFractionDigits(6);

    colorMode = COLORMODE_BY_REGION;
    spotGeneIdTypesToShow = new HashSet<>();
    spotGeneIdTypesToShow.add("GENEBANKACC");
    spotGeneIdTypesToShow.add("GEN_ID_MFR");
    spotGeneIdTypesToShow.add("GENENAME");

    // paintLast runs after the datasets are drawn, so the threshold lines and the XOR box lie on
    // top of the points.
    xyPlot = new Graph2D() {
      @Override
      public void paintLast(Graphics g, 
                            Rectangle rbounds) {
        super.paintLast(g,rbounds);
        drawThresholdLines((Graphics2D)g);

        // X-outline the closest test to the mouse location
        if (closestTestToMouse != null) {
          xorRectAroundTest(closestTestToMouse, g);
        }
      }
    };
    xyPlot.setPreferredSize(new Dimension(500, 500));
    add(xyPlot, BorderLayout.CENTER);
    // The markers are loaded once and held in a static field shared by all plots.
    xyPlot.setMarkers(getMarkers());
    xyPlot.drawgrid = false;
    xyPlot.zerocolor = Color.GRAY;
    xyPlot.drawzero = false;

    JPanel north_panel = new JPanel(new BorderLayout());
    // The menu bar reads testInputDataColNames and the toolbar reads testInputDataLogBase, so both
    // fields must be assigned before these calls.
    north_panel.add(createMenuBar(), BorderLayout.NORTH);
    north_panel.add(createToolBar(), BorderLayout.CENTER);

    JPanel info_labels_pnl = new JPanel(new BorderLayout());

    // spot info panel
    JScrollPane spot_info_scroller = new JScrollPane(spotInfoLabel = new JLabel(NO_SPOT_MSG));
    spot_info_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    spot_info_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    info_labels_pnl.add(spot_info_scroller, BorderLayout.NORTH);
    spotInfoLabel.setBackground(Color.WHITE);
    info_labels_pnl.add(createSelectionCountsPanel(), BorderLayout.CENTER);

    north_panel.add(info_labels_pnl, BorderLayout.SOUTH);
    add(north_panel, BorderLayout.NORTH);

    add(plotLegend = new ColorLegend(0), BorderLayout.EAST);

    // popup menu
    setBackground(Color.white);
    // The popup menu reads getArrayType, which needs sourceArrayType set above.
    setPopupMenu(createDefaultPopupMenu());


    // add listeners
    xyPlot.addMouseListener(this);
    xyPlot.addMouseMotionListener(this);

    // populate the data set
    setData(sig_test_results, p_threshold, diff_grp_means_threshold, null);
  }


  /**
   * Provides menubar for the viewer.
   * @return the menubar for the viewer
   */
  protected JMenuBar createMenuBar() {
    JMenuBar menu_bar = new JMenuBar();

    // file menu
    JMenu file_menu = new JMenu("File");
    menu_bar.add(file_menu);
    JMenuItem export_mi = new JMenuItem("Export significant genes to file...");
    export_mi.setActionCommand(EXPORT_SELECTED_TESTS_TO_FILE_CMD);
    export_mi.addActionListener(this);
    file_menu.add(export_mi);

    // significant spots menu
    menu_bar.add(createSelectedSpotsMenu());

    // options menu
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
    avgAllChannelValues.setSelected(true);
    options_menu.add(avg_ch_int_calc_menu);

    return menu_bar;
  }


  /**
   * Provides toolbar for the viewer.
   * @return the toolbar for the viewer
   */
  protected JToolBar createToolBar() {
    JToolBar tb = new JToolBar();

    tb.add(new JLabel("p="));
    tb.add(pThresholdText = new JTextField(5));
    pThresholdText.setActionCommand(SET_P_THRESHOLD_CMD);
    pThresholdText.addActionListener(this);

    if (testInputDataLogBase != null) {
      tb.add(new JLabel("fold="));
      tb.add(foldThresholdText = new JTextField(5));
      foldThresholdText.setActionCommand(SET_FOLD_THRESHOLD_CMD);
      foldThresholdText.addActionListener(this);
    }

    colorModeCombo = new JComboBox(new String[]{COLORMODE_BY_REGION, COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY,
                                                   COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY});
    tb.add(colorModeCombo);
    colorModeCombo.setSelectedItem(colorMode);
    colorModeCombo.setActionCommand(CHANGE_COLOR_MODE_CMD);
    colorModeCombo.addActionListener(this);

    return tb;
  }


  /**
   * Creates a new, default popup menu for display.
   * @return a newly created popup menu
   */
  public JPopupMenu createDefaultPopupMenu() {
    JPopupMenu popup_menu = new JPopupMenu();

    barchartCurrentSpotMenuItem = new JMenuItem("Barchart for this spot");
    barchartCurrentSpotMenuItem.setActionCommand(BARCHART_CURRENT_SPOT_CMD);
    barchartCurrentSpotMenuItem.addActionListener(this);
    popup_menu.add(barchartCurrentSpotMenuItem);
    // mouseMoved enables it whenever a spot is under the mouse, and the barchart command also
    // requires closestTestToMouse.
    barchartCurrentSpotMenuItem.setEnabled(false); // disabled until the mouse is over a spot

    // create the significant-spots menu
    popup_menu.add(createSelectedSpotsMenu());

    // add spot search item if this view is based on a known array type
    if (getArrayType() != null) {
      JMenuItem gene_search_mi = new JMenuItem("Search for genes in this view...");
      gene_search_mi.setActionCommand(SEARCH_FOR_GENES_CMD);
      gene_search_mi.addActionListener(this);
      popup_menu.add(gene_search_mi);
    }

    // axes options menu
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

    // Save As High Res image option - accessible only to a developer
    JMenuItem save_img_high = new JMenuItem("Save As High Resolution Image (tiff)");
    save_img_high.addActionListener(this);
    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper())
        popup_menu.add(save_img_high);

    JMenuItem choose_gene_ids_mi = new JMenuItem("Choose visible gene ids...");
    choose_gene_ids_mi.setActionCommand(CHOOSE_VISIBLE_GENE_ID_TYPES_CMD);
    choose_gene_ids_mi.addActionListener(this);
    popup_menu.add(choose_gene_ids_mi);

    return popup_menu;
  }


  /**
   * Provides menu for acting on significant spots.
   * @return a newly created menu for acting on significant spots
   */
  protected JMenu createSelectedSpotsMenu() {
    JMenu selected_spots_menu = new JMenu("Sig.Spots");
    JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
    create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
    create_genelist_mi.addActionListener(this);
    selected_spots_menu.add(create_genelist_mi);

    if (testInputDataColNames != null) {
      JMenuItem launch_hca_mi = new JMenuItem("Clustering Analysis", ImageIcons.getHCAIcon());
      launch_hca_mi.setActionCommand(LAUNCH_HCA_CMD);
      launch_hca_mi.addActionListener(this);
      selected_spots_menu.add(launch_hca_mi);
    }

    JMenu libs_menu = new JMenu("Library searches");
    selected_spots_menu.add(libs_menu);
    JMenuItem gene_lib_mi = new JMenuItem("Gene Library");
    gene_lib_mi.setIcon(ImageIcons.getGeneLibIcon());
    gene_lib_mi.setActionCommand(LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD);
    gene_lib_mi.addActionListener(this);
    libs_menu.add(gene_lib_mi);
    JMenuItem protein_lib_mi = new JMenuItem("Protein Library");
    protein_lib_mi.setIcon(ImageIcons.getProteinLibIcon());
    protein_lib_mi.addActionListener(this);
    protein_lib_mi.setActionCommand(LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD);
    libs_menu.add(protein_lib_mi);
    JMenu pathway_lib_menu = new JMenu("Pathway Library");
    libs_menu.add(pathway_lib_menu);
    JMenuItem keggLibItem = new JMenuItem("KEGG",ImageIcons.getKeggIcon());
    keggLibItem.setActionCommand(LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD);
    keggLibItem.addActionListener(this);
    JMenuItem pathartLibItem = new JMenuItem("Path Art",ImageIcons.getPathartIcon());
    pathartLibItem.setActionCommand(LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD);
    pathartLibItem.addActionListener(this);
    JMenuItem ingenuityLibItem = new JMenuItem("Ingenuity",ImageIcons.getIngenuityIcon());
    ingenuityLibItem.setActionCommand(LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD);
    ingenuityLibItem.addActionListener(this);
    JMenuItem genegoLibItem = new JMenuItem("GeneGo MetaCore",ImageIcons.getGeneGoIcon());
    genegoLibItem.setActionCommand(LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD);
    genegoLibItem.addActionListener(this);

    JMenuItem kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
    kmLibItem.setActionCommand(LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD);
    kmLibItem.addActionListener(this);

    pathway_lib_menu.add(keggLibItem);
    // Path Art is offered only to users whose upper-cased name is not ANONYMOUS.
    if(!ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("ANONYMOUS"))
       pathway_lib_menu.add(pathartLibItem);
    pathway_lib_menu.add(ingenuityLibItem);
    pathway_lib_menu.add(genegoLibItem);
    
   JMenuItem goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
    goffaLibItem.setActionCommand(LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD);
    goffaLibItem.addActionListener(this);
    libs_menu.add(goffaLibItem);

    JMenuItem select_same_in_others_mi = new JMenuItem("Select all significant spots in other open viewers");
    select_same_in_others_mi.setActionCommand(SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD);
    select_same_in_others_mi.addActionListener(this);
    selected_spots_menu.add(select_same_in_others_mi);

    JMenuItem clear_hilights_mi = new JMenuItem("Clear Specially Hilighted Spots (green)");
    clear_hilights_mi.setActionCommand(CLEAR_HILIGHTS_CMD);
    clear_hilights_mi.addActionListener(this);
    selected_spots_menu.add(clear_hilights_mi);

    return selected_spots_menu;
  }


  /**
   * Returns a panel for display of the selection counts.
   * @return a newly created panel
   */
  protected JPanel createSelectionCountsPanel() {

    JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));

    pnl.add(doublySigCountLabel = new JLabel());
    doublySigCountLabel.setForeground(doublySigMarkerColor);
    JLabel lbl = new JLabel(" Fully Significant");
    lbl.setForeground(doublySigMarkerColor);
    pnl.add(lbl);

    pnl.add(justPSigCountLabel = new JLabel());
    justPSigCountLabel.setForeground(justPSigMarkerColor);
    lbl = new JLabel(" Just P-Sig");
    lbl.setForeground(justPSigMarkerColor);
    pnl.add(lbl);

    pnl.add(justDiffMeansSigCountLabel = new JLabel());
    justDiffMeansSigCountLabel.setForeground(justDiffMeansSigMarkerColor);
    lbl = new JLabel(" Just Fold-Sig");
    lbl.setForeground(justDiffMeansSigMarkerColor);
    pnl.add(lbl);

    pnl.add(restCountLabel = new JLabel());
    restCountLabel.setForeground(restMarkerColor);
    lbl = new JLabel(" Non-Sig");
    lbl.setForeground(restMarkerColor);
    pnl.add(lbl);

    return pnl;
  }


  /**
   * Creates a new panel allowing user selection of the gene id types they want to display.
   * @return a newly created panel
   */
  protected JPanel createSpotGeneIdChoicesPanel() {
    JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1,1));
    ActionListener spot_geneid_toggle_al = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        String gene_id_type = ae.getActionCommand();
        // Removing first and then adding on selection makes the set follow the check box state.
        spotGeneIdTypesToShow.remove(gene_id_type);
        if (((JCheckBox)ae.getSource()).isSelected()) {
          spotGeneIdTypesToShow.add(gene_id_type);
        }
      }
    };

    // add check boxes for each possible type of parameter (gene id or array spot id) that can be displayed
    for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length+1; i++) {
      // One extra pass adds SPOTID after the gene id names.
      String spot_geneid_type = (i < SpotGeneIds.GENEID_NAMES.length) ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
      String type_descr = getSpotGeneIdTypeDisplayValue(spot_geneid_type);
      JCheckBox geneid_check = new JCheckBox(type_descr);
      if (spotGeneIdTypesToShow.contains(spot_geneid_type)) {
        geneid_check.setSelected(true);
      }
      geneid_check.setActionCommand(spot_geneid_type);
      geneid_check.addActionListener(spot_geneid_toggle_al);
      spot_geneid_columns_pnl.add(geneid_check);
    }
    spot_geneid_columns_pnl.setBorder(new EtchedBorder());

    return spot_geneid_columns_pnl;
  }


  /**
   * Populates display with the given test result data.
   * @param sig_test_results test results for the display
   * @param p_threshold maximum p-value value to show significant
   * @param diff_grp_means_threshold minimum difference in group means to show as significant
   * @param special_hilight_spot_ids set containing the spot ids of special interest
   */
  public void setData(List<ISignificanceTestResult> sig_test_results, double p_threshold, double diff_grp_means_threshold, Set<Long> special_hilight_spot_ids) {
    if (sig_test_results == null)
      throw new IllegalArgumentException("Expected non-null test results in setData()");

    // initialize the overall attributes that don't get set again later
    sigTestResults = sig_test_results;
    pThreshold = p_threshold;
    if (pThresholdText != null)
      pThresholdText.setText(nFmt6.format(p_threshold));

    // The threshold is kept positive because it is compared with absolute differences and drawn at
    // both plus and minus its value.
    diffMeansThreshold = Math.abs(diff_grp_means_threshold);
    if (foldThresholdText != null) {
      // The text field shows the threshold as a fold ratio, base raised to the diff-means
      // threshold, e.g. base 2 and threshold 1 give 2.
      double grps_ratio_threshold = Math.pow(testInputDataLogBase, diffMeansThreshold);
      foldThresholdText.setText(nFmt3.format(grps_ratio_threshold));
    }

    specialHilightSpotIds = special_hilight_spot_ids;


    // first loop through test results to get counts and ensure there are no null values
    int special_hilight_count = 0;
    int just_p_sig_count = 0;
    int just_diffmeans_sig_count = 0;
    int doubly_sig_count = 0;
    int rest_count = 0;

    // Only finite y values raise the maximum, so p = 0 tests, whose y is infinite, cannot stretch
    // the axis; makeFinite places them just above this value.
    maxOrdinaryYVal = 0;
    DoubleVector avg_ch_ints = new DoubleVector(sigTestResults.size());

    for (ISignificanceTestResult test : sigTestResults) {
      double p = test.getPValue();
      Number diff_means = (Number)test.getValue("Diff Means grp1-grp2");
      // Only tests with a non-NaN p and a non-null diff-means value are counted, and the
      // allocation below relies on these counts.
      if (!Double.isNaN(p) && diff_means != null) {
        // The test id must be a SpotGeneIds; any other type fails the cast.
        Long spot_id = ((SpotGeneIds)test.getTestId()).getSpotId();
        // check if this spot is in one of the special lists
        boolean  special_hilight = specialHilightSpotIds != null && specialHilightSpotIds.contains(spot_id);

        double avg_ch_int = SignificanceTestResults.meanChannelIntensity(test, chAvgMethod);
        // Spots with a NaN mean intensity are left out of the percentile table, and drawMarker
        // draws them in the dataset's own colour.
        if (!Double.isNaN(avg_ch_int))
          avg_ch_ints.add(avg_ch_int);

        // A test is p-significant only when p is strictly below the threshold, and diff-means
        // significant when the absolute difference is at or above the threshold. So with a
        // threshold of 1, differences of exactly 1 and -1 both count.
        boolean p_sig = p < pThreshold;
        boolean diffmeans_sig = Math.abs(diff_means.doubleValue()) >= diffMeansThreshold;

        double y_val = yForP(p);
        if (!Double.isInfinite(y_val) && y_val > maxOrdinaryYVal)
          maxOrdinaryYVal = y_val;

        // check to see which set this spot should go into
        if (special_hilight)
          special_hilight_count++;
        else if (p_sig && diffmeans_sig)
          doubly_sig_count++;
        else if (p_sig && !diffmeans_sig)
          just_p_sig_count++;
        else if (diffmeans_sig && !p_sig)
          just_diffmeans_sig_count++;
        else
          rest_count++;
      }
    }

    // sort the list of avg channel intensities for all spots
    sortedAvgChannelIntensities = avg_ch_ints.toArray();
    // Sorted so getColorForAvgIntensityLevel can rank a value by binary search.
    Arrays.sort(sortedAvgChannelIntensities);

    // now allocate arrays for data points
    double[] special_hilight_xy_data = (special_hilight_count > 0) ? new double[2*special_hilight_count] : null;
    double[] doubly_sig_xy_data = (doubly_sig_count > 0) ? new double[2*doubly_sig_count] : null;
    double[] just_p_sig_xy_data = (just_p_sig_count > 0) ? new double[2*just_p_sig_count] : null;
    double[] just_diffmeans_sig_xy_data = (just_diffmeans_sig_count > 0) ? new double[2*just_diffmeans_sig_count] : null;
    double[] rest_xy_data = (rest_count > 0) ? new double[2*rest_count] : null;

    // allocate indexes for data set array indexes
    if (testResultIxForRestDataSetIx == null) {
      testResultIxForSpecialHilightDataSetIx = new IntVector();
      testResultIxForJustDiffMeansSigDataSetIx = new IntVector();
      testResultIxForJustPSigDataSetIx = new IntVector();
      testResultIxForDoublySigDataSetIx = new IntVector();
      testResultIxForRestDataSetIx = new IntVector();
    }
    testResultIxForSpecialHilightDataSetIx.setSize(special_hilight_count);
    testResultIxForJustPSigDataSetIx.setSize(just_p_sig_count);
    testResultIxForJustDiffMeansSigDataSetIx.setSize(just_diffmeans_sig_count);
    testResultIxForDoublySigDataSetIx.setSize(doubly_sig_count);
    testResultIxForRestDataSetIx.setSize(rest_count);

    int special_hilight_dset_ix = 0;
    int just_p_sig_dset_ix = 0;
    int just_diffmeans_sig_dset_ix = 0;
    int doubly_sig_dset_ix = 0;
    int rest_dset_ix = 0;

    // now loop through test results to create coordinates
    for (int test_ix = sigTestResults.size()-1; test_ix >= 0; test_ix--) {
      ISignificanceTestResult test = sigTestResults.get(test_ix);
      double p = test.getPValue();
      Number diff_means_num = (Number)test.getValue("Diff Means grp1-grp2");
      double diff_means = (diff_means_num != null) ? diff_means_num.doubleValue() : Double.NaN;

      boolean p_sig = p < pThreshold;
      boolean diffmeans_sig = Math.abs(diff_means) >= diffMeansThreshold;

      double x_val = diff_means;
      double y_val = makeFinite(yForP(p), maxOrdinaryYVal);
      if (!Double.isNaN(x_val) && !Double.isNaN(y_val)) {
        // A specially hilighted spot goes only into the green set, even when it is significant. It
        // is therefore left out of getSelectedSpotIds, the export, the gene list, HCA and the
        // library launches, which all read the doubly significant vector.
        Long spot_id = ((SpotGeneIds)test.getTestId()).getSpotId();
        // check if this spot is in one of the special lists
        boolean  special_hilight = specialHilightSpotIds != null && specialHilightSpotIds.contains(spot_id);

        // check to see which set this spot should go into
        if (special_hilight) {
          special_hilight_xy_data[2*special_hilight_dset_ix] = x_val;
          special_hilight_xy_data[2*special_hilight_dset_ix+1] = y_val;
          testResultIxForSpecialHilightDataSetIx.set(special_hilight_dset_ix, test_ix);
          special_hilight_dset_ix++;
        }
        else if (p_sig && diffmeans_sig) {
          doubly_sig_xy_data[2*doubly_sig_dset_ix] = x_val;
          doubly_sig_xy_data[2*doubly_sig_dset_ix+1] = y_val;
          testResultIxForDoublySigDataSetIx.set(doubly_sig_dset_ix, test_ix);
          doubly_sig_dset_ix++;
        }
        else if (p_sig && !diffmeans_sig) {
          just_p_sig_xy_data[2*just_p_sig_dset_ix] = x_val;
          just_p_sig_xy_data[2*just_p_sig_dset_ix+1] = y_val;
          testResultIxForJustPSigDataSetIx.set(just_p_sig_dset_ix, test_ix);
          just_p_sig_dset_ix++;
        }
        else if (diffmeans_sig && !p_sig) {
          just_diffmeans_sig_xy_data[2*just_diffmeans_sig_dset_ix] = x_val;
          just_diffmeans_sig_xy_data[2*just_diffmeans_sig_dset_ix+1] = y_val;
          testResultIxForJustDiffMeansSigDataSetIx.set(just_diffmeans_sig_dset_ix, test_ix);
          just_diffmeans_sig_dset_ix++;
        }
        else {
          rest_xy_data[2*rest_dset_ix] = x_val;
          rest_xy_data[2*rest_dset_ix+1] = y_val;
          testResultIxForRestDataSetIx.set(rest_dset_ix, test_ix);
          rest_dset_ix++;
        }
      }
    }

    // trim lookup arrays for final parsed data (in cases of null data from tests)
    testResultIxForSpecialHilightDataSetIx.setSize(special_hilight_dset_ix);
    testResultIxForJustDiffMeansSigDataSetIx.setSize(just_diffmeans_sig_dset_ix);
    testResultIxForJustPSigDataSetIx.setSize(just_p_sig_dset_ix);
    testResultIxForDoublySigDataSetIx.setSize(doubly_sig_dset_ix);
    testResultIxForRestDataSetIx.setSize(rest_dset_ix);


    // detach all datasets from the graph -- datasets are reattached below
    xyPlot.detachDataSets();

    // set up axes if they don't exist yet
    if (xAxis == null)
      xAxis = xyPlot.createAxis(5);  // bottom axis
    if (yAxis == null)
      yAxis = xyPlot.createAxis(2);  // left axis
    // Clearing these keeps mouseMoved and getIndexLookupArrayForDataSet from reaching a dataset of
    // an earlier call whose category is now empty.
    specialHilightDataSet = null;
    justDiffMeansSigDataSet = null;
    justPSigDataSet = null;
    doublySigDataSet = null;
    restDataSet = null;

    // create a dataset containing the specially hilighted spots
    if (testResultIxForSpecialHilightDataSetIx.size() > 0) {
      specialHilightDataSet = new MarkerColoringDataSet(special_hilight_xy_data, testResultIxForSpecialHilightDataSetIx);
      xyPlot.attachDataSet(specialHilightDataSet);
      specialHilightDataSet.linestyle = 0;
      specialHilightDataSet.marker = markerStyle;
      specialHilightDataSet.markerscale = 1.0;
      specialHilightDataSet.markercolor = specialHilightMarkerColor;
      xAxis.attachDataSet(specialHilightDataSet);
      yAxis.attachDataSet(specialHilightDataSet);
    }

    // create a dataset containing just the differences in means significant spots
    if (testResultIxForJustDiffMeansSigDataSetIx.size() > 0) {
      justDiffMeansSigDataSet = new MarkerColoringDataSet(just_diffmeans_sig_xy_data, testResultIxForJustDiffMeansSigDataSetIx);
      xyPlot.attachDataSet(justDiffMeansSigDataSet);
      justDiffMeansSigDataSet.linestyle = 0;
      justDiffMeansSigDataSet.marker = markerStyle;
      justDiffMeansSigDataSet.markerscale = 1.0;
      justDiffMeansSigDataSet.markercolor = justDiffMeansSigMarkerColor;
      xAxis.attachDataSet(justDiffMeansSigDataSet);
      yAxis.attachDataSet(justDiffMeansSigDataSet);
    }

    if (testResultIxForJustPSigDataSetIx.size() > 0) {
      justPSigDataSet = new MarkerColoringDataSet(just_p_sig_xy_data, testResultIxForJustPSigDataSetIx);
      xyPlot.attachDataSet(justPSigDataSet);
      justPSigDataSet.linestyle = 0;
      justPSigDataSet.marker = markerStyle;
      justPSigDataSet.markerscale = 1.0;
      justPSigDataSet.markercolor = justPSigMarkerColor;
      xAxis.attachDataSet(justPSigDataSet);
      yAxis.attachDataSet(justPSigDataSet);
    }

    // create a dataset containing the doubly significant spots
    if (testResultIxForDoublySigDataSetIx.size() > 0) {
      doublySigDataSet = new MarkerColoringDataSet(doubly_sig_xy_data, testResultIxForDoublySigDataSetIx);
      xyPlot.attachDataSet(doublySigDataSet);
      doublySigDataSet.linestyle = 0;
      doublySigDataSet.marker = markerStyle;
      doublySigDataSet.markerscale = 1.0;
      doublySigDataSet.markercolor = doublySigMarkerColor;
      xAxis.attachDataSet(doublySigDataSet);
      yAxis.attachDataSet(doublySigDataSet);
    }

    // create a dataset for the rest of the (insignificant) spots
    if (testResultIxForRestDataSetIx.size() > 0) {
      restDataSet = new MarkerColoringDataSet(rest_xy_data, testResultIxForRestDataSetIx);
      xyPlot.attachDataSet(restDataSet);
      restDataSet.linestyle = 0;
      restDataSet.marker = markerStyle;
      restDataSet.markerscale = 1.0;
      restDataSet.markercolor = restMarkerColor;
      xAxis.attachDataSet(restDataSet);
      yAxis.attachDataSet(restDataSet);
    }
      
    // set axis titles
    if (testInputDataLogBase != null) {
      xAxis.setTitleText("Difference of Groups' Mean " + testInputDataLogDescr + " Expression Value");
    }
    else {
      xAxis.setTitleText("Difference of Group Means");
    }
    yAxis.setTitleText("-" + pLogBaseDescr + "(p)");

    // Runs after the datasets are attached, since resetRange takes the automatic ranges from the
    // attached data.
    adjustAxesRanges();

    setSelectionCountLabels();
    xyPlot.repaint();

    updateLegend();
  }


  /**
   * Paints vertical and horizontal grey lines indicating the threshold values.
   * @param plot_g plot graphics to draw on
   */
  public void drawThresholdLines(Graphics2D plot_g) {
    Color orig_color = plot_g.getColor();
    Stroke orig_stroke = plot_g.getStroke();
    try {
      plot_g.setColor(Color.GRAY);
      // Axis limits and thresholds are converted to pixel positions. The p line goes through
      // makeFinite so that a threshold of 0 still lands on the plot.
      int bot_ypos = yAxis.getInteger(yAxis.minimum);
      int top_ypos = yAxis.getInteger(yAxis.maximum);
      int left_xpos = xAxis.getInteger(xAxis.minimum);
      int right_xpos = xAxis.getInteger(xAxis.maximum);
      int diff_means_xpos = xAxis.getInteger(diffMeansThreshold);
      int diff_means_minus_xpos = xAxis.getInteger(-diffMeansThreshold);

      // draw vertical lines (dashed) indicating diff means threshold
      plot_g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{10,5}, 0));
      plot_g.drawLine(diff_means_xpos, bot_ypos, diff_means_xpos, top_ypos);
      plot_g.drawLine(diff_means_minus_xpos, bot_ypos, diff_means_minus_xpos, top_ypos);

      // draw horizontal line indicating p-value threshold
      int pval_ypos = yAxis.getInteger(makeFinite(yForP(pThreshold), maxOrdinaryYVal));
      // The p-threshold line extends MIN_DRAG_TOUCH_DISTANCE pixels left of the axis, giving a
      // handle to grab outside the plot area.
      plot_g.drawLine(left_xpos - MIN_DRAG_TOUCH_DISTANCE, pval_ypos, right_xpos, pval_ypos);

      plot_g.setStroke(orig_stroke);
      plot_g.setColor(Color.BLACK);

      // draw text
      final int diff_means_text_offset = 5;

      // draw label text using XOR mode so it stands out regardless of the background color
      plot_g.setXORMode(Color.WHITE);

      // draw text of value next to threshold lines
      if (testInputDataLogBase != null) {
        double grps_ratio = Math.pow(testInputDataLogBase, diffMeansThreshold);
        // With log input data the label shows the threshold as a fold ratio, base^threshold;
        // otherwise it shows the raw difference.
        plot_g.drawString("fold chg = " + nFmt3.format(grps_ratio), diff_means_xpos + diff_means_text_offset, bot_ypos - MIN_DRAG_TOUCH_DISTANCE);
      }
      else {
        plot_g.drawString(nFmt3.format(diffMeansThreshold), diff_means_xpos + diff_means_text_offset, bot_ypos - MIN_DRAG_TOUCH_DISTANCE);
      }
      plot_g.drawString("p = " + nFmt6.format(pThreshold), left_xpos + MIN_DRAG_TOUCH_DISTANCE, pval_ypos - MIN_DRAG_TOUCH_DISTANCE/2);
    }
    finally {
      plot_g.setColor(orig_color);
      plot_g.setStroke(orig_stroke);
    }
  }


  /**
   * Updates the legend entries based on the current data and display modes.
   */
  protected void updateLegend() {
    if (plotLegend != null) {
      plotLegend.clear();
      
      // A reference comparison; colorMode only ever holds one of the COLORMODE constants, taken
      // from the combo box items.
      if (colorMode != COLORMODE_BY_REGION) {
        int num_legend_items = 10;
        int ix_delta = sortedAvgChannelIntensities.length / num_legend_items;
        for (int i = num_legend_items-1; i >= 0; i--) {
          // Each legend entry samples the middle of one tenth of the sorted intensities, e.g. 1000
          // values give ix_delta 100 and samples at indexes 950, 850, …, 50, highest first. With
          // fewer than ten values ix_delta is 0 and every entry uses index 0.
          double int_lvl = sortedAvgChannelIntensities[i*ix_delta + ix_delta/2];
          plotLegend.addItem(nFmt0.format(int_lvl) + ((i == num_legend_items-1) ? " +" : ""), getColorForAvgIntensityLevel(int_lvl));
        }
      }
      else {
        plotLegend.addItem("sig", doublySigMarkerColor);
        plotLegend.addItem("p-sig", justPSigMarkerColor);
        plotLegend.addItem("means-sig", justDiffMeansSigMarkerColor);
        plotLegend.addItem("not sig", restMarkerColor);
        plotLegend.addItem("marked", specialHilightMarkerColor);
      }
      
      plotLegend.repaint();
    }
  }


  /**
   * Returns the array type on which the display is based.
   * @return the array type on which the display is based
   */
  @Override
  public String getArrayType() {
    return sourceArrayType;
  }


  /**
   * Draws the specified spots in a distinctive color (eg green on an otherwise red/blue scheme).
   * @param spot_ids the IDs of spots to be hilighted
   * @return the number of spots that were marked
   */
  @Override
  public int hilightSpotIds(Set<Long> spot_ids) {
    if (spot_ids == null)
      return 0;
    // Existing hilights are copied and then extended, so the caller's set and the current set are
    // never modified. The returned count is the number of ids given, not the number found in this
    // plot.
    Set<Long> hilight_spot_ids = (specialHilightSpotIds != null) ? new HashSet<>(specialHilightSpotIds) : new HashSet<Long>();
    hilight_spot_ids.addAll(spot_ids);
    setData(sigTestResults, pThreshold, diffMeansThreshold, hilight_spot_ids);
    return spot_ids.size();
  }


  /**
   * Returns the spot IDs of the spots currently selected in the view.
   * @return the spot IDs of the spots currently selected in the view
   */
  @Override
  public Set<Long> getSelectedSpotIds() {
    Set<Long> spot_ids = new HashSet<>();
    // Only the doubly significant set counts as selected; specially hilighted spots are not
    // included.
    for (int i = testResultIxForDoublySigDataSetIx.size()-1; i >= 0; i--) {
      int test_ix = testResultIxForDoublySigDataSetIx.get(i);
      ISignificanceTestResult test = sigTestResults.get(test_ix);
      spot_ids.add(((SpotGeneIds)test.getTestId()).getSpotId());
    }
    return spot_ids;
  }


  /**
   * Returns the tests currently displayed as significant.
   * @return test results for the significant (doubly) tests
   */
  public List<ISignificanceTestResult> getSelectedTestResults() {
    List<ISignificanceTestResult> tests = new ArrayList<>(testResultIxForDoublySigDataSetIx.size());
    for (int i = testResultIxForDoublySigDataSetIx.size()-1; i >= 0; i--) {
      int test_ix = testResultIxForDoublySigDataSetIx.get(i);
      ISignificanceTestResult test = sigTestResults.get(test_ix);
      tests.add(test);
    }
    return tests;
  }


  /**
   * Performs actions for menu items, control buttons etc.
   * @param ae event for action to perform
   */
  @Override
  public void actionPerformed(ActionEvent ae) {
    // Commands are compared by reference, not with equals. This works only because every item and
    // field sets its command from these same constants.
    String cmd = ae.getActionCommand();

    // set p-value threshold
    if (cmd == SET_P_THRESHOLD_CMD) {
      try {
        // A comma is accepted as the decimal separator, so "0,05" parses as 0.05. Unlike dragging,
        // this path does not restrict the value to the range 0 to 1.
        double p_threshold = Double.parseDouble(pThresholdText.getText().trim().replace(',','.'));
        setData(sigTestResults, p_threshold, diffMeansThreshold, specialHilightSpotIds);
      }
      catch (NumberFormatException nfe) {
        Toolkit.getDefaultToolkit().beep();
        pThresholdText.setText(nFmt6.format(pThreshold));
      }
    }

    // set fold change threshold
    if (cmd == SET_FOLD_THRESHOLD_CMD) {
      try {
        double fold = Double.parseDouble(foldThresholdText.getText().trim().replace(',','.'));
        // Converts the typed fold ratio into the log domain of the input data, e.g. fold 1.5 with
        // base 2 gives ln 1.5 / ln 2 ≈ 0.585. A fold below 1 gives a negative value, which setData
        // turns positive, so 0.5 and 2 both give a threshold of 1.
        double diff_means = Math.log(fold)/Math.log(testInputDataLogBase);
        setData(sigTestResults, pThreshold, diff_means, specialHilightSpotIds);
      }
      catch (NumberFormatException nfe) {
        Toolkit.getDefaultToolkit().beep();
        // On a parse failure the field is reset to the current threshold shown as a fold ratio.
        // This field exists only when the input data had a log base, so the unboxing of
        // testInputDataLogBase here always has a value.
        foldThresholdText.setText(nFmt3.format(Math.pow(testInputDataLogBase, diffMeansThreshold)));
      }
    }


    // launch a library view
    else if (cmd.startsWith(LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD)) {
      launchLibrary(cmd);
    }

    // select same spots in other open views
    else if (cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD) {
      Set<Long> sel_spot_ids = getSelectedSpotIds();
      if (sel_spot_ids.size() == 0) {
        complainNoSpotsSelected();
      }
      else {
        ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(sel_spot_ids, getArrayType(), this);
      }
    }

    // print the plot
    else if (cmd == PRINT_CMD) {
      Toolkit tk = Toolkit.getDefaultToolkit();
      if (tk != null) {
        PrintJob pj = tk.getPrintJob(ArrayTrackDesk.getSharedInstance(), "Volcano Plot", null);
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
    
    // Save image as high resolution
    else if (cmd == "Save As High Resolution Image (tiff)"){

        // The high resolution menu item has no action command, so Swing reports its label text
        // instead. The branch above matches that text by reference against the same string
        // literal, so changing either text disconnects the item.
        BufferedImage img = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB);
        paint(img.getGraphics());
        HighResImage.SaveHighResImage(this,img);

    }
    // save the viewer as an image
    else if (cmd == SAVE_IMAGE_CMD) {
      Utils.saveComponentAsImage(this);
    }

    // search for genes in this view
    else if (cmd == SEARCH_FOR_GENES_CMD) {
      ArrayTrackDesk.getSharedInstance().doGeneSearchInArrayDataViewer(this);
    }

    // dialog to ask user to choose the axes ranges
    else if (cmd == CHOOSE_AXES_RANGES_CMD) {
      promptChooseAxesRanges();
    }

    // clear spot hilighting (green)
    else if (cmd == CLEAR_HILIGHTS_CMD) {
      setData(sigTestResults, pThreshold, diffMeansThreshold, null);
    }

    // change color mode
    else if (cmd == CHANGE_COLOR_MODE_CMD) {
      // The combo box items are the COLORMODE constants themselves, so the reference comparisons
      // in updateLegend, drawMarker and getColorForAvgIntensityLevel keep working.
      colorMode = (String)colorModeCombo.getSelectedItem();
      updateLegend();
      xyPlot.repaint();
    }

    // choose visible gene ids
    else if (cmd == CHOOSE_VISIBLE_GENE_ID_TYPES_CMD) {
      if (spotGeneIdChoicePanel == null)
        spotGeneIdChoicePanel = createSpotGeneIdChoicesPanel();
      JOptionPane.showMessageDialog(this, spotGeneIdChoicePanel, "Choose Gene ID Columns", JOptionPane.QUESTION_MESSAGE, ImageIcons.getGeneIcon());
    }

    // Export to file
    else if (cmd == EXPORT_SELECTED_TESTS_TO_FILE_CMD) {
      try {
        JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
        file_dlg.setDialogTitle("Export to File");

        // set up export options
        JPanel options_panel = new JPanel();
        options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
        JCheckBox col_names_as_first_row_chk = new JCheckBox("Write Col Names As First Row");
        col_names_as_first_row_chk.setSelected(true);
        options_panel.add(col_names_as_first_row_chk);
        col_names_as_first_row_chk.setAlignmentX(0);

        JPanel sep_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JTextField separator_text = new JTextField(5);
        separator_text.setText(String.valueOf('\t')); // use tab as default
        sep_panel.add(new JLabel(" Field Separator (blank for <tab>)"));
        sep_panel.add(separator_text);
        options_panel.add(sep_panel);
        sep_panel.setAlignmentX(0);

        file_dlg.setAccessory(options_panel);

        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
          File sel_file = file_dlg.getSelectedFile();
          if (sel_file != null)
            ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
          // Only the doubly significant tests are exported.
          SignificanceTestResults.writeTestResultsToFile(getSelectedTestResults(), testResultAttrNames, sel_file, null);
        }
      }
      catch (IOException ioe) {
        JOptionPane.showMessageDialog(this, "There was an error exporting the data:\n"+ioe.getMessage(), "Error Exporting Data", JOptionPane.ERROR_MESSAGE);
      }
    }
    else if (cmd == CHANGE_CHANNEL_AVG_METHOD) {
      // Values 0, 1 and 2 are passed to SignificanceTestResults.meanChannelIntensity. Only a
      // repaint follows; the sorted intensity table behind the percentile colours is rebuilt only
      // by setData.
      if (avgAllChannelValues.isSelected())
        chAvgMethod = 0;  // all channels
      else if (avgGrp1ChannelValues.isSelected())
        chAvgMethod = 1;  // group 1 channels only
      else if (avgGrp2ChannelValues.isSelected())
        chAvgMethod = 2;  // group 2 channels only
      xyPlot.repaint();
    }
    else if (cmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
      SignificanceTestResults.promptCreateSignificantGeneListAsync(getSelectedTestResults(), sourceExpIdsByName);
    }
    else if (cmd == LAUNCH_HCA_CMD) {
      // HCA runs on the doubly significant tests only.
      if (getSelectedTestResults().isEmpty()) {
        complainNoSpotsSelected();
        return;
      }
      try {
        File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
        // The first selected test decides the parameter dialog: when it carries input data flags a
        // panel is passed, otherwise null.
        if (getSelectedTestResults().get(0).getInputDataFlags() != null) {
          if (!AppFrame.setParameters(new JPanel(), AppFrame.NameOfMethod.HCA_BY_TTEST))
             return;
        }
        else {
          if (!AppFrame.setParameters(null, AppFrame.NameOfMethod.HCA_BY_TTEST))
             return;
        }

        SignificanceTestResults.OutputColInfo output_col_info =
             SignificanceTestResults.writeTestInputDataToFile(getSelectedTestResults(), testInputDataColNames, tmp_file, null);

        ArrayTrackDesk.getSharedInstance().doHCA(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, testInputDataColNames);
      }
      catch (IOException ioe) {
        JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n"+ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
      }
    }

    // draw a bar chart for a spot of interest/selection
    else if (cmd == BARCHART_CURRENT_SPOT_CMD && closestTestToMouse != null) {

      // query by genbank accession, falling back to the spot id if there is none
      String  gene_id_type = "GENEBANKACC";

      // normalized intensities
      final String  data_type = "normalized";

      SpotGeneIds  spot_gene_ids = (SpotGeneIds)closestTestToMouse.getTestId();
      // One bar chart is opened for each experiment named in sourceExpIdsByName.
      Iterator it = sourceExpIdsByName.keySet().iterator();
      while(it.hasNext()){
        String exp_name = (String)it.next();

         // Once a spot has no Genbank accession the type switches to SPOTID, and it stays SPOTID
         // for all later experiments of this loop.
         Object  gene_id = spot_gene_ids.get(gene_id_type);
         String  gene_id_str = "";
         if (gene_id == null) {
            gene_id_type = "SPOTID";
            gene_id_str  = spot_gene_ids.getSpotId() + "";
         }
         else if (gene_id != null) {
            gene_id_str = gene_id.toString();
            // A value beginning with a quote loses its first and last characters, e.g. "AB123" in
            // quotes becomes AB123.
            if (gene_id_str.startsWith("\"")) {
               gene_id_str = gene_id_str.substring(1,gene_id_str.length()-1);
            }
         }
     
         Window loading_splash_window =
              Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
                                              "Loading Bar Chart...");


         new GeneBarChartInternalFrame(gene_id_type, gene_id_str, spot_gene_ids.getSpotId().longValue(), 
                                       exp_name, data_type);

         loading_splash_window.dispose();
      }
    }
  }


  /**
   * Launches a pathway or gene library using a given command.
   * @param acmd command describing the library to launch
   */
  protected void launchLibrary(String acmd) {
    if (testResultIxForDoublySigDataSetIx.size() == 0) {
      complainNoSpotsSelected();
    }
    else {
      // The sets drop duplicate locus ids and duplicate fold values, so several spots of one gene
      // give a single id.
      Set<String> gene_ids = new HashSet<>((int)(0.75*testResultIxForDoublySigDataSetIx.size()));
      Set<Float> fold_set = new HashSet<>((int)(0.75*testResultIxForDoublySigDataSetIx.size()));
      for (int i = testResultIxForDoublySigDataSetIx.size()-1; i >= 0; i--) {
        int test_ix = testResultIxForDoublySigDataSetIx.get(i);
        ISignificanceTestResult test = sigTestResults.get(test_ix);
        Long locus_id = ((SpotGeneIds)test.getTestId()).getLocusId();
        if (locus_id != null)
          gene_ids.add(locus_id.toString());
        // The fold attribute must hold a Float; any other type fails the cast.
        Float fold = (Float)test.getValue("Fold Change grp1/grp2");
        if (fold != null)
          fold_set.add(fold);
      }
      // When none of the doubly significant tests has a locus id, no library is launched and no
      // message is shown.
      if (gene_ids.size() > 0) {
        if (acmd == LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD) {
          LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), LibraryTableAction.GENE_LIB, false);
          ps.doSearch("LOCUSID",gene_ids);
        }
        else if (acmd == LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD) {
          LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), LibraryTableAction.PROTEIN_LIB, false);
          ps.doSearch("LOCUSID",gene_ids);
        }
        else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD || acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD
                 || acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD || acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD || acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
          int[] locusids = new int[gene_ids.size()];
          // Folds come from their own de-duplicated set, so their count and order bear no relation
          // to locusids.
          double[] folds = new double[fold_set.size()];
          int j = 0;
          for (Iterator it = gene_ids.iterator(); it.hasNext();) {
            // Each locus id is parsed into an int, so ids must fit the int range.
            locusids[j] = (new Integer((String)it.next())).intValue();
            j++;
          }
          j = 0;
          for (Iterator it = fold_set.iterator(); it.hasNext();) {
            folds[j++] = ((Float)it.next()).doubleValue();
          }
          if (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
          new PathArtMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
               ArrayTrackDesk.getSharedInstance().getPathartServerURL(), folds);
          }
          else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) {
          new ConnectPathwayMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),folds);
          }
          else if (acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) {
            new createGeneOntologyInterface(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                                            ArrayTrackDesk.getSharedInstance().getConnStr(), sourceArrayType, folds);
          }
          else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) {
            new genegoConnection(locusids,null,null,"T-TestResult");
          }
          else if (acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
            new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
          }
        }
        else if (acmd == LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD) {
          String[] locusids = new String[gene_ids.size()];
          int j = 0;
          for (Iterator it = gene_ids.iterator(); it.hasNext();) {
            locusids[j] = it.next().toString();
            j++;
          }
          ingenuityConnection.dataUpload(locusids);
        }
      }
    }
  }


  @Override
  public void mousePressed(MouseEvent me) {
    if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
      if (popupMenu != null)
        showPopupMenu(me.getX(), me.getY());
    }
    else {
      if (xAxis != null && yAxis != null) {
        // determine distance from pthreshold line and difference-means threshold to mouse click
        int dist_to_pval_line = Math.abs(yAxis.getInteger(makeFinite(yForP(pThreshold), maxOrdinaryYVal)) - me.getY());
        int dist_to_diffmeans_line = Math.min(Math.abs(xAxis.getInteger(diffMeansThreshold) - me.getX()),
                                              Math.abs(xAxis.getInteger(-diffMeansThreshold) - me.getX()));
        if (Math.min(dist_to_pval_line, dist_to_diffmeans_line) > MIN_DRAG_TOUCH_DISTANCE) {
          dragMode = DRAGMODE_NONE;
        }
        else {
          // When the two distances are equal the diff-means line is picked. A press farther than
          // MIN_DRAG_TOUCH_DISTANCE pixels from both lines starts no drag.
          dragMode = (dist_to_pval_line < dist_to_diffmeans_line) ? DRAGMODE_P_THRESHOLD : DRAGMODE_DIFF_MEANS_THRESHOLD;
        }
      }
    }
    repaint();
  }

  @Override
  public void mouseDragged(MouseEvent me) {
    if (dragMode != DRAGMODE_NONE && !me.isPopupTrigger() && !SwingUtilities.isRightMouseButton(me)) {
      if (dragMode == DRAGMODE_P_THRESHOLD) {
        double p_threshold = pForY(yAxis.getDouble(me.getY()));
        // A mouse below y = 0 maps to p > 1, and a value outside 0 to 1 is ignored. Every accepted
        // drag event rebuilds all datasets through setData.
        if (p_threshold >= 0 && p_threshold <= 1) {
          setData(sigTestResults, p_threshold, diffMeansThreshold, specialHilightSpotIds);
        }
      }
      else if (dragMode == DRAGMODE_DIFF_MEANS_THRESHOLD) {
        // The absolute value keeps the threshold symmetric, so dragging either the left or the
        // right dashed line moves both.
        double diff_means_threshold = Math.abs(xAxis.getDouble(me.getX()));
        setData(sigTestResults, pThreshold, diff_means_threshold, specialHilightSpotIds);
      }
    }
  }

  @Override
  public void mouseReleased(MouseEvent me) {
    // Every release ends a drag, whichever button was used.
    dragMode=DRAGMODE_NONE;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseMoved(MouseEvent me) {
    // The previous XOR box is erased by drawing it again with the same test before
    // closestTestToMouse changes. Anything thrown while finding or describing the spot puts the
    // label back to the no-spot text.
    try {

      // remove the square around old closest test (if there was one)
      if (closestTestToMouse != null)
        xorRectAroundTest(closestTestToMouse, xyPlot.getGraphics());

      Point2D.Double mp = dataPointFromMouseCoords(me.getX(), me.getY());

      // The tolerance is in data units: 2.5% of the x data span plus 2.5% of the y data span. For
      // example, an x span of 8 and a y span of 20 give 0.2 + 0.5 = 0.7.
      final double tol = 0.025 * (xAxis.getDataMax() - xAxis.getDataMin()) +
                          0.025 * (yAxis.getDataMax() - yAxis.getDataMin());
      double[]  pt = new double[2];
      DataSet closest_dataset = null;
      int     closest_ix = -1;
      double  closest_sq_dist = tol * tol;
      // The search order matters only for ties: the comparison is strict, so at equal distance the
      // first dataset in this list keeps the point.
      for (Iterator datasets_it = Arrays.asList(specialHilightDataSet, justPSigDataSet, justDiffMeansSigDataSet, doublySigDataSet, restDataSet).iterator(); datasets_it.hasNext(); ) {
        DataSet dataset = (DataSet)datasets_it.next();
        if (dataset != null) {
          // linear search over all points of the dataset
          for (int ix = dataset.dataPoints()-1; ix >= 0; ix--) {
            dataset.getPoint(ix, pt);

            double dif_x = Math.abs(pt[0] - mp.x);
            double dif_y = Math.abs(pt[1] - mp.y);
            // A point must lie within the tolerance on each axis separately, and it must then beat
            // the best squared distance found so far, which starts at tol².
            if ((dif_x < tol) && (dif_y < tol)) {
              double dsq = (dif_x*dif_x) + (dif_y*dif_y);
              if (dsq < closest_sq_dist) {
                closest_sq_dist = dsq;
                closest_dataset = dataset;
                closest_ix = ix;
              }
            }
          }
        }
      }

      if (closest_dataset != null) {
        // A small font is used for the info line when the panel is narrower than 400 pixels.
        if (!setSpotInfoFontSizeAlready && getSize().width < 400) {
          spotInfoLabel.setFont(new Font(null, Font.PLAIN, 9));
        }

        // get the data point and region it represents
        int test_ix = getIndexLookupArrayForDataSet(closest_dataset).get(closest_ix);
        ISignificanceTestResult test = sigTestResults.get(test_ix);
        closestTestToMouse = test;
        double p = test.getPValue();
        Number diff_means = (Number)test.getValue("Diff Means grp1-grp2");
        double x_val = (diff_means != null) ? diff_means.doubleValue() : Double.NaN;

        StringBuilder spot_info_buf = new StringBuilder();
        spot_info_buf.append("<html><body>");
        spot_info_buf.append("diff means = <font color=#1111AA>");
        spot_info_buf.append(nFmt3.format(x_val));
        spot_info_buf.append("</font>");
        spot_info_buf.append(", p = <font color=#1111AA>");
        spot_info_buf.append(nFmt6.format(p));
        spot_info_buf.append("</font>");
        spot_info_buf.append(", avg of channels = <font color=#1111AA>");
        spot_info_buf.append(nFmt0.format(SignificanceTestResults.meanChannelIntensity(test, chAvgMethod)));
        spot_info_buf.append("</font>");
        spot_info_buf.append("<br>");
        spot_info_buf.append(getGeneIdsHTMLFragment(test, true));
        spot_info_buf.append("</body></html>");
        spotInfoLabel.setText(spot_info_buf.toString());

        // draw a square around the test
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
    catch (Throwable t) {
      spotInfoLabel.setText(NO_SPOT_MSG);  // just in case put text back to orig
    }
  }

  @Override
  public void mouseEntered(MouseEvent me) {
  }

  @Override
  public void mouseExited(MouseEvent me) {
  }

  /**
   * XORs a square around a test in order to highlight it
   * @param test       the test result to be highlighted
   * @param g          graphics object for the draws
   */
  protected void xorRectAroundTest(ISignificanceTestResult test, Graphics g) {
    g.setXORMode(Color.WHITE);
    Number diff_means_num = (Number)test.getValue("Diff Means grp1-grp2");
    double diff_means = (diff_means_num != null) ? diff_means_num.doubleValue() : Double.NaN;
    double pval = test.getPValue();
    if (!Double.isNaN(diff_means) && !Double.isNaN(pval))
      g.drawRect(xAxis.getInteger(diff_means)-5, yAxis.getInteger(makeFinite(yForP(pval), maxOrdinaryYVal))-5, 10, 10);
  }


  /**
   * Converts a p-value to a y data coordinate of the plot.
   * @param p the p-value to be converted
   * @return y value in the log domain
   * @see #pForY(double)
   */
  public double yForP(double p) {
    // Gives -log_base(p), e.g. p = 0.05 with base 2 gives about 4.32, and p = 1 gives 0. p = 0
    // gives +infinity, which callers pass through makeFinite.
    return -Math.log(p) / pLnOfBase;
  }


  /**
   * If a y-value is infinite, returns a finite y-value that is slightly beyond a limit.
   * @param y the y-value to be tested for finiteness
   * @param max_ordinary_y_val a limit, beyond which a finite replacement value will always be returned
   * @return original y-value, or a finite value slightly beyond the limit for infinite y values
   */
  public double makeFinite(double y, double max_ordinary_y_val) {
    // An infinite y is replaced by 1.05 times the largest finite y found by setData. For example,
    // a largest finite y of 20 puts p = 0 tests at 21, just above all others. If every y is
    // infinite that largest value is 0, so those points sit at 0.
    if (Double.isInfinite(y))
      return 1.05*maxOrdinaryYVal;
    else
      return y;
  }


  /**
   * Converts a y data coordinate of the plot to a p-value.
   * @param y y value to be converted
   * @return  p value
   * @see #yForP(double)
   */
  public double pForY(double y) {
    // This is the inverse of yForP, e.g. y = 4.32 with base 2 gives p ≈ 0.05.
    return Math.exp(-pLnOfBase*y);
  }


  /**
   * Computes a point in data coordinates corresponding to mouse pixel coordinates.
   * @param mouse_x x pixel position
   * @param mouse_y y pixel position
   * @return a point in data coordinates
   */
  protected Point2D.Double dataPointFromMouseCoords(int mouse_x, int mouse_y) {
    double x = xAxis.getDouble(mouse_x);
    double y = yAxis.getDouble(mouse_y);
    return new Point2D.Double(x, y);
  }


  /**
   * Assigns a default popup menu for display.
   * @param popup_menu default popup menu for the viewer
   */
  public void setPopupMenu(JPopupMenu popup_menu) {
    popupMenu = popup_menu;
  }


  /**
   * Gets the default popup menu for display.
   * @return the default popup menu
   */
  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }


  /**
   * Returns an HTML fragment describing gene ids for the spot.
   * @param test         test results for the spot
   * @param html_color_markup if true inserts HTML markup to format values 
   * @return description of spot gene ids
   */
  protected String getGeneIdsHTMLFragment(ISignificanceTestResult test, boolean html_color_markup) {
    SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
    StringBuilder genes_descr = new StringBuilder();
    for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length+1; i++) {
      // One extra pass covers SPOTID after the gene id names, as in createSpotGeneIdChoicesPanel.
      String spot_geneid_type = (i < SpotGeneIds.GENEID_NAMES.length) ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
      String type_descr = getSpotGeneIdTypeDisplayValue(spot_geneid_type);
      // A type is listed only when the spot has a value for it and the user chose to show it.
      if (gene_ids.get(spot_geneid_type) != null && spotGeneIdTypesToShow.contains(spot_geneid_type)) {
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


  /**
   * Updates the number-of-spots-selected labels.
   */
  protected void setSelectionCountLabels() {
    StringBuilder buf = new StringBuilder();

    buf.setLength(0);
    buf.append(String.valueOf(testResultIxForDoublySigDataSetIx.size()));


    // up/down fold counts

    Pair<Integer,Integer> up_down_counts = getPosNegDiffMeanCountsForTestResultIndexes(testResultIxForDoublySigDataSetIx);
    buf.append(" (");
    buf.append(up_down_counts.fst());
    buf.append(" up,");
    buf.append(up_down_counts.snd());
    buf.append(" down)");

    doublySigCountLabel.setText(buf.toString());

    buf.setLength(0);
    buf.append(String.valueOf(testResultIxForJustPSigDataSetIx.size()));
    justPSigCountLabel.setText(buf.toString());

    buf.setLength(0);
    buf.append(String.valueOf(testResultIxForJustDiffMeansSigDataSetIx.size()));
    justDiffMeansSigCountLabel.setText(buf.toString());

    restCountLabel.setText(String.valueOf(testResultIxForRestDataSetIx.size()));
  }

  
  /**
   * Returns the counts of tests in the given set with positive and negative difference of group means
   * @param test_res_ixs index lookup array containing the indexes of a set of test results
   * @return pair whose fst is a count of positive differences and whose snd is the
   *   count of negative differences
   */
  protected Pair<Integer,Integer> getPosNegDiffMeanCountsForTestResultIndexes(IntVector test_res_ixs) {
    int neg_fold_count = 0;
    int pos_fold_count = 0;
    for(int test_ix : test_res_ixs) {
      ISignificanceTestResult test_res = sigTestResults.get(test_ix);
      Number diff_means_num = (Number)test_res.getValue("Diff Means grp1-grp2");
      double diff_means = (diff_means_num != null) ? diff_means_num.doubleValue() : Double.NaN;
      // A difference of exactly zero, or a missing one, is counted neither up nor down.
      if (diff_means > 0)
        pos_fold_count++;
      else if (diff_means < 0)
        neg_fold_count++;
    }
    return Pair.make(pos_fold_count,neg_fold_count);
  }


  /**
   * Returns the displayable value for a spot gene id type.
   * @param spot_geneid_type gene id type for a column of the spot gene ids table
   * @return the displayable value for the type
   */
  protected static String  getSpotGeneIdTypeDisplayValue(String spot_geneid_type) {
    if (spot_geneid_type.equals("GENEBANKACC"))
      return "Genbank Acc";
    else if (spot_geneid_type.equals("GEN_ID_MFR"))
      return "Gene Mfr ID";
    else
      return spot_geneid_type;
  }


  /**
   * Pops up the view's popup menu at a given pixel position.
   * @param x x (horizontal pixel) where popup menu will be shown
   * @param y y (vertical pixel) where popup menu will be shown
   */
  protected void showPopupMenu(int x, int y) {
    popupMenu.show(xyPlot, x, y);
  }


  /**
   * Returns an object suitable for lookup of marker styles for volcano plot symbols
   * @return newly loaded markers object
   */
  public Markers  getMarkers() {
    // If loading failed the null result is not kept, so loading is tried again on the next call.
    if (graphMarkers == null)
      graphMarkers = loadMarkers();

    return graphMarkers;
  }


  /**
   * Loads markers from a designated file.
   * @return newly loaded markers object
   */
    protected static Markers  loadMarkers() {
    // The marker file is looked up on the class path through this class's loader.
    URL markerURL = VolcanoPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");

    try {
      return new Markers(markerURL);
    }
    catch (IOException ioe) {
      System.err.println("Couldn't load markers: ");
      ioe.printStackTrace();
    }

    return null;
  }


  /**
   * Returns the lookup array appropriate for a given member data set.
   * @param dataset the member data set to be looked up 
   * @return a integer vector containing the indexes necessary to translate index positions back to data test result array indies
   */
  protected IntVector getIndexLookupArrayForDataSet(DataSet dataset) {
    // Datasets are matched by reference against the current member datasets. A dataset left over
    // from an earlier setData call matches none of them.
    if (dataset == specialHilightDataSet)
      return testResultIxForSpecialHilightDataSetIx;
    else if (dataset == justDiffMeansSigDataSet)
      return testResultIxForJustDiffMeansSigDataSetIx;
    else if (dataset == justPSigDataSet)
      return testResultIxForJustPSigDataSetIx;
    else if (dataset == doublySigDataSet)
      return testResultIxForDoublySigDataSetIx;
    else if (dataset == restDataSet)
      return testResultIxForRestDataSetIx;
    else
      throw new RuntimeException("Unexpected dataset in graph, doesn't match any of the current member datasets");
  }


  /**
   * Asks user to specify the axes ranges.
   */
  public void promptChooseAxesRanges() {

    NumberFormat  nfmt = NumberFormat.getInstance();
    nfmt.setMaximumFractionDigits(3);

    JTextField x_min_text = new JTextField(6);
    x_min_text.setText((!Double.isNaN(xAxisMin)) ? nfmt.format(xAxisMin) : "");
    JTextField x_max_text = new JTextField(6);
    x_max_text.setText((!Double.isNaN(xAxisMax)) ? nfmt.format(xAxisMax) : "");
    JTextField y_min_text = new JTextField(6);
    y_min_text.setText((!Double.isNaN(yAxisMin)) ? nfmt.format(yAxisMin) : "");
    JTextField y_max_text = new JTextField(6);
    y_max_text.setText((!Double.isNaN(yAxisMax)) ? nfmt.format(yAxisMax) : "");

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

    // The dialog is shown again after a parse error and ends on OK with valid numbers or on
    // cancel. Fields parsed before the failing one keep their new values.
    while (true) {
      int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), pnl, "Set Ranges", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
      if (choice == JOptionPane.OK_OPTION) {
        try {
          // A blank field becomes NaN, which leaves that end of the axis to automatic ranging.
          xAxisMin = (x_min_text.getText().trim().length() > 0) ? Double.parseDouble(x_min_text.getText().trim().replace(',','.')) : Double.NaN;
          xAxisMax = (x_max_text.getText().trim().length() > 0) ? Double.parseDouble(x_max_text.getText().trim().replace(',','.')) : Double.NaN;
          yAxisMin = (y_min_text.getText().trim().length() > 0) ? Double.parseDouble(y_min_text.getText().trim().replace(',','.')) : Double.NaN;
          yAxisMax = (y_max_text.getText().trim().length() > 0) ? Double.parseDouble(y_max_text.getText().trim().replace(',','.')) : Double.NaN;
          adjustAxesRanges();
          break;
        }
        catch (NumberFormatException nfe) {
          Toolkit.getDefaultToolkit().beep();
        }
      }
      else {
        break;
      }
    }
  }


  /**
   * Updates the axes according to axes min/max values and data ranges.
   */
  protected void adjustAxesRanges() {
    xAxis.resetRange();
    yAxis.resetRange();

    if (Double.isNaN(xAxisMin) && Double.isNaN(xAxisMax)) {
      // make the X axis +/- up to the most extreme of either the axis ranges or the diff means threshold
      double max_abs = Math.max(Math.max(Math.abs(xAxis.minimum), Math.abs(xAxis.maximum)), diffMeansThreshold);
      xAxis.minimum = -max_abs;
      xAxis.maximum = max_abs;
    }
    else {
      if (!Double.isNaN(xAxisMin))
        xAxis.minimum = xAxisMin;
      if (!Double.isNaN(xAxisMax))
        xAxis.maximum = xAxisMax;
    }

    if (!Double.isNaN(yAxisMin))
      yAxis.minimum = yAxisMin;
    else
      yAxis.minimum = 0;

    if (!Double.isNaN(yAxisMax))
      yAxis.maximum = yAxisMax;

    // min must be lower than max
    if (xAxis.minimum >= xAxis.maximum)
      xAxis.minimum = xAxis.maximum - 1;
    if (yAxis.minimum >= yAxis.maximum)
      yAxis.minimum = yAxis.maximum - 1;

    xyPlot.repaint();
  }


  /**
   * Pops up an error dialog complaining that the user needs to select some spots before using the desired function.
   */
  protected void complainNoSpotsSelected() {
    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "For this function you must first select some spots by moving the threshold lines.");
  }


  /**
   * Returns the color that the viewer should use for drawing a data point having a given average across all channels intensity level.
   * @param avg_ch_int average intensity across all channels for a data point
   * @return the color appropriate for drawing a data point having the given intensity level
   */
  public Color getColorForAvgIntensityLevel(double avg_ch_int) {
    // binarySearch returns either a matching index or -(insertion point) - 1, so val_ix becomes
    // the rank of the value among all spots. The percentile is that rank divided by the count,
    // e.g. rank 250 of 1000 gives 0.25 and brightness 63.
    int val_ix = Arrays.binarySearch(sortedAvgChannelIntensities, avg_ch_int);
    if (val_ix < 0) {
      val_ix = -(val_ix+1);
    }
    double percentile =  ((double)val_ix)/sortedAvgChannelIntensities.length;
    int brightness_ix = (int)(255.0*percentile);
    if (brightness_ix < 0)
      brightness_ix = 0;
    else if (brightness_ix > 255)
      brightness_ix = 255;

    if (colorMode == COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY) {
      // Red rises and blue falls with brightness, while green peaks at the middle. For example,
      // brightness 0 gives (0,0,255), brightness 128 gives (128,128,127), and brightness 255 gives
      // (255,1,0).
      return new Color(brightness_ix, (int)(128.0*(1.0-Math.pow((brightness_ix-128)/128.0,2.0))), 255-brightness_ix);
    }
    else if (colorMode == COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY) {
        // In grayscale the highest intensities are drawn darkest.
        return new Color(255-brightness_ix, 255-brightness_ix, 255-brightness_ix);
    }
    
    // This is reached when the colour mode is COLORMODE_BY_REGION, so callers only call this in
    // the two intensity modes.
    throw new RuntimeException("Unrecognized color mode for getting color by avg ch intensity");
  }


  /**
   * Subclass of {@link NCTR.graph.DataSet} which can paint its symbols in colors independent of line colors.
   */
  class MarkerColoringDataSet
  extends DataSet {

    IntVector testResultIxLookupArray;
    int hilightCircleDiameter = 10;


    /**
     * Creates a wrapper for a data set.
     * @param data data values for the data set
     * @param test_result_index_lookup_array lookup array giving test result indexes which correspond to points of this data set
     */
    public MarkerColoringDataSet(double[] data, IntVector test_result_index_lookup_array) {
      // The point count comes from the trimmed lookup vector, not from the array length. A test
      // counted in the first pass of setData but rejected in the second (for example a diff-means
      // value that is NaN) leaves trailing array slots that are never drawn.
      super(data, test_result_index_lookup_array.size());
      testResultIxLookupArray = test_result_index_lookup_array;
    }


    /**
     * Allows a unique color marker to be drawn for each data point of the set.
     * @param g graphics object to draw on
     * @param m marker symbols used in drawing
     * @param x center postion of the marker symbols in x
     * @param y center position of the marker symbols in y
     * @param data_point_ix index of the data point in this set
     */
    @Override
    protected void drawMarker(Graphics g,
                              Markers  m,
                              int x,
                              int y,
                              int data_point_ix) {

      Color orig_c = g.getColor();
      int test_ix = testResultIxLookupArray.get(data_point_ix);
      ISignificanceTestResult test = sigTestResults.get(test_ix);

      if (colorMode == COLORMODE_REDBLUE_BY_MEAN_CHANNEL_INTENSITY || colorMode == COLORMODE_GRAYSCALE_BY_MEAN_CHANNEL_INTENSITY) {
         
         double  test_avg_int = SignificanceTestResults.meanChannelIntensity(test, chAvgMethod);
         if (Double.isNaN(test_avg_int)) {
            super.drawMarker(g, m, x, y, data_point_ix);
         }
         else {
            g.setColor(getColorForAvgIntensityLevel(test_avg_int));
            super.drawMarker(g, m, x, y, data_point_ix);
         }
      }
      else {
         super.drawMarker(g, m, x, y, data_point_ix);
      }
      // This is an identity test on the lookup vector, so only points of the specially hilighted
      // dataset get the extra green circle.
      if (testResultIxLookupArray == testResultIxForSpecialHilightDataSetIx) {
         g.setColor(Color.GREEN);
         g.drawOval(x-hilightCircleDiameter/2, y-hilightCircleDiameter/2, hilightCircleDiameter, hilightCircleDiameter);
      }
      g.setColor(orig_c);
    }

  }

}
