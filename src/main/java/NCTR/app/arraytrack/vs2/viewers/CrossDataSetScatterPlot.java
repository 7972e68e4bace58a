/*
 * Plots one quantity per spot from two array data sets against each other, x from the first and y
 * from the second, and lets the user select spots by drawing a freehand loop. setData is the hub:
 * every view toggle, combo change, log-base change, drag selection and external selection calls it
 * with the same pair of data sets plus an exclusion and selection array, and it rebuilds up to
 * four graph data sets from scratch. Parallel IntVectors map each plotted point back to its spot
 * index, and hover info, drag selection, statistics and the popup actions all read those maps. The
 * toolbar and popup menu must exist before setData first runs, since it updates their controls.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeData;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.util.IntVector;
import NCTR.util.Pair;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 *  <p>A panel able to render a scatter plot comparing quantifications of
 *  two ArrayData data sets, one on each axis. A variety of manipulations of
 *  the spots display are supported, and spots can be selected by dragging a
 *  path around them. Data views in ArrayTrack implement the
 *  {@link IArrayDataView} interface to expose needed functionality.</p>
 *
 *  @see IArrayDataView
 */
public class CrossDataSetScatterPlot extends JPanel
                                 implements IArrayDataView,
                                            MouseListener,
                                            MouseMotionListener,
                                            ActionListener {
  /**
   * Graph that draws the points; the mouse listeners are attached to it rather than to this panel,
   * so event coordinates are relative to this component.
   */
  Graph2D xyPlot;

  /**
   * The two data sets compared, x first; the reverse action swaps them by passing them to setData
   * in the other order. setData requires that both share one ArrayTypeData object.
   */
  ArrayData xArrayData;
  ArrayData yArrayData;
  /**
   * Quant type keys, each one of the string literals listed in quantTypeItemsForData; quantValue
   * matches them by reference, not by content.
   */
  String xQuantType;
  String yQuantType;
  ArrayTypeData arrayTypeData;
  boolean[] isSpotExcluded; // spots globally excluded from view
  /**
   * Per-spot selection flags as last passed to setData, indexed like the spot arrays, or null for
   * no selection. The plotted selection can be smaller than this array, because selected spots
   * with non-finite values or hidden flags get no point.
   */
  boolean[] isSpotSelected;

  /**
   * Rebuilt on each setData; a set stays null when its group has no points, so every reader must
   * skip nulls.
   */
  DataSet mainDataSet;
  DataSet selectedDataSet;
  DataSet flaggedDataSet;
  DataSet flaggedSelectedDataSet;
  /**
   * Entry k of each vector is the spot index of point k in the matching data set;
   * arrayIndexLookupArrayForDataSet pairs each set with its vector, and after setData each size
   * equals that set's point count.
   */
  IntVector arrayDataIxForMainDataSetIx;
  IntVector arrayDataIxForSelectedDataSetIx;
  IntVector arrayDataIxForFlaggedDataSetIx;
  IntVector arrayDataIxForFlaggedSelectedDataSetIx;

  Axis xAxis;
  Axis yAxis;
  /**
   * User-chosen axis limits; NaN leaves that end to the graph's own range, and adjustAxesRanges
   * applies only the limits that are not NaN.
   */
  double xAxisMin = Double.NaN;
  double xAxisMax = Double.NaN;
  double yAxisMin = Double.NaN;
  double yAxisMax = Double.NaN;

  // DEFAULT VIEW OPTIONS
  boolean showFlagged;
  /**
   * When true, main and flagged points are colored by their x/y flag combination; starts false,
   * and the group color button is enabled only while it is on.
   */
  boolean  showColoredFlaggedGroups;
  boolean subtractBackgroundsX; // default to true post-ctor
  boolean subtractBackgroundsY; // default to true post-ctor
  boolean applyLogX; // default to true post-ctor
  boolean applyLogY; // default to true post-ctor

  // log base settings, changeable from the popup menu
  double LOG_BASE = 2; // we're doing a base-2 logarithm!
  String LOG_BASE_DESCR = "log2"; // default descr for log2
  /**
   * Cached natural log of LOG_BASE for the change-of-base rule in quantValue, log_b(v) = ln(v) /
   * ln(b); with base 2 a value of 1024 gives ln(1024)/ln(2) = 10. The popup log-base handler
   * updates it together with LOG_BASE and LOG_BASE_DESCR.
   */
  double LN_OF_BASE = Math.log(LOG_BASE);

  // quant type controls
  JComboBox xQuantTypeCombo;
  JComboBox yQuantTypeCombo;
  JPanel xQuantPanel;
  JPanel yQuantPanel;

  JLabel spotInfoLabel;
  /**
   * Read by mouseMoved before it shrinks the spot info font on narrow panels.
   */
  boolean setSpotInfoFontSizeAlready;

  // stats
  boolean showStats;
  JPanel statsPanel;
  JLabel xStatsLabel;
  JLabel yStatsLabel;
  JLabel rStatsLabel;

  // view options
  JCheckBox subtractBackgroundsXCheck;
  JCheckBox subtractBackgroundsYCheck;
  JCheckBox applyLogXCheck;
  JCheckBox applyLogYCheck;
  JCheckBox showFlaggedCheck;
  JCheckBox showColoredFlaggedGroupsCheck;
  JCheckBox showStatsCheck;
  JButton   chooseGroupsColorBtn;

  // library searches
  JMenuItem showDataMenuItem;
  JMenuItem reverseDataSetsMenuItem;
  JMenuItem geneLibMenuItem;
  JMenuItem pathwayLibMenuItem;
  JMenuItem proteinLibMenuItem;
  JPopupMenu popupMenu;

  /**
   * Drag loop in pixel coordinates, used only to draw the outline; dataDragPath follows the same
   * loop in data coordinates for the hit test, so both are reset and extended together.
   */
  GeneralPath mouseDragPath;
  GeneralPath dataDragPath; // used for mouse picking of spots in view
  /**
   * Marker styles handed to the graph: the unflagged style for the main and selected sets, the
   * flagged style for both flagged sets.
   */
  int unflaggedMarkerStyle;
  int flaggedMarkerStyle;
  /**
   * Colors of the four sets; the group color palette receives them as reserved colors so group
   * colors cannot match them.
   */
  Color markerColor = Color.BLACK;
  Color selectedMarkerColor = Color.RED;
  Color flaggedMarkerColor = Color.LIGHT_GRAY;
  Color flaggedSelectedMarkerColor = Color.PINK;

  //new colors markers
  Color[] init_flaggedGroupMarkerColors_Affy = //four colors for Affy Array
                                       new Color[] {
                                         Color.BLUE.brighter(),
                                         new Color(244, 188, 5),
                                         Color.MAGENTA,
                                         Color.GREEN.darker()
                                        };
  /**
   * Current colors of the four flag groups, indexed in AFFY_FLAG_PAIRS order and starting as a
   * copy of the four initial colors above.
   */
  GroupsMarkerColor groupsMarkerColor;

  /**
   * Action command strings; actionPerformed compares them with ==, so a match needs the event to
   * carry these same constant objects, as set through setActionCommand.
   */
  public static final String PRINT_CMD = "print";
  public static final String TOGGLE_FLAGGED_DATA_CMD = "toggleflagged";
  public static final String LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD = "launchgenelib";
  public static final String LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD = "launchpathwaylib";
  public static final String LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD = "launchproteinlib";
  public static final String SAVE_IMAGE_CMD = "saveimg";
  public static final String SHOW_DATA_FOR_SELECTED_SPOTS_CMD = "showdataforsel";
  public static final String SEARCH_FOR_GENES_CMD = "searchforgenes";
  public static final String REVERSE_DATASETS_CMD = "revaxes";
  public static final String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = "selectinothers";
  public static final String NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD = "newvawithsameselspots";
  public static final String TOGGLE_SUBTRACT_BACKGROUNDS_CMD = "subbgstoggle";
  public static final String TOGGLE_APPLY_LOG_CMD = "applylogtoggle";
  public static final String CHANGE_QUANT_TYPE_CMD = "change quant type";
  public static final String TOGGLE_STATS_CMD = "toggle stats";
  public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";
  public static final String SHOW_COLORED_FLAGGED_GROUPS_CMD = "show colored flagged groups";
  public final static String CHOOSE_GROUPS_COLOR_CMD = "choose flagged group color";

  public static final String ARRAY_TYPE_AFFY = "affy";
  /**
   * Flag group keys as (x tag, y tag); a spot's position in this array is its group color index.
   * GetColorByFlag tags a negative flag "A/M" and any other "P", so an x flag of -1 with a y flag
   * of 0 gives ("A/M", "P"), index 1.
   */
  public static final Pair[] AFFY_FLAG_PAIRS = new Pair[]{
    Pair.make("A/M", "A/M"),
    Pair.make("A/M", "P"),
    Pair.make("P",   "A/M"),
    Pair.make("P",   "P")
    };

  /**
   * Marker definitions shared by every instance, loaded on first use by getMarkers.
   */
  static Markers graphMarkers;

  public CrossDataSetScatterPlot(ArrayData x_data, ArrayData y_data,
                                 boolean[] spots_to_exclude) {
    // Delegates with flagged data shown and the default marker styles.
    this(x_data, y_data, false, spots_to_exclude, 8, 5);
  }

  public CrossDataSetScatterPlot(ArrayData data_x,
                                 ArrayData data_y,
                                 boolean show_unflagged_data_only,
                                 boolean[] is_spot_excluded,
                                 int marker_style,
                                 int flagged_marker_style) {
    super(new BorderLayout());

    // The "unflagged only" argument is inverted into showFlagged; statistics and log scaling start
    // on, while background subtraction is switched on inside createToolBar.
    this.showFlagged = !show_unflagged_data_only;
    this.showStats = true;
    this.applyLogX = this.applyLogY = true;

    add(xyPlot = new Graph2D(), BorderLayout.CENTER);
    xyPlot.setMarkers(CrossDataSetScatterPlot.getMarkers());
    xyPlot.drawgrid = false;
    xyPlot.zerocolor = Color.GRAY;
    // Two-channel data starts on the ch1/ch2 ratio and single-channel data on ch1;
    // updateQuantTypePanels later reconciles these with the combo contents.
    xQuantType = (data_x.hasChannel(2) ? "<ch1>/<ch2>" : "<ch1>");
    yQuantType = (data_y.hasChannel(2) ? "<ch1>/<ch2>" : "<ch1>");

    JPanel north_panel = new JPanel(new BorderLayout());
    // The toolbar has to exist before setData, which reads and changes the checkboxes and combos
    // it creates.
    north_panel.add(createToolBar(), BorderLayout.NORTH);
    north_panel.add(spotInfoLabel = new JLabel("<no spot>"), BorderLayout.SOUTH);
      spotInfoLabel.setBackground(Color.WHITE);
    add(north_panel, BorderLayout.NORTH);

    statsPanel = new JPanel();
    statsPanel.setLayout(new BoxLayout(statsPanel, BoxLayout.Y_AXIS));
      statsPanel.add(rStatsLabel = new JLabel("", JLabel.CENTER));
        rStatsLabel.setAlignmentX(0.5f);
      statsPanel.add(yStatsLabel = new JLabel());
        yStatsLabel.setAlignmentX(0.5f);
      statsPanel.add(xStatsLabel = new JLabel());
        xStatsLabel.setAlignmentX(0.5f);
    add(statsPanel, BorderLayout.SOUTH);
    statsPanel.setVisible(showStats);
      
    // The mapping vectors start empty; setData resizes and fills them on each rebuild.
    this.arrayDataIxForMainDataSetIx = new IntVector();
    this.arrayDataIxForSelectedDataSetIx = new IntVector();
    this.arrayDataIxForFlaggedDataSetIx = new IntVector();
    this.arrayDataIxForFlaggedSelectedDataSetIx = new IntVector();
    
    this.unflaggedMarkerStyle = marker_style;
    this.flaggedMarkerStyle = flagged_marker_style;
    this.groupsMarkerColor = new GroupsMarkerColor(init_flaggedGroupMarkerColors_Affy); //each group get a color
    setBackground(Color.white);
    // The popup menu is built before setData because setData enables or disables its gene library
    // and spreadsheet items.
    setPopupMenu(createDefaultPopupMenu());

    mouseDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    dataDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    xyPlot.addMouseListener(this);
    xyPlot.addMouseMotionListener(this);

    // First build with no selection; setData's argument checks run here, so data sets of different
    // array types or a wrongly sized exclusion array make the constructor throw.
    setData((ArrayData[])new ArrayData[] {data_x, data_y},
            is_spot_excluded,
            null);
  }

  /**
   * Lays out the y controls first, then x, so the toolbar reads "Y - vs. - X". Each checkbox's
   * initial state is mirrored into its boolean field here, and actionPerformed copies later
   * changes back by checking which control sent the event.
   */
  protected JToolBar createToolBar() {
    JToolBar tb = new JToolBar();

    yQuantPanel = new JPanel();
    yQuantPanel.setLayout(new BoxLayout(yQuantPanel, BoxLayout.Y_AXIS));
    tb.add(yQuantPanel);
      yQuantTypeCombo = new JComboBox();
        yQuantTypeCombo.setActionCommand(CHANGE_QUANT_TYPE_CMD);
        yQuantTypeCombo.addActionListener(this);
        yQuantTypeCombo.setAlignmentX(0f);
      yQuantPanel.add(yQuantTypeCombo);
      this.subtractBackgroundsYCheck = new JCheckBox("subtract background");
        // Y subtraction starts on; setData turns it off and disables the box when the y data has
        // no channel-1 background.
        this.subtractBackgroundsY = true;
        this.subtractBackgroundsYCheck.setSelected(true);
        this.subtractBackgroundsYCheck.setToolTipText("Subtract backgrounds from y-axis channel values");
        this.subtractBackgroundsYCheck.setActionCommand(TOGGLE_SUBTRACT_BACKGROUNDS_CMD);
        this.subtractBackgroundsYCheck.addActionListener(this);
        this.subtractBackgroundsYCheck.setAlignmentX(0f);
      yQuantPanel.add(this.subtractBackgroundsYCheck);
      applyLogYCheck = new JCheckBox(LOG_BASE_DESCR);
        applyLogYCheck.setSelected(this.applyLogY);
        applyLogYCheck.setActionCommand(TOGGLE_APPLY_LOG_CMD);
        applyLogYCheck.addActionListener(this);
        applyLogYCheck.setAlignmentX(0f);
      yQuantPanel.add(applyLogYCheck);

    tb.add(new JLabel("- vs. -"));

    xQuantPanel = new JPanel();
    xQuantPanel.setLayout(new BoxLayout(xQuantPanel, BoxLayout.Y_AXIS));
    tb.add(xQuantPanel);
      xQuantTypeCombo = new JComboBox();
        xQuantTypeCombo.setActionCommand(CHANGE_QUANT_TYPE_CMD);
        // The x combo gets no listener here; updateQuantTypePanels attaches listeners to both
        // combos after filling them.
        xQuantTypeCombo.setAlignmentX(0f);
      xQuantPanel.add(xQuantTypeCombo);
      this.subtractBackgroundsXCheck = new JCheckBox("subtract backgrounds");
        this.subtractBackgroundsX = true;
        this.subtractBackgroundsXCheck.setSelected(true);
        this.subtractBackgroundsXCheck.setToolTipText("Subtract backgrounds from x-axis channel values");
        this.subtractBackgroundsXCheck.setActionCommand(TOGGLE_SUBTRACT_BACKGROUNDS_CMD);
        this.subtractBackgroundsXCheck.addActionListener(this);
        this.subtractBackgroundsXCheck.setAlignmentX(0f);
      xQuantPanel.add(this.subtractBackgroundsXCheck);
      applyLogXCheck = new JCheckBox(LOG_BASE_DESCR);
        applyLogXCheck.setSelected(this.applyLogX);
        applyLogXCheck.setActionCommand(TOGGLE_APPLY_LOG_CMD);
        applyLogXCheck.addActionListener(this);
        applyLogXCheck.setAlignmentX(0f);
      xQuantPanel.add(applyLogXCheck);

    tb.addSeparator();

    JPanel global_options_panel = new JPanel();
      tb.add(global_options_panel);
      global_options_panel.setLayout(new BoxLayout(global_options_panel, BoxLayout.Y_AXIS));
      showFlaggedCheck = new JCheckBox("show flagged");
        // Reflects the constructor's flagged-data choice.
        showFlaggedCheck.setSelected(showFlagged);
        showFlaggedCheck.setActionCommand(TOGGLE_FLAGGED_DATA_CMD);
        showFlaggedCheck.addActionListener(this);
      global_options_panel.add(showFlaggedCheck);
      showStatsCheck = new JCheckBox("show statistics");
        showStatsCheck.setSelected(this.showStats);
        showStatsCheck.setActionCommand(TOGGLE_STATS_CMD);
        showStatsCheck.addActionListener(this);
      global_options_panel.add(showStatsCheck);

      showColoredFlaggedGroupsCheck = new JCheckBox("show colored groups");
      showColoredFlaggedGroupsCheck.setSelected(this.showColoredFlaggedGroups);
      showColoredFlaggedGroupsCheck.setActionCommand(SHOW_COLORED_FLAGGED_GROUPS_CMD);
      showColoredFlaggedGroupsCheck.addActionListener(this);
      global_options_panel.add(showColoredFlaggedGroupsCheck);

      chooseGroupsColorBtn = new JButton("Color");
      chooseGroupsColorBtn.setToolTipText("Select color");
      chooseGroupsColorBtn.setActionCommand(CHOOSE_GROUPS_COLOR_CMD);
      chooseGroupsColorBtn.addActionListener(this);
      // Stays disabled until colored groups are switched on in actionPerformed.
      chooseGroupsColorBtn.setEnabled(false); //default
      global_options_panel.add(chooseGroupsColorBtn);

      return tb;
  }// end createToolbar

  /**
   * Builds the right-click menu. Most items route through actionPerformed by command string, but
   * the log-base radio items share their own listener. Items whose enabled state depends on the
   * data are kept in fields so setData can update them.
   */
  public JPopupMenu createDefaultPopupMenu() {
    JPopupMenu popup_menu = new JPopupMenu();

    JMenu selected_spots_menu = new JMenu("selected spots");
    popup_menu.add(selected_spots_menu);

      JMenu libs_menu = new JMenu("library searches");
      selected_spots_menu.add(libs_menu);

        geneLibMenuItem = new JMenuItem("Gene Library");
        geneLibMenuItem.setIcon(ImageIcons.getGeneLibIcon());
        geneLibMenuItem.setActionCommand(LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD);
        geneLibMenuItem.addActionListener(this);
      libs_menu.add(geneLibMenuItem);

        pathwayLibMenuItem = new JMenuItem("Pathway Library");
        pathwayLibMenuItem.setIcon(ImageIcons.getPathwayLibIcon());
        pathwayLibMenuItem.addActionListener(this);
        pathwayLibMenuItem.setActionCommand(LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD);
      libs_menu.add(pathwayLibMenuItem);

        proteinLibMenuItem = new JMenuItem("Protein Library");
        proteinLibMenuItem.setIcon(ImageIcons.getProteinLibIcon());
        proteinLibMenuItem.addActionListener(this);
        proteinLibMenuItem.setActionCommand(LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD);
      libs_menu.add(proteinLibMenuItem);

      showDataMenuItem = new JMenuItem("spreadsheet data");
        showDataMenuItem.setActionCommand(SHOW_DATA_FOR_SELECTED_SPOTS_CMD);
        showDataMenuItem.setIcon(ImageIcons.getSpreadsheetDataIcon());
        showDataMenuItem.addActionListener(this);
      selected_spots_menu.add(showDataMenuItem);

      JMenuItem new_va_viewer_mi = new JMenuItem("mark in new virtual array viewer");
        new_va_viewer_mi.setIcon(ImageIcons.getArrayIcon());
        new_va_viewer_mi.setActionCommand(NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD);
        new_va_viewer_mi.addActionListener(this);
      selected_spots_menu.add(new_va_viewer_mi);

      JMenuItem select_same_in_others_mi = new JMenuItem("select in all viewers (of same array type)");
        select_same_in_others_mi.setActionCommand(SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD);
        select_same_in_others_mi.addActionListener(this);
      selected_spots_menu.add(select_same_in_others_mi);

    JMenuItem gene_search_mi = new JMenuItem("search for genes in this view...");
      gene_search_mi.setActionCommand(SEARCH_FOR_GENES_CMD);
      gene_search_mi.addActionListener(this);
    popup_menu.add(gene_search_mi);

    JMenu axes_menu = new JMenu("axes options");
    popup_menu.add(axes_menu);
      JMenuItem set_axes_ranges_mi = new JMenuItem("Set ranges...");
        set_axes_ranges_mi.setActionCommand(CHOOSE_AXES_RANGES_CMD);
        set_axes_ranges_mi.addActionListener(this);
      axes_menu.add(set_axes_ranges_mi);

      reverseDataSetsMenuItem = new JMenuItem("reverse data sets");
        reverseDataSetsMenuItem.setActionCommand(REVERSE_DATASETS_CMD);
        reverseDataSetsMenuItem.addActionListener(this);
      axes_menu.add(reverseDataSetsMenuItem);

      JMenu log_base_menu = new JMenu("log base");
      axes_menu.add(log_base_menu);
      final JRadioButtonMenuItem log2_mi = new JRadioButtonMenuItem("base 2");
      final JRadioButtonMenuItem log10_mi = new JRadioButtonMenuItem("base 10");
      final JRadioButtonMenuItem loge_mi = new JRadioButtonMenuItem("base e");
      ButtonGroup bg = new ButtonGroup();
      bg.add(log2_mi); bg.add(log10_mi); bg.add(loge_mi);
      // Radio state mirrors LOG_BASE at build time; exact comparison is enough because LOG_BASE is
      // only ever assigned 2, 10 or Math.E.
      log2_mi.setSelected(this.LOG_BASE == 2.0);
      log10_mi.setSelected(this.LOG_BASE == 10.0);
      loge_mi.setSelected(this.LOG_BASE == Math.E);
      log_base_menu.add(log2_mi);
      log_base_menu.add(log10_mi);
      log_base_menu.add(loge_mi);
      // Shared handler for the three radio items: it sets the base, its label and the cached ln
      // together, relabels both log checkboxes and rebuilds the plot so points and axis titles use
      // the new base. For base e, ln(e) = 1 is stored directly.
      ActionListener log_base_handler = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (ae.getSource() == log2_mi) {
            CrossDataSetScatterPlot.this.LOG_BASE = 2;
            CrossDataSetScatterPlot.this.LOG_BASE_DESCR = "log2";
            CrossDataSetScatterPlot.this.LN_OF_BASE = Math.log(CrossDataSetScatterPlot.this.LOG_BASE);
          } else if (ae.getSource() == log10_mi) {
            CrossDataSetScatterPlot.this.LOG_BASE = 10;
            CrossDataSetScatterPlot.this.LOG_BASE_DESCR = "log10";
            CrossDataSetScatterPlot.this.LN_OF_BASE = Math.log(CrossDataSetScatterPlot.this.LOG_BASE);
          } else if (ae.getSource() == loge_mi) {
            CrossDataSetScatterPlot.this.LOG_BASE = Math.E;
            CrossDataSetScatterPlot.this.LOG_BASE_DESCR = "ln";
            CrossDataSetScatterPlot.this.LN_OF_BASE = 1.0;
          }

          CrossDataSetScatterPlot.this.applyLogXCheck.setText(CrossDataSetScatterPlot.this.LOG_BASE_DESCR);
          CrossDataSetScatterPlot.this.applyLogYCheck.setText(CrossDataSetScatterPlot.this.LOG_BASE_DESCR);

          CrossDataSetScatterPlot.this.regeneratePlot();
        }
      };
      log2_mi.addActionListener(log_base_handler);
      log10_mi.addActionListener(log_base_handler);
      loge_mi.addActionListener(log_base_handler);

    JMenuItem save_img_mi = new JMenuItem("save as image");
      save_img_mi.setActionCommand(SAVE_IMAGE_CMD);
      save_img_mi.addActionListener(this);
    popup_menu.add(save_img_mi);

    return popup_menu;
  }// end createPopup

  /**
   * Validates the arguments, then passes twice over all spots from the highest index down: the
   * first pass counts spots per group to size the arrays, the second computes quant values and
   * fills them. A spot is flagged when either data set's flag is negative, and each of flagged and
   * unflagged splits by selection. Spots with an infinite or NaN value on either axis are dropped
   * in the second pass, so the mapping vectors are trimmed to the filled counts afterwards.
   */
  public void setData(ArrayData[] array_datas, boolean[] is_spot_excluded, boolean[] is_spot_selected) {
    {
      if ((array_datas == null)
          || (array_datas.length != 2))
        throw new IllegalArgumentException("Expected two array data objects in call to setData()");

      // Array types are compared by reference, so both data sets must share the very same
      // ArrayTypeData object.
      if (array_datas[0].arrayTypeData() != array_datas[1].arrayTypeData())
        throw new IllegalArgumentException("Data sets must have same array type in setData()");

      // accept array type data just locally if it passed all checks above
      arrayTypeData = array_datas[0].arrayTypeData();

      // Both arrays must match the first data set's spot count; null means none excluded or none
      // selected.
      if ((is_spot_excluded != null)
          && (is_spot_excluded.length != array_datas[0].numSpots()))
        throw new IllegalArgumentException("Array of spots to exclude does not match data set size");

      if ((is_spot_selected != null)
          && (is_spot_selected.length != array_datas[0].numSpots()))
        throw new IllegalArgumentException("Array of selected spots does not match data set size");

      xArrayData = array_datas[0];
      yArrayData = array_datas[1];
      // Refills the combos for the new pair before the quant types are used below; this can
      // replace a quant type the new data cannot supply.
      updateQuantTypePanels(xArrayData, yArrayData);
      isSpotExcluded = is_spot_excluded;
      isSpotSelected = is_spot_selected;

      // Gene library searches need gene ids of a known type; the spreadsheet needs at least one
      // database-loaded data set and spot ids.
      geneLibMenuItem.setEnabled(arrayTypeData.hasGeneIds() && (arrayTypeData.geneIdsType() != null));
      showDataMenuItem.setEnabled(
          (xArrayData.databaseDataSetId() != null || yArrayData.databaseDataSetId() != null)
          && arrayTypeData.hasSpotIds());

      // disable bg subtractions for data sets that lack backgrounds
      if (!xArrayData.hasBackground(1)) {
        this.subtractBackgroundsX = false;
        this.subtractBackgroundsXCheck.setSelected(false);
      }
      if (!yArrayData.hasBackground(1)) {
        this.subtractBackgroundsY = false;
        this.subtractBackgroundsYCheck.setSelected(false);
      }
      this.subtractBackgroundsXCheck.setEnabled(xArrayData.hasBackground(1));
      this.subtractBackgroundsYCheck.setEnabled(yArrayData.hasBackground(1));

        // count the spots falling into each of the four datasets
        int main_count = 0;
        int selected_count = 0;
        int flagged_count = 0;
        int flagged_selected_count = 0;
        // Counting pass; it counts non-excluded flagged spots even when flagged data are hidden,
        // but those counts are not used for arrays in that case.
        for (int src_ix = (arrayTypeData.numSpots() - 1); src_ix >= 0; src_ix--) {
          if ((isSpotExcluded != null)
              && isSpotExcluded[src_ix])
            continue; // bail
          boolean spot_is_flagged = ((xArrayData.flags(src_ix) < 0)
                                     || (yArrayData.flags(src_ix) < 0));
          boolean spot_is_selected = ((isSpotSelected != null)
                                      && isSpotSelected[src_ix]);
          if (!spot_is_flagged) {
            if (!spot_is_selected)
              main_count += 1;
            else
              selected_count += 1;
          } else {
            if (!spot_is_selected)
              flagged_count += 1;
            else
              flagged_selected_count += 1;
          }
        }
        double[] main_xy_data = new double[2 * main_count];
        Color[] main_xy_data_color = new Color[main_count];
        // Arrays for hidden groups stay null. They are never written, since the fill pass skips
        // flagged spots when showFlagged is off and marks no spot selected when isSpotSelected is
        // null.
        double[] selected_xy_data = (isSpotSelected == null) ? null : new double[2 * selected_count];
        double[] flagged_xy_data = (!this.showFlagged) ? null : new double[2 * flagged_count];
        Color[] flagged_xy_data_color = (!this.showFlagged) ? null: new Color[flagged_count];
        double[] flagged_selected_xy_data = (!this.showFlagged) ? null : new double[2 * flagged_selected_count];
        // Sized to the counts so set() can write by position; trimmed again once the fill is done.
        arrayDataIxForMainDataSetIx.setSize(main_count);
        arrayDataIxForSelectedDataSetIx.setSize(selected_count);
        arrayDataIxForFlaggedDataSetIx.setSize(this.showFlagged ? flagged_count : 0);
        arrayDataIxForFlaggedSelectedDataSetIx.setSize(this.showFlagged ? flagged_selected_count : 0);

        // no quant -> no point -> no data!
        int unloggable_data_count = 0;
        // next free position in each dataset
        int main_dataset_ix = 0;
        int selected_dataset_ix = 0;
        int flagged_dataset_ix = 0;
        int flagged_selected_dataset_ix = 0;

        // Fill pass in the same descending order, so points in each data set run from high to low
        // spot index.
        for (int src_ix = (arrayTypeData.numSpots() - 1); src_ix >= 0; src_ix--) {
          if ((isSpotExcluded != null) && isSpotExcluded[src_ix])
            continue; // bail

          boolean spot_is_flagged = ((xArrayData.flags(src_ix) < 0)
                                     || (yArrayData.flags(src_ix) < 0));
          boolean spot_is_selected = ((isSpotSelected != null)
                                      && isSpotSelected[src_ix]);

          if (spot_is_flagged
              && !this.showFlagged)
            continue; // bail

          // Values depend on quant type, background and log settings. Log of zero or a negative
          // value gives -Infinity or NaN and a zero denominator gives an infinite ratio; all such
          // spots are counted as unloggable and get no point.
          double x_val = quantValue(xArrayData, src_ix, xQuantType, this.subtractBackgroundsX, this.applyLogX);
          double y_val = quantValue(yArrayData, src_ix, yQuantType, this.subtractBackgroundsY, this.applyLogY);

          if (Double.isInfinite(x_val)
              || Double.isNaN(x_val)
              || Double.isInfinite(y_val)
              || Double.isNaN(y_val)) {
            unloggable_data_count += 1;
            continue;
          }

          if (!spot_is_flagged)
            if (!spot_is_selected) {
              main_xy_data[2 * main_dataset_ix] = x_val;
              main_xy_data[2 * main_dataset_ix + 1] = y_val;
              // An unflagged spot has both flags non-negative, so with grouping on it always maps
              // to ("P", "P"), index 3.
              if( this.showColoredFlaggedGroups) {
                  Color c = this.GetColorByFlag(src_ix, this.getArrayType());
                  main_xy_data_color[main_dataset_ix] = c;
              }
              arrayDataIxForMainDataSetIx.set(main_dataset_ix, src_ix);
              main_dataset_ix += 1;
            } else  {
              selected_xy_data[2 * selected_dataset_ix] = x_val;
              selected_xy_data[2 * selected_dataset_ix + 1] = y_val;
              arrayDataIxForSelectedDataSetIx.set(selected_dataset_ix, src_ix);
              selected_dataset_ix += 1;
            } else  {
              // A flagged spot has at least one negative flag, so grouping gives it index 0, 1 or
              // 2.
              if (!spot_is_selected) {
                flagged_xy_data[2 * flagged_dataset_ix] = x_val;
                flagged_xy_data[2 * flagged_dataset_ix + 1] = y_val;
                if (this.showColoredFlaggedGroups){
                  Color c = this.GetColorByFlag(src_ix, this.getArrayType());
                  flagged_xy_data_color[flagged_dataset_ix] = c;
                }

                arrayDataIxForFlaggedDataSetIx.set(flagged_dataset_ix, src_ix);
                flagged_dataset_ix += 1;
              } else  {
                flagged_selected_xy_data[2 * flagged_selected_dataset_ix] = x_val;
                flagged_selected_xy_data[2 * flagged_selected_dataset_ix + 1] = y_val;
                arrayDataIxForFlaggedSelectedDataSetIx.set(flagged_selected_dataset_ix, src_ix);
                flagged_selected_dataset_ix += 1;
              }
            }

        }// for src index
        // Trims each vector to its filled count; spots dropped as unloggable would otherwise leave
        // trailing zero entries that point at spot 0.
        arrayDataIxForMainDataSetIx.setSize(main_dataset_ix);
        arrayDataIxForSelectedDataSetIx.setSize(selected_dataset_ix);
        arrayDataIxForFlaggedDataSetIx.setSize(flagged_dataset_ix);
        arrayDataIxForFlaggedSelectedDataSetIx.setSize(flagged_selected_dataset_ix);

        // All old sets are detached and the fields cleared before rebuilding, so a group that is
        // now empty leaves no stale set for the lookup or the statistics to find.
        xyPlot.detachDataSets();
        xyPlot.detachAxes();
        flaggedSelectedDataSet = null;
        flaggedDataSet = null;
        selectedDataSet = null;
        mainDataSet = null;
        xAxis = xyPlot.createAxis(5);
        yAxis = xyPlot.createAxis(2);
        // Each non-empty group becomes a graph data set without connecting lines and is attached
        // to both axes.
        if (arrayDataIxForMainDataSetIx.size() > 0) {
          mainDataSet = xyPlot.loadDataSet(main_xy_data, arrayDataIxForMainDataSetIx.size());
          mainDataSet.linestyle = 0;
          mainDataSet.marker = this.unflaggedMarkerStyle;
          mainDataSet.markerscale = 1.0;
          mainDataSet.markercolor = this.markerColor;
          // Per-point colors come from the fill pass; a failure is reported in a dialog and the
          // rebuild carries on.
          if (this.showColoredFlaggedGroups) {//choose color for that dataset
          try {
              mainDataSet.setPointsColor((Color[]) main_xy_data_color, arrayDataIxForMainDataSetIx.size());
          } catch (Exception e) {
              JOptionPane.showMessageDialog(this, "Error drawing points with color\n" + e.getMessage(),
                      "Unexpected Error",
                      JOptionPane.ERROR_MESSAGE);
              e.printStackTrace();
          }
        }
          xAxis.attachDataSet(mainDataSet);
          yAxis.attachDataSet(mainDataSet);
        }
        if (arrayDataIxForFlaggedDataSetIx.size() > 0) {
          flaggedDataSet = xyPlot.loadDataSet(flagged_xy_data, arrayDataIxForFlaggedDataSetIx.size());
          flaggedDataSet.linestyle = 0;
          flaggedDataSet.marker = this.flaggedMarkerStyle;
          flaggedDataSet.markerscale = 1.0;
          flaggedDataSet.markercolor = this.flaggedMarkerColor;
           if(this.showColoredFlaggedGroups){
                try {
                    flaggedDataSet.setPointsColor((Color[]) flagged_xy_data_color, arrayDataIxForFlaggedDataSetIx.size());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error drawing points with color\n" + e.getMessage(),
                            "Unexpected Error",
                            JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
            }
          xAxis.attachDataSet(flaggedDataSet);
          yAxis.attachDataSet(flaggedDataSet);
        }
        if (arrayDataIxForSelectedDataSetIx.size() > 0) {
          selectedDataSet = xyPlot.loadDataSet(selected_xy_data, arrayDataIxForSelectedDataSetIx.size());
          selectedDataSet.linestyle = 0;
          selectedDataSet.marker = this.unflaggedMarkerStyle;
          selectedDataSet.markerscale = 1.0;
          selectedDataSet.markercolor = this.selectedMarkerColor;
          xAxis.attachDataSet(selectedDataSet);
          yAxis.attachDataSet(selectedDataSet);
        }
        if (arrayDataIxForFlaggedSelectedDataSetIx.size() > 0) {
          flaggedSelectedDataSet = xyPlot.loadDataSet(flagged_selected_xy_data, arrayDataIxForFlaggedSelectedDataSetIx.size());
          flaggedSelectedDataSet.linestyle = 0;
          flaggedSelectedDataSet.marker = this.flaggedMarkerStyle;
          flaggedSelectedDataSet.markerscale = 1.0;
          flaggedSelectedDataSet.markercolor = this.flaggedSelectedMarkerColor;
          xAxis.attachDataSet(flaggedSelectedDataSet);
          yAxis.attachDataSet(flaggedSelectedDataSet);
        }
        // Axis titles use the full description with labels, sample names and, when logged, the
        // base prefix.
        xAxis.setTitleText(quantTypeDescription(xQuantType, xArrayData, this.applyLogX, true, true));
        yAxis.setTitleText(quantTypeDescription(yQuantType, yArrayData, this.applyLogY, true, true));
        // Ranges are reset only after every set is attached. Statistics are refreshed only while
        // visible; setStatsVisible recomputes them when they are shown again.
        adjustAxesRanges();
        xyPlot.repaint();
        if (this.showStats)
          updateStats();
      }
  }// end setData

  /**
     Resets the axes ranges, then applies any user-chosen limits.
  */
  protected void adjustAxesRanges() {
    xAxis.resetRange();
    yAxis.resetRange();
    if (!Double.isNaN(this.xAxisMin))
      xAxis.minimum = this.xAxisMin;
    if (!Double.isNaN(this.xAxisMax))
      xAxis.maximum = this.xAxisMax;
    if (!Double.isNaN(this.yAxisMin))
      yAxis.minimum = this.yAxisMin;
    if (!Double.isNaN(this.yAxisMax))
      yAxis.maximum = this.yAxisMax;
    // Keeps each axis at a positive width: if a user enters a minimum of 5 and a maximum of 3, the
    // minimum becomes 3 - 1 = 2.
    if (xAxis.minimum >= xAxis.maximum)
      xAxis.minimum = xAxis.maximum - 1.;
    if (yAxis.minimum >= yAxis.maximum)
      yAxis.minimum = yAxis.maximum - 1.;
    xyPlot.repaint();
  }

  public int hilightSpotIds(Set spot_ids) {
    if (spot_ids == null)
      throw new IllegalArgumentException("spot_ids required");
    // Adds spots whose ids are in spot_ids to the current selection and returns how many were
    // newly selected; spots already selected are not counted. The set is probed with Long objects,
    // so it must hold Long ids. An empty set returns 0 without a rebuild, and the starting
    // selection comes from the plotted points, so selected spots without a point are dropped.
    int count = 0;
    if (spot_ids.size() > 0) {
      boolean[] spot_selected = getSpotSelectionArray();
      for (int ix = (spot_selected.length - 1); ix >= 0; ix--)
        if ((!spot_selected[ix])
            && spot_ids.contains(new Long(arrayTypeData.spotId(ix))))
        {
          spot_selected[ix] = true;
          count += 1;
        }
      setData((ArrayData[])new ArrayData[] {xArrayData, yArrayData},
              isSpotExcluded,
              spot_selected);
    }
    return count;
  }// end hilightSpotIds()

  /** Returns the spot ids of the selected spots, or <code>null</code> if
  * the array type has no spot ids; used to select the same spots in other
  * views (see ArrayTrackDesk.selectSpotsInArrayDataViewers()). */
  public Set<Long> getSelectedSpotIds() {
    ArrayTypeData arraytype_data = getArrayTypeData();
    if (!arraytype_data.hasSpotIds())
      return null;
    // Indices come from the plotted selected points, including flagged ones while they are shown;
    // duplicate ids collapse in the set.
    IntVector aixs = getSelectedArrayDataIndexes();
    Set<Long> spot_ids = new HashSet<Long>(aixs.size());
    for (int i = (aixs.size() - 1); i >= 0; i--)
      spot_ids.add(new Long(arraytype_data.spotId(aixs.get(i))));
    return spot_ids;
  }// end getSelectedSpotIds()

  protected void updateQuantTypePanels(ArrayData x_data, ArrayData y_data) {
    // Titles the panels with the data set names, refills both combos and re-derives the current
    // quant types from what the combos can select.
    xQuantPanel.setBorder(BorderFactory.createTitledBorder("X: " + x_data.dataSetName()));
    yQuantPanel.setBorder(BorderFactory.createTitledBorder("Y: " + y_data.dataSetName()));

    // Listeners are removed while models and selections change because JComboBox fires action
    // events on selection changes, which would call regeneratePlot and re-enter setData midway
    // through a rebuild.
    xQuantTypeCombo.removeActionListener(this);
    yQuantTypeCombo.removeActionListener(this);

    Object[] x_quant_type_items = quantTypeItemsForData(x_data).toArray();
    Object[] y_quant_type_items = quantTypeItemsForData(y_data).toArray();

    xQuantTypeCombo.setModel(new DefaultComboBoxModel(x_quant_type_items));
    yQuantTypeCombo.setModel(new DefaultComboBoxModel(y_quant_type_items));
    // Selection goes through QuantTypeItem.equals, which compares quant type strings by reference.
    // If the new data lacks the current type, the uneditable combo keeps its first entry, "<ch1>":
    // switching to single-channel data while "<ch1>/<ch2>" is chosen leaves "<ch1>" selected, and
    // the next lines adopt it.
    xQuantTypeCombo.setSelectedItem(new QuantTypeItem(xQuantType, x_data));
    yQuantTypeCombo.setSelectedItem(new QuantTypeItem(yQuantType, y_data));
    xQuantType = ((QuantTypeItem)xQuantTypeCombo.getSelectedItem()).getQuantType();
    yQuantType = ((QuantTypeItem)yQuantTypeCombo.getSelectedItem()).getQuantType();

    xQuantTypeCombo.addActionListener(this);
    yQuantTypeCombo.addActionListener(this);
    xQuantTypeCombo.revalidate();
    yQuantTypeCombo.revalidate();
  }// end updateQuantTypePanels()

  protected List<QuantTypeItem> quantTypeItemsForData(ArrayData adata) {
    // Channel 1 is always offered; background entries appear only where that channel has a
    // background, and the channel-2 types only for two-channel data. These literals must be the
    // same ones quantValue compares against.
    List<QuantTypeItem> qtypes = new ArrayList<QuantTypeItem>();
    qtypes.add(new QuantTypeItem("<ch1>", adata));
    if (adata.hasBackground(1))
      qtypes.add(new QuantTypeItem("<ch1> background", adata));
    if (adata.hasChannel(2)) {
      qtypes.add(new QuantTypeItem("<ch1>/<ch2>", adata));
      qtypes.add(new QuantTypeItem("<ch2>", adata));
      if (adata.hasBackground(2))
        qtypes.add(new QuantTypeItem("<ch2> background", adata));
      qtypes.add(new QuantTypeItem("<ch2>/<ch1>", adata));
      qtypes.add(new QuantTypeItem("sqrt(<ch1> * <ch2>)", adata));
    }
    return qtypes;
  }// end quantTypeItemsForData()

  /**
     Throws an error if quant_type is not recognized (new types have to be
     added thru code).
  */
  protected double quantValue(ArrayData adata,
                              int spot_ix,
                              String quant_type,
                              boolean sub_bg,
                              boolean apply_log) {
    double val = 0.;
    // Matching is by string identity against the literals used in quantTypeItemsForData and the
    // constructor, so an equal string built elsewhere ends in the exception. Example: ch1 1124 and
    // background 100 with subtraction and log2 on give 1024, then ln(1024)/ln(2) = 10.
    if (quant_type == "<ch1>")
      val = (sub_bg) ?
        adata.channel(1, spot_ix) - adata.background(1, spot_ix) :
        adata.channel(1, spot_ix);
    else if (quant_type == "<ch1> background")
      val = adata.background(1, spot_ix);
    else if (quant_type == "<ch1>/<ch2>")
      val = (sub_bg) ?
        (adata.channel(1, spot_ix) - adata.background(1, spot_ix))
        / (adata.channel(2, spot_ix) - adata.background(2, spot_ix)) :
        adata.channel(1, spot_ix) / adata.channel(2, spot_ix);
    else if (quant_type == "<ch2>")
      val = (sub_bg) ?
        adata.channel(2, spot_ix) - adata.background(2, spot_ix) :
        adata.channel(2, spot_ix);
    else if (quant_type == "<ch2> background")
      val = adata.background(2, spot_ix);
    else if (quant_type == "<ch2>/<ch1>")
      val = (sub_bg) ?
        (adata.channel(2, spot_ix) - adata.background(2, spot_ix))
        / (adata.channel(1, spot_ix) - adata.background(1, spot_ix)) :
        adata.channel(2, spot_ix) / adata.channel(1, spot_ix);
    else if (quant_type == "sqrt(<ch1> * <ch2>)")
      val = (sub_bg) ?
        Math.sqrt(adata.channel(1, spot_ix) - adata.background(1, spot_ix))
        * Math.sqrt(adata.channel(2, spot_ix) - adata.background(2, spot_ix))
        : Math.sqrt(adata.channel(1, spot_ix)) * Math.sqrt(adata.channel(2, spot_ix));
    else
      throw new IllegalArgumentException("Unrecognized quant type in scatter plot: " + quant_type);
    // Takes the logarithm last, so it applies to the finished ratio or product.
    if (apply_log)
      val = Math.log(val) / this.LN_OF_BASE;
    return val;
  }// end quantValue()

  String quantTypeDescription(String quant_type,
                              ArrayData array_data,
                              boolean log_applied,
                              boolean include_labels,
                              boolean include_samples) {
    // Builds a readable label by putting channel labels and, where they add something, bracketed
    // sample descriptions in place of the placeholders. A sample description is used only when it
    // differs from its label. Example: label1 "Cy5" with sample "liver" and label2 "Cy3" with
    // sample "Cy3" turn "<ch1>/<ch2>" into "log2 Cy5 [liver]/Cy3" when the log is applied.
    String label1 = array_data.labelName(1);
    String label2 = array_data.labelName(2);
    String maybe_sample1_descr = ((array_data.sampleDescr(1) != null)
                                  && ((label1 == null)
                                      || !array_data.sampleDescr(1).equals(label1))) ?
      (" [" + array_data.sampleDescr(1) + "]") : "";
    String maybe_sample2_descr = ((array_data.sampleDescr(2) != null)
                                  && ((label2 == null)
                                      || !array_data.sampleDescr(2).equals(label2))) ?
      (" [" + array_data.sampleDescr(2) + "]") : "";
    String ch1_descr = (((include_labels ? label1 : "")
                         + (include_samples ? maybe_sample1_descr : "")));
    String ch2_descr = (((include_labels ? label2 : "")
                        + (include_samples ? maybe_sample2_descr : "")));
    // A placeholder is left in place when its channel description is empty.
    String ret_str =
      ((ch1_descr.length() > 0) ? quant_type.replaceAll("<ch1>", ch1_descr) : quant_type);
    if (ch2_descr.length() > 0)
      ret_str = ret_str.replaceAll("<ch2>", ch2_descr);
    if (log_applied)
      ret_str = (this.LOG_BASE_DESCR + " " + ret_str);
    return ret_str;
  }// end quantTypeDescription()

  public void regeneratePlot() {
    // Rebuilds with the current pair, exclusion and selection; every view toggle ends here.
    setData((ArrayData[])new ArrayData[] {xArrayData, yArrayData},
            isSpotExcluded,
            isSpotSelected);
  }

  public void setStatsVisible(boolean show_stats) {
    this.showStats = show_stats;
    // The listener is detached around the programmatic update so syncing the checkbox is not
    // handled as a user toggle.
    showStatsCheck.removeActionListener(this);
      showStatsCheck.setSelected(this.showStats);
    showStatsCheck.addActionListener(this);
    if (this.showStats)
      updateStats();
    statsPanel.setVisible(this.showStats);
  }

  protected double[] meanXYQuants(boolean include_flagged) {
    // Averages the plotted coordinates, so values are already background-corrected and logged as
    // displayed, and dropped spots do not count. Selected sets are always included, flagged sets
    // only on request; with no points both results are 0/0, which is NaN.
    double[] p = new double[2];
    double sum_x = 0.;
    double sum_y = 0.;
    int num_points = 0;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged) {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets) {
      if (dset != null) {
        for (int ix = (dset.dataPoints() - 1); ix >= 0; ix--) {
          dset.getPoint(ix, p);
          sum_x += p[0];
          sum_y += p[1];
        }
        num_points += dset.dataPoints();
      }
    }
    return new double[] {sum_x / (double)num_points, sum_y / (double)num_points};
  }// end meanXYQuants()

  protected double[] stdDevXYQuants(double[] means, boolean include_flagged) {
    // Population standard deviation, dividing by N rather than N-1: x values 1 and 3 with mean 2
    // give sqrt((1 + 1) / 2) = 1.
    double[] p = new double[2];
    double ssqrs_x = 0.;
    double ssqrs_y = 0.;
    double num_points = 0.;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged) {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets) {
      if (dset != null) {
        for (int ix = (dset.dataPoints() - 1); ix >= 0; ix--) {
          dset.getPoint(ix, p);
          double dif_x = Math.abs(p[0] - means[0]);
          ssqrs_x += (dif_x * dif_x);
          double dif_y = Math.abs(p[1] - means[1]);
          ssqrs_y += (dif_y * dif_y);
        }
        num_points += dset.dataPoints();
      }
    }
    return new double[] {Math.sqrt(ssqrs_x / num_points), Math.sqrt(ssqrs_y / num_points)};
  }// end stdDevXYQuants()

  protected RCalc pearsonRForXYQuants(double[] means, double[] sdevs, boolean include_flagged) {
    // Computes r as the mean product of z-scores, built from the population standard deviations,
    // which keeps r within -1 to 1. Example: points (1,2) and (3,6) have means 2 and 4 and
    // deviations 1 and 2, z pairs (-1,-1) and (1,1), so r = (1 + 1) / 2 = 1. A zero deviation
    // makes the z-scores NaN or infinite.
    double[] p = new double[2];
    double sum_z_prod = 0.;
    long num_points = 0L;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged) {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets) {
      if (dset != null) {
        for (int ix = (dset.dataPoints() - 1); ix >= 0; ix--) {
          dset.getPoint(ix, p);
          double zx = (p[0] - means[0]) / sdevs[0];
          double zy = (p[1] - means[1]) / sdevs[1];
          sum_z_prod += (zx * zy);
        }
        num_points += dset.dataPoints();
      }
    }
    return new RCalc(sum_z_prod / num_points, num_points);
  }// end pearsonR()

  public void updateStats() {
    // The correlation includes flagged points exactly when they are shown, matching the plot.
    double[] means = meanXYQuants(this.showFlagged);
    double[] sdevs = stdDevXYQuants(means, this.showFlagged);
    RCalc r_calc = pearsonRForXYQuants(means, sdevs, this.showFlagged);

    NumberFormat nfmt = NumberFormat.getInstance();
    nfmt.setMaximumFractionDigits(3);
    double r = r_calc.getR();
    rStatsLabel.setText("r = " + nfmt.format(r_calc.getR()) + ",  r^2 = "
                        + nfmt.format(r * r) + " N=" + r_calc.getValidSpotCount());
    xStatsLabel.setText(Utils.getStatsHtml(xArrayData, isSpotExcluded, subtractBackgroundsX, !showFlagged));
    // With the same data set on both axes and the same background setting, the y summary would get
    // identical arguments to the x one, so it is hidden instead.
    if ((yArrayData == xArrayData)
        && (subtractBackgroundsY == subtractBackgroundsX)) {
      yStatsLabel.setText("");
      yStatsLabel.setVisible(false);
    } else {
      yStatsLabel.setText(Utils.getStatsHtml(yArrayData, isSpotExcluded, subtractBackgroundsY, !showFlagged));
      yStatsLabel.setVisible(true);
    }
    xStatsLabel.setBorder(BorderFactory.createTitledBorder("X: " + xArrayData.dataSetName()));
    yStatsLabel.setBorder(BorderFactory.createTitledBorder("Y: " + yArrayData.dataSetName()));
  }// end updateStats()

  /** Returns the current data: [0] is the x data and [1] the y data,
   *  corresponding to xArrayData and yArrayData respectively.
   */
  public final ArrayData[] getData() {
    // Returns a new array each call, so callers may reorder it freely.
    return new ArrayData[] {xArrayData, yArrayData};
  }// end getData()

  public ArrayTypeData getArrayTypeData() {
    return this.arrayTypeData;
  }// end getArrayTypeData()

  public String getArrayType() {
    return this.arrayTypeData.arrayTypeName();
  }// end getArrayType()

  public void setSelectedArrayDataIndexes(IntVector sel_ixs) {
    // Turns indices into per-spot flags and replaces the whole selection; each index must lie
    // within 0 to numSpots - 1 or the array write throws.
    boolean[] is_spot_selected = new boolean[arrayTypeData.numSpots()];
    for (int i = (sel_ixs.size() - 1); i >= 0; i--)
      is_spot_selected[sel_ixs.get(i)] = true;
    setSelectedArrayDataIndexes(is_spot_selected);
  }// end setSelectedArrayDataIndexes(IntVector sel_ixs)

  public void setSelectedArrayDataIndexes(boolean[] is_selected) {
    setData((ArrayData[])new ArrayData[] {xArrayData, yArrayData},
            isSpotExcluded,
            is_selected);
  }// end setSelectedArrayDataIndexes(boolean[] is_selected)

  public IntVector getSelectedArrayDataIndexes() {
    // Returns a clone so callers can change the result without corrupting the point-to-spot
    // mapping.
    IntVector selected_array_ixs = (IntVector)arrayDataIxForSelectedDataSetIx.clone();
    if (this.showFlagged)
      selected_array_ixs.addAll(arrayDataIxForFlaggedSelectedDataSetIx);
    return selected_array_ixs;
  }// end getSelectedArrayDataIndexes()

  public IntVector getSelectedUnflaggedArrayIndexes() {
    return (IntVector)arrayDataIxForSelectedDataSetIx.clone();
  }// end getSelectedUnflaggedArrayIndexes()

  public IntVector getSelectedFlaggedArrayIndexes() {
    return (IntVector)arrayDataIxForFlaggedSelectedDataSetIx.clone();
  }// end getSelectedFlaggedArrayIndexes()

  public boolean[] getSpotExclusionArray() {
    // Returns a copy, or null when nothing is excluded.
    return (isSpotExcluded != null)
      ? (boolean[])isSpotExcluded.clone() : null;
  }// end getSpotExclusionArray()

  public boolean[] getSpotSelectionArray() {
    // Built from the plotted selection rather than isSpotSelected, so only selected spots that
    // have a point are marked.
    return Utils.booleanArrayForSpotIndexes(getSelectedArrayDataIndexes(), getArrayTypeData().numSpots());
  }// end getSpotSelectionArray()

  protected IntVector arrayIndexLookupArrayForDataSet(DataSet dataset) {
    // Matches by identity against the four current sets; a set from an earlier build no longer
    // matches and throws.
    if (dataset == mainDataSet)
      return arrayDataIxForMainDataSetIx;
    else if (dataset == selectedDataSet)
      return arrayDataIxForSelectedDataSetIx;
    else if (dataset == flaggedDataSet)
      return arrayDataIxForFlaggedDataSetIx;
    else if (dataset == flaggedSelectedDataSet)
      return arrayDataIxForFlaggedSelectedDataSetIx;
    else
      throw new RuntimeException("Unexpected dataset in graph, "
                                 + "doesn't match any of the current member datasets");

  }// end arrayIndexLookupArrayForDataSet()

  public void setPopupMenu(JPopupMenu popup_menu) {
    this.popupMenu = popup_menu;
  }

  public JPopupMenu getPopupMenu() {
    return this.popupMenu;
  }

  protected void showPopupMenu(int x, int y) {
    // Coordinates are relative to the graph, as delivered by its mouse events.
    popupMenu.show(xyPlot, x, y);
  }

  public static Markers getMarkers(){
    // Loads on first use; a failed load leaves the field null, so the next call tries again.
    if(graphMarkers == null)
      graphMarkers = loadMarkers();
    return graphMarkers;
  }// end getMarkers()

  public void actionPerformed(ActionEvent ae) {
    // Dispatches on the identity of the command string; see the constant definitions.
    String cmd = ae.getActionCommand();

    if (cmd == TOGGLE_FLAGGED_DATA_CMD) {
      this.showFlagged = this.showFlaggedCheck.isSelected();
      regeneratePlot();
    } else if (cmd == TOGGLE_SUBTRACT_BACKGROUNDS_CMD) {
      // The x and y checkboxes share one command, so the event source decides which flag is
      // updated; the same holds for the log toggles and the quant type combos.
      if (ae.getSource() == this.subtractBackgroundsXCheck)
        this.subtractBackgroundsX = this.subtractBackgroundsXCheck.isSelected();
      else if (ae.getSource() == this.subtractBackgroundsYCheck)
        this.subtractBackgroundsY = this.subtractBackgroundsYCheck.isSelected();
      regeneratePlot();
    } else if (cmd == TOGGLE_APPLY_LOG_CMD) {
      if (ae.getSource() == this.applyLogXCheck)
        this.applyLogX = this.applyLogXCheck.isSelected();
      else if (ae.getSource() == this.applyLogYCheck)
        this.applyLogY = this.applyLogYCheck.isSelected();
      regeneratePlot();
    } else if (cmd == TOGGLE_STATS_CMD) {
      setStatsVisible(this.showStatsCheck.isSelected());
    } else if ((cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD)
               || (cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD)
               || (cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD)) {

      // Library searches turn the selected spots into gene ids; spots without a gene id are
      // skipped, and nothing is searched if none remain.
      IntVector selected_array_ixs = getSelectedArrayDataIndexes();
      if (selected_array_ixs.size() == 0) {
        complainNoSpotsSelected();
        return;
      }
      String libtablename;
      if (cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD)
        libtablename = LibraryTableAction.GENE_LIB;
      else if (cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD)
        libtablename = LibraryTableAction.PROTEIN_LIB;
      else if (cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD)
        libtablename = LibraryTableAction.PATHWAY_LIB;
      else
        throw new IllegalArgumentException("Unrecognized library type in ArrayDataScatterPlot");
      // setup actual call
      Set<String> gene_ids = new HashSet<String>(selected_array_ixs.size());
      for (int i = (selected_array_ixs.size() - 1); i >= 0; i--) {
        int spot_ix = selected_array_ixs.get(i);
        String gid = arrayTypeData.geneId(spot_ix);
        if (gid != null) {
          // An id written with surrounding quotes loses its first and last character, so "ABC1" in
          // quotes becomes ABC1.
          if (gid.startsWith("\""))
            gid = gid.substring(1, gid.length() - 1); // strip quotes
          gene_ids.add(gid);
        }
      }
      if (gene_ids.size() > 0) {
        // A missing gene id type or the type "Others" only produces a message; any other type is
        // upper-cased and handed to the library search with the id set.
        if ((arrayTypeData.geneIdsType() == null)
            || arrayTypeData.geneIdsType().equals("Others"))
          JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                        "The gene id type \""
                                        + arrayTypeData.geneIdsType()
                                        + "\" is not supported "
                                        + "for library searches from here currently.");
        else {
          LibraryTableAction ps
            = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), libtablename, false);
          ps.doSearch(arrayTypeData.geneIdsType().toUpperCase(), gene_ids);
        }
      }
    } else if (cmd == SHOW_DATA_FOR_SELECTED_SPOTS_CMD) {
      // Counts flagged-selected spots only while flagged data are shown, as the plot does.
      int num_selected = (this.showFlagged
                          ? (arrayDataIxForSelectedDataSetIx.size() + arrayDataIxForFlaggedSelectedDataSetIx.size())
                          : arrayDataIxForSelectedDataSetIx.size());
      if (num_selected == 0) {
        complainNoSpotsSelected();
        return;
      }
      List<DbDataSetId> dataset_ids = new ArrayList<DbDataSetId>();
      StringBuilder title_buf = new StringBuilder();
      if (xArrayData.databaseDataSetId() != null) {
        dataset_ids.add(xArrayData.databaseDataSetId());
        title_buf.append(xArrayData.dataSetName());
      }
      if (yArrayData.databaseDataSetId() != null) {
        dataset_ids.add(yArrayData.databaseDataSetId());
        if (title_buf.length() > 0) title_buf.append(" and ");
        title_buf.append(yArrayData.dataSetName());
      }
      if ((dataset_ids.size() > 0)
          && arrayTypeData.hasSpotIds()) {
        // Collects spot ids from the same two vectors getSelectedSpotIds reads; the set removes
        // duplicates.
        Set<Long> spot_ids = new HashSet<Long>(arrayDataIxForSelectedDataSetIx.size());
        for (int i = (arrayDataIxForSelectedDataSetIx.size() - 1); i >= 0; i--)
          spot_ids.add(arrayTypeData.spotId(arrayDataIxForSelectedDataSetIx.get(i)));
        if (this.showFlagged)
          for (int i  = (arrayDataIxForFlaggedSelectedDataSetIx.size() - 1); i >= 0; i--)
            spot_ids.add(arrayTypeData.spotId(arrayDataIxForFlaggedSelectedDataSetIx.get(i)));
        // A query error or mixed array types are reported in a dialog and end the action.
        try {
          ArrayTrackDesk.getSharedInstance().showSpotDataSpreadsheet(dataset_ids, spot_ids);
        } catch (SQLException se) {
          se.printStackTrace();
          JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                        "Error during query:\n" + se.getMessage(),
                                        "Unexpected Error",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        } catch (MixedArrayTypesException mate) {
          JOptionPane.showMessageDialog(this,
                                        "The datasets must have the same array type for this function.",
                                        "Mixed Array Types",
                                        JOptionPane.INFORMATION_MESSAGE);
          return;
        }
      } else {
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                      "This function is only supported for database-loaded data.");
      }
    } else if (cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD) {
      IntVector selected_array_ixs = getSelectedArrayDataIndexes();
      if (selected_array_ixs.size() == 0)
        complainNoSpotsSelected();
      else
        ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(getSelectedSpotIds(),
                                                                         getArrayType(),
                                                                         this);
    } else if (cmd == NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD) {
      IntVector selected_array_ixs = getSelectedArrayDataIndexes();
      if (selected_array_ixs.size() == 0)
        complainNoSpotsSelected();
      else {
        // With the same data set on both axes one viewer opens; otherwise two open, and both
        // receive the same spot selection array.
        if (xArrayData != yArrayData) {
          List va_imgs = ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(new ArrayData[] {xArrayData, yArrayData});
          boolean[] spot_sels = getSpotSelectionArray();
          ((VirtualArrayImage)va_imgs.get(0)).setSelectedArrayDataIndexes(spot_sels);
          ((VirtualArrayImage)va_imgs.get(1)).setSelectedArrayDataIndexes(spot_sels);
        } else {
          VirtualArrayImage va_img =
            (VirtualArrayImage)ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(new ArrayData[] {xArrayData}).get(0);
          va_img.setSelectedArrayDataIndexes(getSpotSelectionArray());
        }
      }
    } else if (cmd == PRINT_CMD) {
      // Prints the whole panel, toolbar and stats included, onto the page graphics; the graphics
      // are disposed and the job ended even if no page graphics came back.
      Toolkit tk = Toolkit.getDefaultToolkit();
      if (tk != null) {
        PrintJob pj = tk.getPrintJob(ArrayTrackDesk.getSharedInstance(), "Scatterplot", null);
        if (pj != null)  {
          Graphics pg = pj.getGraphics();
          if (pg != null) {
            printAll(pg);
            pg.dispose();
          }
          pj.end();
        }
      }
    } else if (cmd == SAVE_IMAGE_CMD) {
      Utils.saveComponentAsImage(this);
    } else if (cmd == SEARCH_FOR_GENES_CMD) {
      ArrayTrackDesk.getSharedInstance().doGeneSearchInArrayDataViewer(this);
    } else if (cmd == REVERSE_DATASETS_CMD) {
      // Swapping the pair keeps the exclusion and selection arrays valid because setData requires
      // both data sets to share an array type.
      setData(new ArrayData[] {yArrayData, xArrayData},
              isSpotExcluded,
              isSpotSelected);
    } else if (cmd == CHANGE_QUANT_TYPE_CMD) {
      if (ae.getSource() == xQuantTypeCombo)
        xQuantType = ((QuantTypeItem)xQuantTypeCombo.getSelectedItem()).getQuantType();
      else if (ae.getSource() == yQuantTypeCombo)
        yQuantType = ((QuantTypeItem)yQuantTypeCombo.getSelectedItem()).getQuantType();
      regeneratePlot();
    } else if (cmd == CHOOSE_AXES_RANGES_CMD) {
      // Shows a dialog with the current limits formatted to three decimals; empty fields stand for
      // automatic range ends.
      NumberFormat nfmt = NumberFormat.getInstance();
      nfmt.setMaximumFractionDigits(3);
      final JTextField x_min_text = new JTextField(6);
        x_min_text.setText(!Double.isNaN(xAxisMin) ? nfmt.format(xAxisMin) : "");
      final JTextField x_max_text = new JTextField(6);
        x_max_text.setText(!Double.isNaN(xAxisMax) ? nfmt.format(xAxisMax) : "");
      final JTextField y_min_text = new JTextField(6);
        y_min_text.setText(!Double.isNaN(yAxisMin) ? nfmt.format(yAxisMin) : "");
      final JTextField y_max_text = new JTextField(6);
        y_max_text.setText(!Double.isNaN(yAxisMax) ? nfmt.format(yAxisMax) : "");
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
      // Re-shows the same panel until the input parses or the user cancels; any answer other than
      // OK (0) leaves the limits unchanged. A comma is read as a decimal point, so "2,5" becomes
      // 2.5, and an empty field becomes NaN, meaning automatic.
      while (true) {
        int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), pnl, "Set Ranges",
                                                   JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
        if (choice != 0) // user bailed
          return;
        try {
          this.xAxisMin = ((x_min_text.getText().trim().length() > 0)
                           ? Double.parseDouble(x_min_text.getText().trim().replace(',', '.')) : Double.NaN);
          this.xAxisMax = ((x_max_text.getText().trim().length() > 0)
                           ? Double.parseDouble(x_max_text.getText().trim().replace(',', '.')) : Double.NaN);
          this.yAxisMin = ((y_min_text.getText().trim().length() > 0)
                           ? Double.parseDouble(y_min_text.getText().trim().replace(',', '.')) : Double.NaN);
          this.yAxisMax = ((y_max_text.getText().trim().length() > 0)
                           ? Double.parseDouble(y_max_text.getText().trim().replace(',', '.')) : Double.NaN);
          adjustAxesRanges();
          break; // dialog closes
        } catch (NumberFormatException nfe) {
          Toolkit.getDefaultToolkit().beep(); // invalid number, ask again
        }
      }
    } else if (cmd == SHOW_COLORED_FLAGGED_GROUPS_CMD) {
        System.out.println("array type name:"
                +this.getArrayType() );
          // Switching colored groups on or off also enables or disables the color button, then
          // rebuilds so the points pick up or drop group colors.
          if(this.showColoredFlaggedGroupsCheck.isSelected()){
              this.showColoredFlaggedGroups=true;
              this.chooseGroupsColorBtn.setEnabled(true);
            }
          else{
              this.showColoredFlaggedGroups=false;
              this.chooseGroupsColorBtn.setEnabled(false);
            }
            regeneratePlot();
    }
    else if(cmd == CHOOSE_GROUPS_COLOR_CMD){
        // Opens the modal palette as a 2 by 2 grid in AFFY_FLAG_PAIRS order, with the four set
        // colors reserved so groups stay distinct from them. The constructor returns only after
        // the dialog closes.
        String[] titles=new String[]{"Select colors for group: click squares to change its color.",
        "X = "+xArrayData.dataSetName(),
        "Y = "+yArrayData.dataSetName()
        };
        String[] rowsTitles= new String[]{"A/M",//Absent/Marginal flag
                                           "  P" //Present flag
                                          };
        String[] colsTitles= new String[]{"A/M",//Absent/Marginal flag
                                           "  P" //Present flag
                                          };
        ArrayList<Color> reserved_colors=new ArrayList<Color>();
        reserved_colors.add(this.selectedMarkerColor);
        reserved_colors.add(this.flaggedSelectedMarkerColor);
        reserved_colors.add(this.markerColor);
        reserved_colors.add(this.flaggedMarkerColor);
        GroupColorsPalette gcp=new GroupColorsPalette(ArrayTrackDesk.getSharedInstance(),
                                                      titles,
                                                      rowsTitles,
                                                      colsTitles,
                                                      reserved_colors,
                                                      this.groupsMarkerColor.GetColors()
                                                      );
        // Apply yields four colors in pair order; Cancel yields null, which SetColors ignores, so
        // the old colors stay.
        this.groupsMarkerColor.SetColors(gcp.GetColors());
        gcp.dispose();
        regeneratePlot();
    }
  } //end actionPerformed(ActionEvent ae)

 /***********************************************************
  * implements MouseListener interfaces,
  * to do hit test on the point when mouse_down
  **********************************************************/
 public void mousePressed(MouseEvent me) {
     try{
         // A popup trigger or right button opens the menu; any other button starts a new loop in
         // both coordinate systems. Exceptions are swallowed, so a failed conversion simply starts
         // no loop.
         if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
            if (popupMenu != null)
                showPopupMenu(me.getX(), me.getY());
        } else  {
            mouseDragPath.reset();
            dataDragPath.reset();
            Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());
            mouseDragPath.moveTo(me.getX(), me.getY());
            // the data path is kept in data coordinates
            dataDragPath.moveTo((float)p.x, (float)p.y);
        }
     }catch(Exception e){
     }
 }
 public void mouseReleased(MouseEvent me) {
     if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
       // bail; mousePressed() took care of popup menu display
     } else {
         try{
              Rectangle path_bounds = mouseDragPath.getBounds();
              // Zero-width or zero-height bounds, such as a plain click or a perfectly horizontal
              // drag, select nothing and keep the current selection.
              if((path_bounds.width == 0) || (path_bounds.height == 0) ) {
                  //do nothing
              } else {
                  // Closes both loops and draws the final outline in normal paint mode; it is
                  // drawn straight on the graph's graphics, so the next repaint clears it.
                  mouseDragPath.closePath();
                  dataDragPath.closePath();
                  Graphics2D g = (Graphics2D)xyPlot.getGraphics();
                  g.setPaintMode();
                  g.setColor(new Color(160, 0, 0));
                  g.setStroke(new BasicStroke((float)2.0));
                  g.draw(mouseDragPath);

                  // The new selection replaces the old one: only points inside the data-coordinate
                  // loop are selected, and previously selected points outside it are deselected.
                  // Every set in the graph is scanned and its points mapped back to spot indices.
                  boolean[] is_spot_selected = new boolean[arrayTypeData.numSpots()];
                  Vector datasets = xyPlot.getDataSetVec();
                  for (Iterator datasets_it = datasets.iterator(); datasets_it.hasNext();) {
                    DataSet dataset = (DataSet)datasets_it.next();
                    IntVector array_ix_for_dataset_ix = arrayIndexLookupArrayForDataSet(dataset);
                    double[] point = new double[2];  // reused
                    for (int ix = (dataset.dataPoints() - 1); ix >= 0; ix--) {
                      dataset.getPoint(ix, point);
                      if (dataDragPath.contains(point[0], point[1]))
                        is_spot_selected[array_ix_for_dataset_ix.get(ix)] = true;
                    }
                  }
                  // this will regenerate plot
                  setData((ArrayData[])new ArrayData[] {xArrayData, yArrayData},
                          isSpotExcluded,
                          is_spot_selected);
              }
              // Both paths are cleared for the next drag.
              mouseDragPath.reset();
              dataDragPath.reset();
          }catch(Exception e){

          }
     }
 }
 public void mouseDragged(java.awt.event.MouseEvent me) {
     if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
       // bail; mousePressed() took care of popup menu display
     } else {
         try{
              // Extends both loops and redraws the pixel outline in XOR mode against gray.
              Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());
              mouseDragPath.lineTo(me.getX(), me.getY());
              // the data path is kept in data coordinates
              dataDragPath.lineTo((float)p.x, (float)p.y);
              Graphics2D g = (Graphics2D)xyPlot.getGraphics();
              g.setXORMode(Color.gray);
              g.draw(mouseDragPath);
         }catch(Exception e){

         }
     }
 }// end mouseDragged
 public void mouseClicked(java.awt.event.MouseEvent me) {//no action
 }
 public void mouseMoved (java.awt.event.MouseEvent me) {
     try{
         Point2D.Double mp = dataPointFromMouseCoords(me.getX(), me.getY());
         // Hit tolerance is 2.5% of the x data span plus 2.5% of the y data span: spans of 10 and
         // 6 give 0.25 + 0.15 = 0.4.
         double tol = 0.025 * (xAxis.getDataMax() - xAxis.getDataMin())
               + 0.025 * (yAxis.getDataMax() - yAxis.getDataMin());
         double[] p = new double[2];
         DataSet closest_dataset = null;
         int closest_ix = -1;
         // Starting at tol squared means a point must fall inside the tolerance box and within the
         // tolerance radius; the nearest such point across all four sets wins.
         double closest_sq_dist = tol * tol;
         List datasets = Arrays.asList(new DataSet[] {mainDataSet, selectedDataSet, flaggedDataSet, flaggedSelectedDataSet});
         for (Iterator datasets_it = datasets.iterator(); datasets_it.hasNext();) {
            DataSet dataset = (DataSet)datasets_it.next();
            if (dataset == null) continue;
            for (int ix = (dataset.dataPoints() - 1); ix >= 0; ix--) {
                dataset.getPoint(ix, p);
                double dif_x = Math.abs(p[0] - mp.x);
                double dif_y = Math.abs(p[1] - mp.y);
                if ((dif_x < tol)
                  && (dif_y < tol)) {
                  double dsq = dif_x * dif_x + dif_y * dif_y;
                  if (dsq < closest_sq_dist) {
                    closest_sq_dist = dsq;
                    closest_dataset = dataset;
                    closest_ix = ix;
                  }
                }
            }// all data set points
         }// end interate datasets
         if (closest_dataset != null) {
          // On panels narrower than 400 pixels the info label switches to a 9-point font.
          if (!setSpotInfoFontSizeAlready) {
            if (getSize().width < 400)
              spotInfoLabel.setFont(new Font(null, Font.PLAIN, 9));
          }
          int array_ix = arrayIndexLookupArrayForDataSet(closest_dataset).get(closest_ix);
          // Values are recomputed from the data with the current settings rather than read from
          // the point.
          double x_val = quantValue(xArrayData, array_ix, xQuantType, this.subtractBackgroundsX, this.applyLogX);
          double y_val = quantValue(yArrayData, array_ix, yQuantType, this.subtractBackgroundsY, this.applyLogY);
          // Flags are shown only when either is non-zero, for example " flags=-50,0 ".
          String flags = (xArrayData.flags(array_ix) == 0) && (yArrayData.flags(array_ix) == 0) ? " " :
                                                                                                ((" flags=" + xArrayData.flags(array_ix) + "," + yArrayData.flags(array_ix)) + " ");
          spotInfoLabel.setText(
              arrayTypeData.spotMfrCoords(array_ix) + " : "
              + x_val + "x/" + y_val + "y "
              + flags
              + ((arrayTypeData.geneId(array_ix) != null) ?  arrayTypeData.geneId(array_ix) : ""));
         } else {
          spotInfoLabel.setText("<no spot>");
         }
         spotInfoLabel.repaint();
     }catch (Throwable t) {
       spotInfoLabel.setText("<no spot>");
     }
 }
 public void mouseEntered(MouseEvent me) {
 }
 public void mouseExited(MouseEvent me) {
  }
 //=========
 protected Point2D.Double dataPointFromMouseCoords(int mouse_x, int mouse_y) {
    // Converts graph pixel coordinates to data coordinates through the two axes; used by both the
    // drag loop and hover.
    double x = xAxis.getDouble(mouse_x);
    double y = yAxis.getDouble(mouse_y);
    return new Point2D.Double(x, y);
 }

 protected void complainNoSpotsSelected() {
    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                  "For this function you must first select some spots, by dragging a path around them.");
  }// end complainNoSpotsSelected()

  protected static Markers loadMarkers() {
    try {
      // Loads the marker file from the classpath; on an IOException the error is printed and null
      // is returned.
      URL markerURL = VolcanoPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
      return new Markers(markerURL);
    } catch (IOException ioe) {
      System.err.println("Couldn't load markers: ");
      ioe.printStackTrace();
      return null;
    }
  }

  /**
    * Returns the group color for the spot's x/y flag combination, or
    * <code>null</code> if no group matches.
    */
  protected Color GetColorByFlag(int point_ix, String arrType) {
      Color c=null;
      // Negative flags tag a spot "A/M", others "P", for x and y separately; the matching pair's
      // index picks the color. At most one pair can match, and null comes back if none does.
      int tagi_x=this.xArrayData.flags(point_ix);
      String tag_x;
      if(tagi_x<0)
          tag_x="A/M";
      else
          tag_x="P";
      int tagi_y=this.yArrayData.flags(point_ix);
      String tag_y;
      if(tagi_y<0)
          tag_y="A/M";
      else
          tag_y="P";

      for(int i=0;i<AFFY_FLAG_PAIRS.length;i++){
          if(AFFY_FLAG_PAIRS[i].equals(Pair.make(tag_x, tag_y))){
                c=this.groupsMarkerColor.GetColor(i);
            }
        }
      return c;
 }// end GetColorByFlag()

/**
 * Holds a copy of the group colors passed in; GetColors hands out the internal array itself, so
 * changes to it show up here directly.
 */
private class GroupsMarkerColor{
     private Color[] colorMarkers=null;
     public GroupsMarkerColor(Color[] colors){
         if(colors!=null){
             colorMarkers=new Color[ colors.length];
             for(int i=0;i<colorMarkers.length;i++)
                colorMarkers[i]=colors[i];
         }

     }
     public Color GetColor(int ix){
         return colorMarkers[ix];
     }
     public Color[] GetColors(){
         return colorMarkers;//it's reference!!
     }
     public void SetColor(int ix, Color c){
         // Negative indices and null colors are ignored; an index past the end still throws.
         if(ix<0) return;
         if(c==null) return;

         colorMarkers[ix]=c;
     }
     public void SetColors(Color[] c){
         // Only a whole set with exactly the current length is accepted, applied color by color.
         if(c==null) return;
         if(c.length!=GetColorSetSize()) return;

         for(int i=0;i<this.GetColorSetSize();i++)
             SetColor(i,c[i]);
     }
     public int GetColorSetSize(){
         // Returns -1 when no colors were given.
         if(colorMarkers==null) return -1;
         return colorMarkers.length;
     }
 }//end class

 /**
  * Result of pearsonRForXYQuants: r and the number of points used.
  */
 static class RCalc {
    private double rVal;
    private long validSpotCount;

    public RCalc(double r_val, long valid_spots) {
      rVal = r_val;
      validSpotCount = valid_spots;
    }

    public double getR() { return rVal; }
    public long getValidSpotCount() { return validSpotCount; }
  }// end class RCalc{}

  /**
   * Combo entry pairing a quant type with its data set; toString shows the description with labels
   * but without log prefix or sample names, and equals compares only the quant type strings, by
   * reference.
   */
  class QuantTypeItem {
    String quantType;
    ArrayData arrayData;

    public QuantTypeItem(String quant_type, ArrayData array_data) {
      quantType = quant_type;
      arrayData = array_data;
      // The fields are set before the null check, but the constructor throws, so no item with a
      // null part ever escapes.
      if ((array_data == null)
          || (quant_type == null))
        throw new IllegalArgumentException("Null passed into QuantTypeItem constructor");
    }

    public String getQuantType() { return quantType; }

    public String toString() {
      return quantTypeDescription(quantType, arrayData, false, true, false);
    }

    public boolean equals(Object o) {
      QuantTypeItem other = (QuantTypeItem)o;
      if (quantType == other.quantType)
        return true;
      else
        return false;
    }
  }// end QuantTypeItem{}

  /**
    Modal dialog showing a grid of color buttons, one per row/column group,
    so the user can pick a color for each group.
  */
public class  GroupColorsPalette extends JDialog{
   /**
    * Four spaces give each button a visible face whose background shows its color.
    */
   private final String buttonStr="    ";
   /**
    * Upper limit on grid cells; rows times columns above 16 is refused.
    */
   public int MaxSize=16;
   private final ArrayList<ButtonPalette>  btnPalettes =new ArrayList<ButtonPalette>();
   private String[] rowsName;
   private String[] colsName;
   private final ArrayList<Color> colors=new ArrayList<Color>();
   private String[] titles;

   public GroupColorsPalette(Frame parent,//owner
                             String[] title,//same as data title
                             String[] rows,//y group same as y
                             String[] cols,//x group same as x
                             ArrayList<Color> reserved_colors,
                             Color[] init_colors//set by default
                             ){
        super(parent);
        // On invalid input a message is shown and the constructor returns before the dialog is
        // made modal or visible, leaving no colors, so GetColors returns null.
        if(rows==null || rows.length<1
           || cols==null || cols.length<1
           || cols.length*rows.length>this.MaxSize || title==null){
            JOptionPane.showMessageDialog(this,
                                          "Sorry, invalid titles or exceed max size allowed."+
                    "\n row="+rows+", col="+cols +", title="+title,
                    "Too many Groups",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        this.titles=title;
        this.rowsName=rows;
        this.colsName=cols;
        // Being modal, the setVisible(true) call at the end of the constructor blocks until the
        // dialog is hidden or disposed, which is why the caller can read GetColors right after
        // construction.
        this.setModal(true);
        if(parent!=null){
            // Puts the dialog's top-left corner at the parent's center.
            int x= parent.getX()+parent.getWidth()/2;
            int y=parent.getY()+parent.getHeight()/2;
            this.setLocation(x,y);
        }

        JPanel panel=new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        JLabel lab_title=new JLabel(titles[0]);
        JLabel lab_axisTitle=new JLabel("( "+titles[1]+", "+titles[2]+" )");
        panel.add(lab_title);
        panel.add(lab_axisTitle);
        //---
        JPanel panel_line1=new JPanel();
        panel_line1.add(Box.createHorizontalGlue());

        for(String s:this.colsName)
            panel_line1.add(new JLabel(trimStr(s,4)));

        panel.add(panel_line1);
        JPanel[] panel_lines=new JPanel[rowsName.length];
        for(int i=0;i<rowsName.length;i++){
            panel_lines[i]=new JPanel();
            panel_lines[i].add(new JLabel(trimStr(rowsName[i],4)));
            for(int j=0;j<this.colsName.length;j++){
                // Buttons are numbered row by row: with 2 columns, row 1 column 0 is index 2.
                // Missing initial colors default to black.
                int idx=i*colsName.length+j;
                Color initColor=Color.BLACK;
                if(init_colors!=null
                   && init_colors[idx]!=null){
                    initColor=init_colors[idx];
                }
                ButtonPalette bp=new ButtonPalette(initColor,this.buttonStr,reserved_colors);
                this.btnPalettes.add(bp);
                panel_lines[i].add(bp);
            }
            panel.add(panel_lines[i]);
        }
        //---
        JPanel panel_btn=new JPanel();
        JButton btn_apply=new JButton("Apply");
        panel_btn.add(btn_apply);
        JButton btn_cancel=new JButton("Cancel");
        panel_btn.add(btn_cancel);
        panel.add(panel_btn);
        btn_cancel.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent arg0) {
                        GroupColorsPalette.this.dispose();
                    }
                });
        btn_apply.addActionListener(
                new ActionListener(){
                    // Apply collects button backgrounds in creation order, which is the row-major
                    // index order, then hides the dialog to release the modal wait; Cancel
                    // disposes it with no colors collected.
                    public void actionPerformed(ActionEvent e) {
                        if(btnPalettes!=null){
                                for(int i=0;i<btnPalettes.size();i++){
                                    colors.add(btnPalettes.get(i).getBackground());
                                }
                                GroupColorsPalette.this.setVisible(false);
                        }else{
                            return;
                        }
                    }
                }
        );

        this.add(panel);
        this.validate();
        this.pack();
        this.setVisible(true);
    }

    /**
     * After Apply on the 2 by 2 grid this returns the four chosen colors; after Cancel the list is
     * empty and null is returned.
     */
    public Color[] GetColors(){
        Object[] o=this.colors.toArray();
        Color[] c=null;
        if(o!=null && o.length>1){
            c=new Color[o.length];
            for(int i=0;i<o.length;i++)
                c[i]=(Color)o[i];

            return c;
        }
        return c;
    }

    /**
     * Pads shorter strings with spaces to len and cuts longer ones to len - 1 characters: "A/M"
     * becomes "A/M " and "Present" becomes "Pre".
     */
    private String trimStr(String str, int len){
            if(str!=null){
                if(str.length()<=len){
                    for(int i=0;i<len-str.length();i++)
                        str+=" ";
                }
                else{
                    str=str.substring(0, len-1);
                }
            }
            return str;
        }

  }//dialog

  /**
   * Color swatch button that keeps its own copy of the reserved colors and opens a color chooser
   * when pressed.
   */
  public class ButtonPalette extends JButton{
      private final ArrayList<Color> reserved_Colors=new ArrayList<Color>();

      public ButtonPalette(Color c,String text, ArrayList<Color> reservedColors){
          super(text);
          this.setBackground(c);
          if(reservedColors!=null)
            reserved_Colors.addAll(reservedColors);

          this.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Component com=(Component)e.getSource();
                // The chooser starts at the current color and returns null on cancel. Reserved
                // colors are matched with Color.equals, which compares exact color values, so
                // reserved red (255,0,0) is refused while (254,0,0) is accepted.
                Color color=JColorChooser.showDialog((Component)e.getSource(),"Choose a color",com.getBackground());
                if(color!=null){//if cancel return null
                        if(reserved_Colors.contains(color)){
                            JOptionPane.showMessageDialog(com,"Note: the color you pick "+color.toString()+"\n has been reserved for other use,\n please select another one.",
                                                          "Color is reserved",
                                                          JOptionPane.INFORMATION_MESSAGE);
                        }
                        else{
                        com.setBackground(color);
                        com.repaint();
                        }
                }
            }
        }
      );
    }
}

}// end class CrossDataSetScatterPlot
