/*
 * Shows two array spot datasets against each other as a Swing scatter plot, with one point per
 * matched gene id and each axis value computed from that gene's spots in one dataset. setData is
 * the single path that turns the parallel gene-id and spot lists into up to four Graph2D datasets
 * (plain, selected, flagged, flagged-and-selected), plus lookups from dataset slots back to point
 * indexes. Most toolbar toggles, popup commands, axis swaps and lasso selections end by calling it
 * again with changed settings. Mouse handlers draw a lasso in pixel and data coordinates at once
 * and turn its contents into a new selection, while hovering reports the nearest plotted point.
 * Static helpers ask the user for matching options, load matched data on a background thread and
 * open the plot on the event thread.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneMatchedData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotData;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.util.IntVector;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
 * The panel listens for the graph's mouse events and for the toolbar and menu commands, so user
 * input goes to actionPerformed or the mouse methods, and these mostly finish by rebuilding the
 * plot through setData.
 */
public class GeneMatchedScatterPlot extends JPanel implements MouseListener, MouseMotionListener, ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
   * Subparts of the graph are tracked with the following variable names:
   * "main_" = unflagged spots that are not in selection
   * "flagged_" = flagged spots that are not in selection
   * "selected_" = unflagged and selected spots
   * "flaggedselected_" = flagged and selected spots
   */
  Graph2D xyPlot;
  
  /* -- variables for saving array data -- */
  
  String geneIdsType;
  /**
   * Parallel lists indexed by point index: entry i of each holds the gene id and the x- and
   * y-dataset spots matched to it. An entry may hold several spots, which quantValue merges into
   * one value using aggrMethod.
   */
  List<Object> geneIdsByPointIx;
  List<List<SpotData>> xSpotDatasByPointIx;
  List<List<SpotData>> ySpotDatasByPointIx;
  /**
   * Current quant types, each one of the template strings built in quantTypeItemsForDataSet;
   * quantValue matches them by identity, so they must come from those literals or from the combo
   * items.
   */
  String xQuantType;
  String yQuantType;
  /**
   * Dataset descriptors drive the combo choices, the axis titles, the stats borders and whether
   * the background checkboxes are shown.
   */
  DbDataSetDescr xDataSetDescr;
  DbDataSetDescr yDataSetDescr;
  
  /**
   * How multiple spots are merged into a single quant value
   */
  static enum DuplicatesAggregationMethod { MEAN, MEDIAN };
  /**
   * Read by setData and mouseMoved when a point has more than one spot; nothing in this class
   * assigns another value.
   */
  DuplicatesAggregationMethod aggrMethod = DuplicatesAggregationMethod.MEAN;
  
  /**
   * Array of boolean values corresponding to all the points.
   * If an element in this array is true then it is excluded from the
   * graph from the very beginning. This can be useful for excluding
   * NaN values.
   */
  boolean[] isPointExcluded;
  
  /**
   * Array of boolean values corresponding to all the points.
   * If an element in this array is true then it is initially
   * rendered as a selected point in the graph.
   */
  boolean[] isPointSelected;
  
  /**
   * Points that are neither selected nor flagged
   */
  DataSet mainDataSet;
  
  /**
   * points that are not flagged but have been selected
   */
  DataSet selectedDataSet; 
  
  /**
   * points that are flagged but not selected
   */
  DataSet flaggedDataSet;
  
  /**
   * points that are both flagged and selected
   */
  DataSet flaggedSelectedDataSet;
  
  /**
   * Array pointer lookup for mainDataSet
   * Converts index in dataset to index in the lists passed in setData() 
   */
  IntVector pointIxForMainDataSetIx;
  
  /**
   * Array pointer lookup for selectedDataset
   */
  IntVector pointIxForSelectedDataSetIx;
  
  /**
   * Array pointer lookup for flaggedDataset
   */
  IntVector pointIxForFlaggedDataSetIx;
  
  /**
   * Array pointer lookup for flaggedSelectedDataset
   */
  IntVector pointIxForFlaggedSelectedDataSetIx;
  
  /**
   * if true, then flagged data points will be shown
   */
  boolean showFlagged;
  
  /**
   * subtract background from x-axis channel values
   */
  boolean subBgX;
  
  /**
   * subtract background from y-axis channel values
   */
  boolean subBgY;
  
  /**
   * if true then take log of the x-quant values
   */
  boolean applyLogX;
  
  /**
   * if true then take log of the y-quant values
   */
  boolean applyLogY;
  
  /**
   * base of logarithm
   */
  double LOG_BASE = 2;
  
  /**
   * name of the log base to display
   */
  String LOG_BASE_DESCR = "log2";
  
  /**
   * ln of the log base
   */
  double LN_OF_BASE = Math.log(LOG_BASE);
  
  /**
   * Items are QuantTypeItem objects, rebuilt by updateQuantTypePanels on every setData.
   */
  JComboBox xQuantTypeCombo;
  JComboBox yQuantTypeCombo;
  
  /**
   * Holders for the per-axis controls; their titled border is reset from the dataset descriptors
   * on each setData.
   */
  JPanel xQuantPanel;
  JPanel yQuantPanel;
  
  /**
   * Shows values, flags and gene id of the point under the mouse, updated by mouseMoved.
   */
  JLabel pointInfoLabel;
  
  /**
   * statisticis about the dataset, such as number of spots, average
   * corr coeff, etc.
   */
  boolean showStats;
  /**
   * The stats labels are stacked vertically below the plot: correlation first, then y, then x.
   */
  JPanel statsPanel;
  JLabel xStatsLabel;
  JLabel yStatsLabel;
  JLabel rStatsLabel;
  
  /**
   * setData hides these when the matching dataset has no background values.
   */
  JCheckBox subtractBackgroundsXCheck;
  JCheckBox subtractBackgroundsYCheck;
  
  /**
   * turns on/off logarithm of channel values for x-axis quants
   */
  JCheckBox applyLogXCheck;
  
  /**
   * turns on/off logarithm of channel values for y-axis quants
   */
  JCheckBox applyLogYCheck;
  
  /**
   * Toggle to show/hide flagged spots
   */
  JCheckBox showFlaggedCheck;
  
  /**
   * Toggle to show/hide stats panel
   */
  JCheckBox showStatsCheck;
  
  /**
   * Created by createDefaultPopupMenu; setData enables the gene library item only when a gene id
   * type is known.
   */
  JMenuItem reverseDataSetsMenuItem;
  JMenuItem geneLibMenuItem;
  JMenuItem pathwayLibMenuItem;
  JMenuItem proteinLibMenuItem;
  JPopupMenu popupMenu;
  
  /**
   * A gernal path that follows the user's mouse when dragging
   * along the graph.
   */
  GeneralPath mouseDragPath;
  
  /**
   * This is parallel to mouseDragPath but in data coords (instead of pixels)
   */
  GeneralPath dataDragPath;
  
  /**
   * Indexes into the shared Markers set. Selection changes only the color, so a selected point
   * keeps the style of its flagged state.
   */
  int unflaggedMarkerStyle;
  int flaggedMarkerStyle;
  
  /**
   * Colors for plain, selected, flagged and flagged-selected points, in that order; setData gives
   * them to the four datasets.
   */
  Color markerColor = Color.BLACK;
  Color selectedMarkerColor = Color.RED;
  Color flaggedMarkerColor = Color.LIGHT_GRAY;
  Color flaggedSelectedMarkerColor = Color.PINK;
  
  /**
   * tracks whether user has changed pointInfoLabel font size from
   * the default setting. If so we don't try to override text size. 
   */
  boolean setPointInfoFontSizeAlready;
  
  /**
   * These action commands are fields are used when handling action events
   * for menu items
   */
  public static final String PRINT_CMD = "print";
  /**
   * actionPerformed compares commands with ==, which matches because each component's command is
   * set from these same constants.
   */
  public static final String TOGGLE_FLAGGED_DATA_CMD = "toggleflagged";
  public static final String LAUNCH_GENELIB_FOR_SELECTED_POINTS_CMD = "launchgenelib";
  public static final String LAUNCH_PATHWAYLIB_FOR_SELECTED_POINTS_CMD = "launchpathwaylib";
  public static final String LAUNCH_PROTEINLIB_FOR_SELECTED_POINTS_CMD = "launchproteinlib";
  public static final String SAVE_IMAGE_CMD = "saveimg";
  public static final String REVERSE_DATASETS_CMD = "revaxes";
  public static final String TOGGLE_SUBTRACT_BACKGROUNDS_CMD = "subbgstoggle";
  public static final String TOGGLE_APPLY_LOG_CMD = "applylogtoggle";
  public static final String CHANGE_QUANT_TYPE_CMD = "change quant type";
  public static final String TOGGLE_STATS_CMD = "toggle stats";
  public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";
   
  /**
   * Loaded lazily by getMarkers and shared by every plot instance; it stays null, and loading is
   * tried again on the next call, if loading fails.
   */
  static Markers graphMarkers;
  
  Axis xAxis;
  Axis yAxis;
  
  /**
   * User-chosen axis limits; NaN leaves that end to the automatic range. They persist across
   * setData rebuilds because adjustAxesRanges reapplies them to each new axis.
   */
  double xAxisMin = Double.NaN;
  double xAxisMax = Double.NaN;
  double yAxisMin = Double.NaN;
  double yAxisMax = Double.NaN;
  
  /**
   * Settings fields are assigned before createToolBar so the checkboxes start in matching states,
   * and both the toolbar and the popup menu must exist before setData, which reconfigures the
   * quant combos and the gene library item.
   */
  public GeneMatchedScatterPlot(String gene_ids_type,
                                List<Object> gene_ids_by_pointix,
                                DbDataSetDescr x_dataset_descr,
                                List<List<SpotData>> x_spot_datas_by_pointix,
                                DbDataSetDescr y_dataset_descr,
                                List<List<SpotData>> y_spot_datas_by_pointix,
                                boolean show_unflagged_data_only,
                                boolean[] is_point_excluded)
  {
    super(new BorderLayout());
    
    // show_unflagged_data_only only hides flagged points; the show flagged checkbox can bring them
    // back later.
    showFlagged = !show_unflagged_data_only;
    showStats = true;
    applyLogY = true;
    applyLogX = true;
    
    /* setup the scatterplot graph */
    add(xyPlot = new Graph2D(), BorderLayout.CENTER);
    // getMarkers returns null if the marker resource failed to load.
    xyPlot.setMarkers(getMarkers());
    xyPlot.drawgrid = false;
    xyPlot.zerocolor = Color.GRAY;

    // Channel one is the default; updateQuantTypePanels in setData confirms that each dataset
    // offers it.
    xQuantType = "<ch1>";
    yQuantType = "<ch1>";
    
    /* create the north panel with the toolbar on top and label showing info about the spot
     * the mouse is currently hovering over below it */
    JPanel north_panel = new JPanel(new BorderLayout());
    // Toolbar creation also sets subBgX and subBgY to true; setData turns them off for datasets
    // without background.
    north_panel.add(createToolBar(), BorderLayout.NORTH);
    north_panel.add(pointInfoLabel = new JLabel("<no point>"), BorderLayout.SOUTH);
    pointInfoLabel.setBackground(Color.WHITE);
    
    add(north_panel, BorderLayout.NORTH);
    
    /* create south panel with stats info in it */
    statsPanel = new JPanel();
    statsPanel.setLayout(new BoxLayout(statsPanel, BoxLayout.Y_AXIS));
    statsPanel.add(rStatsLabel = new JLabel("", JLabel.CENTER));
    rStatsLabel.setAlignmentX(CENTER_ALIGNMENT);
    statsPanel.add(yStatsLabel = new JLabel());
    yStatsLabel.setAlignmentX(CENTER_ALIGNMENT);
    statsPanel.add(xStatsLabel = new JLabel());
    xStatsLabel.setAlignmentX(CENTER_ALIGNMENT);
    add(statsPanel, BorderLayout.SOUTH);
    // Hidden now if stats are off; setStatsVisible toggles it later.
    statsPanel.setVisible(showStats);
    
    // Created once and resized in place by every setData, so the same lookup objects serve every
    // rebuild.
    pointIxForMainDataSetIx = new IntVector();
    pointIxForSelectedDataSetIx = new IntVector();
    pointIxForFlaggedDataSetIx = new IntVector();
    pointIxForFlaggedSelectedDataSetIx = new IntVector();
    
    unflaggedMarkerStyle = 8;
    flaggedMarkerStyle = 5;
    
    setBackground(Color.white);
    
    // Builds geneLibMenuItem, which the setData call below needs.
    setPopupMenu(createDefaultPopupMenu());
    // Lasso paths: one in mouse pixels for drawing and one in data units for hit testing, both
    // reset on each press and release.
    mouseDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    dataDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    
    /* set the mouse listeners -- for handling regular user interaction with
     * the graph and also for right-click popup menus */
    xyPlot.addMouseListener(this);
    // The listeners are on the graph component, so event coordinates are in its space, the space
    // that dataPointFromMouseCoords receives and that drawing on xyPlot uses.
    xyPlot.addMouseMotionListener(this);
    
    // Starts with no selection; setData stores the lists and plots them.
    setData(gene_ids_type, gene_ids_by_pointix, x_dataset_descr, x_spot_datas_by_pointix,
        y_dataset_descr, y_spot_datas_by_pointix, is_point_excluded, null);
  }
  
  /**
   * Rebuilds the whole plot: it validates and stores the inputs, refreshes the controls, then
   * sorts points into four buckets in two passes (count, then fill) and loads each bucket as a
   * Graph2D dataset. The lists are kept by reference. It touches Swing components, so call it on
   * the event thread.
   */
  public void setData(String gene_ids_type,
                      List<Object> gene_ids_by_pointix,
                      DbDataSetDescr x_dset_descr,
                      List<List<SpotData>> x_spot_datas_by_pointix,
                      DbDataSetDescr y_dset_descr,
                      List<List<SpotData>> y_spot_datas_by_pointix,
                      boolean[] is_point_excluded,
                      boolean[] is_point_selected)
  {
    // Both spot lists must be non-empty. Their sizes are not checked against the gene id list, but
    // every point index read below must exist in both.
    if (x_spot_datas_by_pointix == null || y_spot_datas_by_pointix == null
        || x_spot_datas_by_pointix.size() == 0 || y_spot_datas_by_pointix.size() == 0)
    {
      throw new IllegalArgumentException("Expected two non-empty spot data lists in call to setData()");
    }
    
    if  (gene_ids_by_pointix == null)  {
    	throw new IllegalArgumentException("Expected gene ids in call to setData()");
    }
    
    // Exclusion and selection arrays, when given, need one entry per gene id; null means nothing
    // is excluded or nothing is selected.
    if (is_point_excluded != null && is_point_excluded.length != gene_ids_by_pointix.size())
    {
      throw new IllegalArgumentException("Array of points to exclude does not match number of gene ids");
    }
    
    if (is_point_selected != null && is_point_selected.length != gene_ids_by_pointix.size())
    {
    	throw new IllegalArgumentException("Array of points to select does not match number of gene ids");
    }
    
    if (x_dset_descr == null || y_dset_descr == null)
    {
      throw new IllegalArgumentException("Expected dataset descriptions");
    }
    
    // regeneratePlot and the commands that call setData again reuse these stored references.
    geneIdsType = gene_ids_type;
    geneIdsByPointIx = gene_ids_by_pointix;
    xDataSetDescr = x_dset_descr;
    xSpotDatasByPointIx = x_spot_datas_by_pointix;
    yDataSetDescr = y_dset_descr;
    ySpotDatasByPointIx = y_spot_datas_by_pointix;
    isPointExcluded = is_point_excluded;
    isPointSelected = is_point_selected;
    
    // This may change xQuantType or yQuantType when the new dataset does not offer the current
    // type, so it must run before any values are computed.
    updateQuantTypePanels(xDataSetDescr, yDataSetDescr);
    geneLibMenuItem.setEnabled(geneIdsType != null);

    // A dataset without background forces subtraction off and hides its checkbox; nothing here
    // shows the checkbox again.
    if (!xDataSetDescr.hasBackground()) {
    	subBgX = false;
        subtractBackgroundsXCheck.setVisible(false);
    }
    
    if (!yDataSetDescr.hasBackground()) {
    	subBgY = false;
        subtractBackgroundsYCheck.setVisible(false);
    }
    
    /* pre-count points for later memory allocation */
    int main_count = 0;
    int selected_count = 0;
    int flagged_count = 0;
    int flagged_selected_count = 0;
    // The first pass only counts points per bucket to size the arrays. Flagged points are counted
    // even when they will be hidden, but their arrays are then not allocated.
    for (int pix=geneIdsByPointIx.size()-1; pix>=0; --pix)
    {
      if (isPointExcluded != null && isPointExcluded[pix]) {
        continue;
      }
      
      // Flag status comes from all spots on both axes, regardless of showFlagged.
      boolean point_is_flagged = isPointFlagged(pix);
      boolean point_is_selected = isPointSelected != null && isPointSelected[pix];
      
      if (!point_is_flagged) {
        if (!point_is_selected) {
          ++main_count;
        } else {
          ++selected_count;
        }
      } else if (!point_is_selected) {
        ++flagged_count;
      } else {
        ++flagged_selected_count;
      }
    }
    
    /* lookup array for datasets */
    double[] main_xy_data = new double[2*main_count];
    // Arrays hold interleaved x,y pairs, two doubles per point. selected_xy_data is null only when
    // there is no selection array; selected_count is then 0 and the array is never written.
    double[] selected_xy_data = isPointSelected != null ? new double[2*selected_count] : null;
    // Without showFlagged these stay null, and the second pass skips flagged points before it
    // reaches them.
    double[] flagged_xy_data = showFlagged ? new double[2*flagged_count] : null;
    double[] flagged_selected_xy_data = showFlagged ? new double[2*flagged_selected_count] : null;
    
    // Sized to the upper bound now and trimmed after the fill pass, because points with non-finite
    // values are dropped.
    pointIxForMainDataSetIx.setSize(main_count);
    pointIxForSelectedDataSetIx.setSize(selected_count);
    pointIxForFlaggedDataSetIx.setSize(showFlagged ? flagged_count : 0);
    pointIxForFlaggedSelectedDataSetIx.setSize(showFlagged ? flagged_selected_count : 0);
    
    int unloggable_data_count = 0;
    int main_dataset_ix = 0;
    int selected_dataset_ix = 0;
    int flagged_dataset_ix = 0;
    int flagged_selected_dataset_ix = 0;
    
    // The loop runs from the last point index down, so slot 0 of each dataset maps to its highest
    // point index; the lookups record the mapping.
    for (int pix=geneIdsByPointIx.size()-1; pix>=0; --pix)
    {
      if (isPointExcluded != null && isPointExcluded[pix]) {
        continue;
      }
      
      boolean point_is_flagged = isPointFlagged(pix);
      boolean point_is_selected = isPointSelected != null && isPointSelected[pix];
      if (point_is_flagged && !showFlagged) {
        continue; /* skip the point */
      }
      
      // Values are recomputed from the spots with the current quant type, background and log
      // settings. Example: one spot with intensity 1200 and background 200, with subtraction and
      // log2 on, gives log2(1000), about 9.97.
      double x_val = quantValue(xSpotDatasByPointIx.get(pix), xQuantType, aggrMethod, subBgX, applyLogX);
      // A non-finite value, such as log of 0 (negative infinity) or log of a negative difference
      // (NaN), keeps the point out of every dataset, so it cannot be hovered over or lassoed.
      double y_val = quantValue(ySpotDatasByPointIx.get(pix), yQuantType, aggrMethod, subBgY, applyLogY);
      
      /* create the corresponding point in a data set */
      if (Double.isInfinite(x_val) || Double.isNaN(x_val) 
            || Double.isInfinite(y_val) || Double.isNaN(y_val))
      {
        ++unloggable_data_count;
      }
      else if (!point_is_flagged) {
        if (!point_is_selected) {
          main_xy_data[2*main_dataset_ix] = x_val;
          main_xy_data[2*main_dataset_ix + 1] = y_val;
          // The lookup records which point index filled this dataset slot.
          pointIxForMainDataSetIx.set(main_dataset_ix, pix);
          ++main_dataset_ix;
        } else {
          selected_xy_data[2*selected_dataset_ix] = x_val;
          selected_xy_data[2*selected_dataset_ix + 1] = y_val;
          pointIxForSelectedDataSetIx.set(selected_dataset_ix, pix);
          ++selected_dataset_ix;
        }
      } else if (!point_is_selected) {
        flagged_xy_data[2*flagged_dataset_ix] = x_val;
        flagged_xy_data[2*flagged_dataset_ix + 1] = y_val;
        pointIxForFlaggedDataSetIx.set(flagged_dataset_ix, pix);
        ++flagged_dataset_ix;
      } else {
        flagged_selected_xy_data[2*flagged_selected_dataset_ix] = x_val;
        flagged_selected_xy_data[2*flagged_selected_dataset_ix + 1] = y_val;
        pointIxForFlaggedSelectedDataSetIx.set(flagged_selected_dataset_ix, pix);
        ++flagged_selected_dataset_ix;
      }
    }
    
    // Trimming to the filled counts also gives the point counts that loadDataSet takes below,
    // since the arrays may be longer.
    pointIxForMainDataSetIx.setSize(main_dataset_ix);
    pointIxForSelectedDataSetIx.setSize(selected_dataset_ix);
    pointIxForFlaggedDataSetIx.setSize(flagged_dataset_ix);
    pointIxForFlaggedSelectedDataSetIx.setSize(flagged_selected_dataset_ix);

    // Old datasets and axes are detached and the fields cleared, so any bucket left empty this
    // time is null, which the stats and hover code skip.
    xyPlot.detachDataSets();
    xyPlot.detachAxes();
    
    flaggedSelectedDataSet = null;
    flaggedDataSet = null;
    selectedDataSet = null;
    mainDataSet = null;
    
    // New axes are made on every rebuild; adjustAxesRanges further down reapplies any user range.
    xAxis = xyPlot.createAxis(5);
    yAxis = xyPlot.createAxis(2);
    
    // The main dataset is always loaded, even with zero points; the other three are loaded only
    // when their bucket is non-empty.
    mainDataSet = xyPlot.loadDataSet(main_xy_data, pointIxForMainDataSetIx.size());
    mainDataSet.linestyle = 0;
    mainDataSet.marker = unflaggedMarkerStyle;
    mainDataSet.markerscale = 1.0;
    mainDataSet.markercolor = markerColor;
    // Every dataset is attached to both axes so that the automatic ranges cover all plotted
    // points.
    xAxis.attachDataSet(mainDataSet);
    yAxis.attachDataSet(mainDataSet);

    if (pointIxForFlaggedDataSetIx.size() > 0)
    {
      flaggedDataSet = xyPlot.loadDataSet(flagged_xy_data, pointIxForFlaggedDataSetIx.size());
      flaggedDataSet.linestyle = 0;
      flaggedDataSet.marker = flaggedMarkerStyle;
      flaggedDataSet.markerscale = 1.0;
      flaggedDataSet.markercolor = flaggedMarkerColor;
      xAxis.attachDataSet(flaggedDataSet);
      yAxis.attachDataSet(flaggedDataSet);
    }
    
    if (pointIxForSelectedDataSetIx.size() > 0)
    {
      selectedDataSet = xyPlot.loadDataSet(selected_xy_data, pointIxForSelectedDataSetIx.size());
      selectedDataSet.linestyle = 0;
      selectedDataSet.marker = unflaggedMarkerStyle;
      selectedDataSet.markerscale = 1.0;
      selectedDataSet.markercolor = selectedMarkerColor;
      xAxis.attachDataSet(selectedDataSet);
      yAxis.attachDataSet(selectedDataSet);
    }
    
    if (pointIxForFlaggedSelectedDataSetIx.size() > 0)
    {
      flaggedSelectedDataSet = xyPlot.loadDataSet(flagged_selected_xy_data, pointIxForFlaggedSelectedDataSetIx.size());
      flaggedSelectedDataSet.linestyle = 0;
      flaggedSelectedDataSet.marker = flaggedMarkerStyle;
      flaggedSelectedDataSet.markerscale = 1.0;
      flaggedSelectedDataSet.markercolor = flaggedSelectedMarkerColor;
      xAxis.attachDataSet(flaggedSelectedDataSet);
      yAxis.attachDataSet(flaggedSelectedDataSet);
    }

    // Titles include labels, sample names and the log prefix, for example log2 A [S1]/B [S2].
    xAxis.setTitleText(quantTypeDescription(xQuantType, xDataSetDescr, applyLogX, true, true));
    yAxis.setTitleText(quantTypeDescription(yQuantType, yDataSetDescr, applyLogY, true, true));
    
    // Reapplies the user limits over the fresh automatic ranges.
    adjustAxesRanges();
    xyPlot.repaint();
    
    // Stats are recomputed only while visible; setStatsVisible recomputes them when the panel is
    // shown again.
    if (showStats) {
      updateStats();
    }
  }
  
  /**
   * True if either x or y value is flagged
   */
  public boolean isPointFlagged(int pix)
  {
    // Counts spots with a negative flag on each axis; one such spot on either side flags the
    // point. Example: x flags 0,-50 and y flag 0 give true.
    int x_flagged = 0;
    for (SpotData spot_data : xSpotDatasByPointIx.get(pix)) {
      if (spot_data.flag < 0) {
        ++x_flagged;
      }
    }
    int y_flagged = 0;
    for (SpotData spot_data : ySpotDatasByPointIx.get(pix)) {
      if (spot_data.flag < 0) {
        ++y_flagged;
      }
    }
    
    return x_flagged > 0 || y_flagged > 0;
  }
  
  /**
   * Joins each spot's flag with commas in list order, for example 0,-50; an empty list gives an
   * empty string. The hover label uses it.
   */
  public static String flagsString(List<SpotData> spot_datas) {
    StringBuilder flags_str = new StringBuilder();
    for (SpotData spot_data : spot_datas) {
      if (flags_str.length() > 0) {
        flags_str.append(",");
      }
      flags_str.append(spot_data.flag);
    }
    
    return flags_str.toString();
  }
  
  /**
   * If NaN, then user ranges for x or y axes are overridden
   * and the automatic range values for the field are used.
   */
  protected void adjustAxesRanges()
  {
    // Starts from the automatic ranges, then overrides only the limits the user set.
    xAxis.resetRange();
    yAxis.resetRange();
    
    if (!Double.isNaN(xAxisMin))
    {
      xAxis.minimum = xAxisMin;
    }
    if (!Double.isNaN(xAxisMax))
    {
      xAxis.maximum = xAxisMax;
    }
    
    if (!Double.isNaN(yAxisMin))
    {
      yAxis.minimum = yAxisMin;
    }
    if (!Double.isNaN(yAxisMax))
    {
      yAxis.maximum = yAxisMax;
    }
    
    // A minimum at or above the maximum is pulled down to maximum - 1, so the span stays positive.
    // Example: user minimum 5 with automatic maximum 3 makes the minimum 2.
    if (xAxis.minimum >= xAxis.maximum)
    {
      xAxis.minimum = xAxis.maximum - 1;
    }
    if (yAxis.minimum >= yAxis.maximum)
    {
      yAxis.minimum = yAxis.maximum - 1;
    }
    
    xyPlot.repaint();
  }
  
  /**
   * Refreshes titles and combo choices for both datasets and keeps each current quant type when
   * that dataset offers it.
   */
  protected void updateQuantTypePanels(DbDataSetDescr x_dset_descr, DbDataSetDescr y_dset_descr)
  {
    xQuantPanel.setBorder(BorderFactory.createTitledBorder("X: " + x_dset_descr.toString()));
    yQuantPanel.setBorder(BorderFactory.createTitledBorder("Y: " + y_dset_descr.toString()));
    
    // Listeners are removed while the models change, because setting a model or a selection fires
    // action events that would call regeneratePlot, and so setData, from inside setData.
    xQuantTypeCombo.removeActionListener(this);
    yQuantTypeCombo.removeActionListener(this);
    
    Object[] x_quant_type_items = quantTypeItemsForDataSet(x_dset_descr).toArray();
    Object[] y_quant_type_items = quantTypeItemsForDataSet(y_dset_descr).toArray();
    // A DefaultComboBoxModel built from an array starts on its first item, the channel one entry.
    xQuantTypeCombo.setModel(new DefaultComboBoxModel<Object>(x_quant_type_items));
    yQuantTypeCombo.setModel(new DefaultComboBoxModel<Object>(y_quant_type_items));
    // The combo finds the matching entry through QuantTypeItem.equals; if no offered item matches,
    // the selection stays on the first item.
    xQuantTypeCombo.setSelectedItem(new QuantTypeItem(xQuantType, x_dset_descr));
    yQuantTypeCombo.setSelectedItem(new QuantTypeItem(yQuantType, y_dset_descr));
    
    // Reading the selection back makes the field follow that fallback; for example, a channel two
    // type becomes channel one for a one-channel dataset.
    xQuantType = ((QuantTypeItem)xQuantTypeCombo.getSelectedItem()).getQuantType();
    yQuantType = ((QuantTypeItem)yQuantTypeCombo.getSelectedItem()).getQuantType();
    
    xQuantTypeCombo.addActionListener(this);
    yQuantTypeCombo.addActionListener(this);
    
    xQuantTypeCombo.revalidate();
    yQuantTypeCombo.revalidate();
  }
  
  /**
   * A combo entry that pairs a quant template with the dataset whose labels it displays; it is an
   * inner class so toString can call quantTypeDescription.
   */
  class QuantTypeItem
  {
    String quantType;
    DbDataSetDescr dsetDescr;
    
    public QuantTypeItem(String quant_type, DbDataSetDescr dset_descr)
    {
      quantType = quant_type;
      dsetDescr = dset_descr;
      
      if (dset_descr == null || quant_type == null)
      {
        throw new IllegalArgumentException("Null passed into QuantTypeItem constructor");
      }
    }
    
    public String getQuantType()
    {
      return quantType;
    }
    
    /**
     * Shows labels without sample names or log prefix, for example A/B for the ratio type.
     */
    public String toString()
    {
      return quantTypeDescription(quantType, dsetDescr, false, true, false);
    }
    
    /**
     * Equality is by identity of the quant type string only and ignores the dataset, so an item
     * built for one dataset matches the same type in another dataset's list. The argument is cast
     * unchecked and must be a QuantTypeItem.
     */
    public boolean equals(Object o)
    {
      QuantTypeItem other = (QuantTypeItem)o;
      if (quantType == other.quantType)
      {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Offers channel one, plus its background when the dataset has background. Two or more channels
   * add the ratio, channel two, its background, the inverse ratio and the geometric mean. Example:
   * a one-channel dataset with background gets two choices.
   */
  protected List<QuantTypeItem> quantTypeItemsForDataSet(DbDataSetDescr dset_descr)
  {
    List<QuantTypeItem> qtypes = new ArrayList<QuantTypeItem>();
    qtypes.add(new QuantTypeItem("<ch1>", dset_descr));
    if (dset_descr.hasBackground()) {
    	qtypes.add(new QuantTypeItem("<ch1> background", dset_descr));
    }
    
    if (dset_descr.numChannels() >= 2)
    {
      qtypes.add(new QuantTypeItem("<ch1>/<ch2>", dset_descr));
      qtypes.add(new QuantTypeItem("<ch2>", dset_descr));
      if (dset_descr.hasBackground()) {
    	qtypes.add(new QuantTypeItem("<ch2> background", dset_descr));
      }
      qtypes.add(new QuantTypeItem("<ch2>/<ch1>", dset_descr));
      qtypes.add(new QuantTypeItem("sqrt(<ch1> * <ch2>)", dset_descr));
    }
    
    return qtypes;
  }
  
  /**
   * Merges the duplicate spots of one point: each spot is converted separately, log included, and
   * the results are averaged or medianed. Example: log2 values 9 and 11 with MEAN give 10. A
   * single spot skips aggregation.
   */
  protected double quantValue(List<SpotData> spot_datas, String quant_type, 
                              DuplicatesAggregationMethod dups_aggr_method, boolean sub_bg, boolean apply_log)
  {
    double val = 0;
    
    if (spot_datas.size() != 1) {
      double[] qvals = new double[spot_datas.size()];
      for (int i=spot_datas.size()-1; i>=0; --i) {
        qvals[i] = quantValue(spot_datas.get(i), quant_type, sub_bg, apply_log);
      }

      if (dups_aggr_method == DuplicatesAggregationMethod.MEAN)
      {
        val = Common.mean(qvals);
      }
      else if (dups_aggr_method == DuplicatesAggregationMethod.MEDIAN)
      {
        val = Common.median(qvals);
      }
    } else {
      val = quantValue(spot_datas.get(0), quant_type, sub_bg, apply_log);
    }
    
    return val;
  }
  
  /**
   * Computes one spot's value for a template compared by identity, so quant_type must be one of
   * the literals below. Subtraction applies to both sides of a ratio. Example: intensities 900 and
   * 300 with backgrounds of 100 give 800/200 = 4, which is 2 after log2.
   */
  protected double quantValue(SpotData sdata, String quant_type, boolean sub_bg, boolean apply_log)
  {   
    double val;
    if (quant_type == "<ch1>")
    {
      val = sub_bg ? sdata.intensity1-sdata.background1 : sdata.intensity1;
    } else if (quant_type == "<ch1> background") {
      val = sdata.background1;
    } else if (quant_type == "<ch1>/<ch2>")
    {
      val = sub_bg 
        ? (sdata.intensity1-sdata.background1) / (sdata.intensity2-sdata.background2) 
        : (sdata.intensity1 / sdata.intensity2);
    } else if (quant_type == "<ch2>")
    {
      val = sub_bg ? sdata.intensity2-sdata.background2 : sdata.intensity2;
    } else if (quant_type == "<ch2> background") {
      val = sdata.background2;
    } else if (quant_type == "<ch2>/<ch1>")
    {
      val = sub_bg 
        ? (sdata.intensity2-sdata.background2) / (sdata.intensity1-sdata.background1) 
        : (sdata.intensity2 / sdata.intensity1);
    } else if (quant_type == "sqrt(<ch1> * <ch2>)") {
      // Each channel is square-rooted on its own, so a negative channel value yields NaN even when
      // the product would be positive.
      val = sub_bg 
        ? Math.sqrt((sdata.intensity1-sdata.background1))*Math.sqrt((sdata.intensity2-sdata.background2))
        : Math.sqrt(sdata.intensity1)*Math.sqrt(sdata.intensity2);
    } else 
    {
      throw new IllegalArgumentException("Unrecognized quant type in scatter plot: " + 
                                         quant_type);  
    }
    
    // Change of base, log_b(v) = ln(v)/ln(b); the log base menu keeps LN_OF_BASE in step with
    // LOG_BASE.
    if (apply_log) {
      val = Math.log(val)/LN_OF_BASE;
    }   
    
    return val;
  }
  
  /**
   * Builds display text by putting channel descriptions into the template. Example: labels A and B
   * with samples S1 and S2 turn <ch1>/<ch2> into A [S1]/B [S2], and log_applied adds the log2
   * prefix. With both include flags false, only the log prefix can change the template.
   */
  String quantTypeDescription(String quant_type, DbDataSetDescr dset_descr, boolean log_applied, 
                              boolean include_labels, boolean include_samples)
  {
    String ch1_descr = (include_labels ? dset_descr.labelName(1) : "")
          + (include_samples ? (" [" + dset_descr.sampleName(1) + "]") : "");
    String ch2_descr = (include_labels ? dset_descr.labelName(2) : "")
          + (include_samples ? (" [" + dset_descr.sampleName(2) + "]") : "");
    
    // replaceAll treats its first argument as a regex; the angle-bracket placeholders contain no
    // regex metacharacters, so they match literally.
    String ret_str = ch1_descr.length() > 0 ? quant_type.replaceAll("<ch1>", ch1_descr) :
      quant_type;
    if (ch2_descr.length() > 0)
    {
      ret_str = ret_str.replaceAll("<ch2>", ch2_descr);
    }
    
    if (log_applied) {
      ret_str = LOG_BASE_DESCR + " " + ret_str;
    }
    
    return ret_str;
  }
  
  /**
   * This is called whenever the values of the axes need to be updated.
   * Subclasses with different axes should override this method.
   */
  public void regeneratePlot()
  {
    // Reruns setData with the stored inputs and the current selection so that changed settings
    // take effect.
    setData(geneIdsType, geneIdsByPointIx, xDataSetDescr, xSpotDatasByPointIx, 
            yDataSetDescr, ySpotDatasByPointIx, isPointExcluded, isPointSelected);
  }
  
  /**
   * displays the statistics panel on the bottom of the scatterplot
   */
  public void setStatsVisible(boolean show_stats)
  {
    // The checkbox is updated with its listener detached, so this call does not fire
    // TOGGLE_STATS_CMD and call itself again.
    this.showStats = show_stats;
    
    showStatsCheck.removeActionListener(this);
    showStatsCheck.setSelected(showStats);
    showStatsCheck.addActionListener(this);
    
    // Stats are computed before the panel is shown, so it never appears with outdated numbers.
    if (showStats) {
      updateStats();
    }
    statsPanel.setVisible(showStats);
  }
  
  /**
   * Does the math to calculate averages of the x,y quant data
   * 
   * @return 1x2 array with first value being average x quant,
   *         and second value being average y.
   */
  protected double[] meanXYQuants(boolean include_flagged)
  {
    // Averages over the plain and selected datasets, plus the flagged ones when include_flagged is
    // set, skipping nulls; p is a buffer that getPoint refills. With no points the division is 0/0
    // and both means are NaN.
    double[] p = new double[2];
    
    double sum_x = 0;
    double sum_y = 0;
    long num_points = 0;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged)
    {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets)
    {
      if (dset != null)
      {
        for (int ix=dset.dataPoints()-1; ix>=0; --ix)
        {
          dset.getPoint(ix, p);
          sum_x += p[0];
          sum_y += p[1];
        }
        num_points += dset.dataPoints();
      }
    }
    
    return new double[] { sum_x / num_points, sum_y / num_points };
  }
  
  /**
   * Calculates standard deviations for the x,y quant values
   * 
   * @return 1x2 array whose first element is the std dev of the
   *         x-axis values, and second element is the std dev
   *         of the y-axis values.
   */
  protected double[] stdDevXYQuants(double[] means, boolean include_flagged)
  {
    // Population standard deviation, dividing by N rather than N-1. Example: x values 1, 2 and 3
    // with mean 2 give sqrt(2/3), about 0.816.
    double[] p = new double[2];

    double ssqrs_x = 0;
    double ssqrs_y = 0;
    double num_points = 0;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged)
    {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets)
    {
      if (dset != null)
      {
        for (int ix=dset.dataPoints()-1; ix>=0; --ix)
        {
          dset.getPoint(ix, p);
          
          double dif_x = Math.abs(p[0] - means[0]);
          ssqrs_x += dif_x*dif_x;

          double dif_y = Math.abs(p[1] - means[1]);
          ssqrs_y += dif_y*dif_y;
        }
        num_points += dset.dataPoints();
      }
    }
    
    return new double[] { Math.sqrt(ssqrs_x / num_points), Math.sqrt(ssqrs_y / num_points) };
  }
  
  /**
   * Pairs the correlation with the number of points it used, for the N shown in the stats label.
   */
  static class RCalc
  {
    private double rVal;
    private long validSpotCount;
    
    public RCalc(double r_val, long valid_spots)
    {
      rVal = r_val;
      validSpotCount = valid_spots;
    }
    
    public double getR()
    {
      return rVal;
    }
    
    public long getValidSpotCount()
    {
      return validSpotCount;
    }
  }
  
  /**
   * Do the actual Pearson R calculation.
   */
  protected RCalc pearsonRForXYQuants(double[] means, double[] sdevs, boolean include_flagged)
  {
    // Pearson r as the mean product of z-scores, consistent with the population deviations above.
    // Example: points (1,2), (2,4) and (3,6) give z products 1.5, 0 and 1.5, so r = 3/3 = 1. A
    // zero deviation on either axis makes r non-finite.
    double[] p = new double[2];
    
    double sum_z_prod = 0;
    long num_points = 0;
    List<DataSet> dsets = new ArrayList<DataSet>();
    dsets.add(mainDataSet);
    dsets.add(selectedDataSet);
    if (include_flagged)
    {
      dsets.add(flaggedDataSet);
      dsets.add(flaggedSelectedDataSet);
    }
    for (DataSet dset : dsets)
    {
      if (dset != null)
      {
        for (int ix=dset.dataPoints()-1; ix>=0; --ix)
        {
          dset.getPoint(ix, p);
          
          double zx = (p[0]-means[0]) / sdevs[0]; //z score for x value
          double zy = (p[1]-means[1]) / sdevs[1]; //z score for y value
          sum_z_prod += zx*zy;
        }
        num_points += dset.dataPoints();
      }
    }
    
    return new RCalc(sum_z_prod / num_points, num_points);
  }
  
  /**
   * Uses the plotted values, so flagged, excluded and non-finite points follow the display rules,
   * and showFlagged decides whether the flagged buckets count. The order matters: deviations need
   * the means, and r needs both.
   */
  public void updateStats()
  {
    double[] means = meanXYQuants(showFlagged);
    double[] sdevs = stdDevXYQuants(means, showFlagged);
    RCalc r_calc = pearsonRForXYQuants(means, sdevs, showFlagged);
    
    double r = r_calc.getR();
    
    NumberFormat nfmt = NumberFormat.getInstance();
    nfmt.setMaximumFractionDigits(3);
    // Only r and r squared are rounded to three decimals; means and deviations print at full
    // double precision.
    rStatsLabel.setText("r = " + nfmt.format(r) + ",  r^2 = " + nfmt.format(r*r) + " N=" + r_calc.getValidSpotCount());
    xStatsLabel.setText("Mean = " + means[0] + ", Std Dev = " + sdevs[0]);
    yStatsLabel.setText("Mean = " + means[1] + ", Std Dev = " + sdevs[1]);
    
    xStatsLabel.setBorder(BorderFactory.createTitledBorder("X: " + xDataSetDescr.toString()));
    yStatsLabel.setBorder(BorderFactory.createTitledBorder("Y: " + yDataSetDescr.toString()));
  }
  
  /**
   * Turns a list of point indexes into a flag array. Each index must lie within the gene id list,
   * repeats do no harm, and the previous selection is replaced rather than extended.
   */
  public void setSelectedPointIndexes(IntVector sel_ixs)
  {
    boolean[] is_point_selected = new boolean[geneIdsByPointIx.size()];
    for (int i=sel_ixs.size()-1; i>=0; --i) {
      is_point_selected[sel_ixs.get(i)] = true;
    }
    setSelectedPointIndexes(is_point_selected);
  }
  
  /**
   * Rebuilds with the new selection and keeps the stored exclusions and settings.
   */
  public void setSelectedPointIndexes(boolean[] is_selected)
  {
    setData(geneIdsType, geneIdsByPointIx, xDataSetDescr, xSpotDatasByPointIx, 
            yDataSetDescr, ySpotDatasByPointIx, isPointExcluded, is_selected);
  }
  
  /**
   * Array indexes refer to those passed to setData()
   */
  public IntVector getSelectedPointIndexes()
  {
    // Returns a copy so callers cannot change the lookup. Flagged selected points are added only
    // while they are shown; points with non-finite values are never included.
    IntVector sel_point_ixs = (IntVector)pointIxForSelectedDataSetIx.clone();
    if (showFlagged) {
      sel_point_ixs.addAll(pointIxForFlaggedSelectedDataSetIx);
    }
    return sel_point_ixs;
  }
  
  /**
   * Corresponding array indexes include only selected points that
   * are not flagged. Array indexes refer to those passed to setData()
   */
  public IntVector getSelectedUnflaggedArrayIndexes() {
    // A copy in dataset slot order, which is descending point index.
    return (IntVector)pointIxForSelectedDataSetIx.clone();
  }
  
  /**
   * Corresponding array indexes include only selected points that
   * are flagged. Array indexes refer to those passed to setData()
   */
  public IntVector getSelectedFlaggedArrayIndexes() {
    return (IntVector)pointIxForFlaggedSelectedDataSetIx.clone();
  }
  
  /**
   * Matches by identity against the four current datasets and throws for anything else, so callers
   * must pass datasets from the current graph.
   */
  protected IntVector pointIxLookupArrayForDataSet(DataSet dataset)
  {
    if (dataset == mainDataSet) {
      return pointIxForMainDataSetIx;
    } else if (dataset == selectedDataSet) {
      return pointIxForSelectedDataSetIx;
    } else if (dataset == flaggedDataSet) {
      return pointIxForFlaggedDataSetIx;
    } else if (dataset == flaggedSelectedDataSet) {
      return pointIxForFlaggedSelectedDataSetIx;
    } else {
      throw new RuntimeException("Unexpected dataset in graph, doesn't match any of the current member datasets");
    }
  }
  
/**
 * A null menu turns right-click off, since mousePressed checks for it.
 */
public void setPopupMenu(JPopupMenu popup_menu) {
    this.popupMenu = popup_menu;
  }
  
  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }
  
  /**
   * Displays the popup menu at the given position on the graph.
   */
  protected void showPopupMenu(int x, int y) {
    popupMenu.show(xyPlot, x, y);
  }
  
  /**
   * Returns the shared marker set and loads it on first use.
   */
  public static Markers getMarkers()
  {
    if (graphMarkers == null) {
      graphMarkers = loadMarkers();
    }
    
    return graphMarkers;
  }
  
  /**
   * goes in the EventThread
   */
  public void actionPerformed(ActionEvent ae)
  {     
    // Commands are compared by identity. Each branch reads the new state from its control, and
    // most end by rebuilding through regeneratePlot.
    String cmd = ae.getActionCommand();

    if (cmd == TOGGLE_FLAGGED_DATA_CMD) {
      showFlagged = showFlaggedCheck.isSelected();
      regeneratePlot();
    } else if (cmd == TOGGLE_SUBTRACT_BACKGROUNDS_CMD)
    {
      // Both axis checkboxes share one command, so the event source decides which flag changes.
      if (ae.getSource() == subtractBackgroundsXCheck)
      {
        subBgX = subtractBackgroundsXCheck.isSelected();
      } else if (ae.getSource() == subtractBackgroundsYCheck)
      {
        subBgY = subtractBackgroundsYCheck.isSelected();
      }
      regeneratePlot();
    } else if (cmd == TOGGLE_APPLY_LOG_CMD)
    {
      if (ae.getSource() == applyLogXCheck) {
        applyLogX = applyLogXCheck.isSelected();
      } else if (ae.getSource() == applyLogYCheck) {
        applyLogY = applyLogYCheck.isSelected();
      }
      regeneratePlot();
    } else if (cmd == TOGGLE_STATS_CMD)
    {
      setStatsVisible(showStatsCheck.isSelected());
    } else if (cmd == LAUNCH_GENELIB_FOR_SELECTED_POINTS_CMD ||
               cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_POINTS_CMD ||
               cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_POINTS_CMD)
    {
      // Library searches use all selected points that are shown, flagged or not.
      IntVector sel_point_ixs = getSelectedPointIndexes();
      if (sel_point_ixs.size() == 0)
      {
        complainNoPointsSelected();
        return;
      }
      
      String libtablename;
      if (cmd == LAUNCH_GENELIB_FOR_SELECTED_POINTS_CMD)
      {
        libtablename = LibraryTableAction.GENE_LIB;
      } else if (cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_POINTS_CMD)
      {  
        libtablename = LibraryTableAction.PROTEIN_LIB;  
      } else if (cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_POINTS_CMD)
      {
        libtablename = LibraryTableAction.PATHWAY_LIB;
      } else {
        throw new IllegalArgumentException("Unrecognized library type in ArrayDataScatterPlot");
      }
      
      // The set means that points sharing a gene id are searched once.
      Set<String> gene_ids = new HashSet<String>(sel_point_ixs.size()); 
      for (int i=sel_point_ixs.size()-1; i>=0; --i)
      {
        int pix = sel_point_ixs.get(i);
        Object gid = geneIdsByPointIx.get(pix);
        if (gid != null) {
        	String gid_str = gid.toString();
        	// An id that starts with a double quote is assumed to end with one too, and both are
        	// dropped, so a quoted X1 becomes X1.
        	if (gid_str.startsWith("\""))
        	{
        		//Strip the surrounding quotes from the id
        		gid_str = gid_str.substring(1, gid_str.length() - 1);
        	}
            gene_ids.add(gid_str);
        }
      }
      
      // Returns quietly when every selected point has a null id.
      if (gene_ids.size() <= 0) return;
      
      // A null type or the Others type cannot be searched; other types are uppercased for the
      // search.
      if (geneIdsType != null && !geneIdsType.equals("Others")) 
      {
    	  LibraryTableAction ps = new LibraryTableAction(false, 
    			                                         ArrayTrackDesk.getSharedInstance().getConnectionHandler(), 
    			                                         libtablename, 
    			                                         false);
    	  ps.doSearch(geneIdsType.toUpperCase(), gene_ids);
      } else {
    	  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                   "The gene id type \"" + geneIdsType + "\" is not supported " +
                   "for library searches currently.");
      }
    } else if (cmd == PRINT_CMD) {
      // Prints the whole panel, toolbar and stats included, through the AWT print dialog;
      // cancelling the dialog gives a null job, and then nothing prints.
      Toolkit tk = Toolkit.getDefaultToolkit();
      if (tk != null)
      {
        PrintJob pj = tk.getPrintJob(ArrayTrackDesk.getSharedInstance(), "Scatterplot", null);
        if (pj != null)
        {
          Graphics pg = pj.getGraphics();
          if (pg != null)
          {
            printAll(pg);
            pg.dispose();
          }
          pj.end();
        }
      }
    } else if (cmd == SAVE_IMAGE_CMD) {
      Utils.saveComponentAsImage(this);
    } else if (cmd == REVERSE_DATASETS_CMD)
    {
      // Swaps the x and y inputs. updateQuantTypePanels rechecks the current quant types against
      // the swapped datasets, and user axis limits stay with their axes.
      setData(geneIdsType, geneIdsByPointIx, yDataSetDescr, ySpotDatasByPointIx, 
              xDataSetDescr, xSpotDatasByPointIx, isPointExcluded, isPointSelected);
    } else if (cmd == CHANGE_QUANT_TYPE_CMD)
    {
      if (ae.getSource() == xQuantTypeCombo) {
        xQuantType = ((QuantTypeItem)xQuantTypeCombo.getSelectedItem()).getQuantType();
      } else if (ae.getSource() == yQuantTypeCombo) {
        yQuantType = ((QuantTypeItem)yQuantTypeCombo.getSelectedItem()).getQuantType();
      }
      
      regeneratePlot();
    } else if (cmd == CHOOSE_AXES_RANGES_CMD)
    {
      // Fields show the current limits to three decimals, or blank for automatic.
      NumberFormat nfmt = NumberFormat.getInstance();
      nfmt.setMaximumFractionDigits(3);
      
      JTextField x_min_text = new JTextField(6);
      x_min_text.setText(!Double.isNaN(xAxisMin) ? nfmt.format(xAxisMin) : "");
      JTextField x_max_text = new JTextField(6);
      x_max_text.setText(!Double.isNaN(xAxisMax) ? nfmt.format(xAxisMax) : "");
      JTextField y_min_text = new JTextField(6);
      y_min_text.setText(!Double.isNaN(yAxisMin) ? nfmt.format(yAxisMin) : "");
      JTextField y_max_text = new JTextField(6);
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
      
      // Loops until the user picks OK with valid numbers or cancels; a parse error beeps and
      // reopens the same panel with the typed text kept. Commas become dots, so 1,5 reads as 1.5,
      // and a blank field means automatic. Limits parsed before a failing field keep their new
      // values.
      while (true)
      {
        int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
                                                   pnl, 
                                                   "Set Ranges",
                                                   JOptionPane.OK_CANCEL_OPTION, 
                                                   JOptionPane.QUESTION_MESSAGE, null);
       
        if (choice == JOptionPane.OK_OPTION)
        {
          try {
            xAxisMin = x_min_text.getText().trim().length() > 0 ? 
                       Double.parseDouble(x_min_text.getText().trim().replace(',', '.')) :
                       Double.NaN;
            xAxisMax = x_max_text.getText().trim().length() > 0 ? 
                       Double.parseDouble(x_max_text.getText().trim().replace(',', '.')) :
                       Double.NaN;
            yAxisMin = y_min_text.getText().trim().length() > 0 ? 
                        Double.parseDouble(y_min_text.getText().trim().replace(',', '.')) :
                        Double.NaN;
            yAxisMax = y_max_text.getText().trim().length() > 0 ? 
                        Double.parseDouble(y_max_text.getText().trim().replace(',', '.')) :
                        Double.NaN;
                        
            adjustAxesRanges();
          } catch (NumberFormatException nfe)
          {
            Toolkit.getDefaultToolkit().beep();
            continue;
          }
        }
        
        break;
      }
    }
  }
  
  /**
   * goes in the EventThread
   */
  public void mousePressed(MouseEvent me)
  {
    // The right button or the platform popup trigger opens the menu; any other press starts a new
    // lasso at the mouse point in both pixel and data coordinates.
    if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) 
    {
      if (popupMenu != null) {
        showPopupMenu(me.getX(), me.getY());
      }
    } else {
      mouseDragPath.reset();
      dataDragPath.reset();
      
      Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());      
      mouseDragPath.moveTo(me.getX(), me.getY());
      dataDragPath.moveTo((float)p.x, (float)p.y);
    }
  }
  
  /**
   * goes in the EventThread
   */
  public void mouseReleased(MouseEvent me)
  {
    // Right-button releases are ignored, so opening a popup does not end a lasso.
    if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) return;
    
    Rectangle path_bounds = mouseDragPath.getBounds();   
    // A path with zero width or height, as from a plain click, selects nothing and keeps the
    // current selection.
    if (path_bounds.width != 0 && path_bounds.height != 0)
    {
      mouseDragPath.closePath();
      dataDragPath.closePath();
      
      // The final lasso is drawn straight onto the graph in paint mode; the setData call below
      // repaints the graph.
      Graphics2D g = (Graphics2D)xyPlot.getGraphics();
      g.setPaintMode();
      Color dark_red = new Color(160, 0, 0);
      g.setColor(dark_red);
      g.setStroke(new BasicStroke(2.0f));
      g.draw(mouseDragPath);
      
      // A fresh array, so the lasso replaces any earlier selection; excluded, hidden and
      // non-finite points belong to no dataset and cannot be selected.
      boolean [] is_point_selected = new boolean[geneIdsByPointIx.size()];
      
      Vector<DataSet> datasets = xyPlot.getDataSetVec();
      double[] point = new double[2];
      for (DataSet dataset : datasets) {
        IntVector array_ix_for_dataset_ix = pointIxLookupArrayForDataSet(dataset);
        
        for (int ix = dataset.dataPoints()-1; ix>=0; --ix) {
          dataset.getPoint(ix, point);
          // Hit testing uses the data-space copy with non-zero winding, so areas where the lasso
          // crosses itself still count as inside.
          if (dataDragPath.contains(point[0], point[1])) {
            is_point_selected[array_ix_for_dataset_ix.get(ix)] = true;
          }
        }
      }
      
      setData(geneIdsType, geneIdsByPointIx, xDataSetDescr, xSpotDatasByPointIx, 
              yDataSetDescr, ySpotDatasByPointIx, isPointExcluded, is_point_selected);
    }
    // Both paths are cleared after every left-button release, whether or not anything was
    // selected.
    mouseDragPath.reset();
    dataDragPath.reset();
  }
    
  /**
   * goes in the EventThread
   */  
  public void mouseClicked(MouseEvent e)
  {
  }
 
  /**
   * goes in the EventThread
   */
  public void mouseDragged(MouseEvent me)
  {
    // Extends both paths by the same step; on each drag event the whole pixel path is drawn again
    // in gray XOR mode.
    if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) return;
    
    Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());
    mouseDragPath.lineTo(me.getX(), me.getY());
    dataDragPath.lineTo((float)p.x, (float)p.y);
    
    Graphics2D g = (Graphics2D)xyPlot.getGraphics();
    g.setXORMode(Color.gray);
    g.draw(mouseDragPath);
  }
  
  /**
   * goes in the EventThread
   */
  public void mouseEntered(MouseEvent me)
  {
    
  }
  
  /**
   * goes in the EventThread
   */
  public void mouseExited(MouseEvent me)
  {
    
  }
  
  /**
   * goes in the EventThread
   */
  public void mouseMoved(MouseEvent me)
  {
    // Any failure, for example before the axes exist, just shows the no-spot text.
    try {
      Point2D.Double mp = dataPointFromMouseCoords(me.getX(), me.getY());
     
      // One tolerance in data units for both axes: 2.5% of the x data span plus 2.5% of the y
      // span. Example: spans of 10 and 4 give 0.35, so a point must lie within 0.35 on each axis
      // and under 0.1225 squared distance.
      double tol = 0.025*(xAxis.getDataMax() - xAxis.getDataMin()) + 0.025*(yAxis.getDataMax() - yAxis.getDataMin());

      double[] p = new double[2];
      DataSet closest_dataset = null;
      int closest_ix = -1;
      double closest_sq_dist = tol*tol;

      // The nearest point across all four datasets wins; null datasets are skipped.
      List<DataSet> datasets = Arrays.asList(mainDataSet, selectedDataSet, 
                                             flaggedDataSet, flaggedSelectedDataSet);
      for (DataSet dataset : datasets) {
        if (dataset == null) continue;
        for (int ix = dataset.dataPoints()-1; ix>=0; --ix)
        {
          dataset.getPoint(ix, p);
          double dif_x = Math.abs(p[0] - mp.x);
          double dif_y = Math.abs(p[1] - mp.y);
        
          if (dif_x < tol && dif_y < tol)
          {
            double dsq = dif_x*dif_x + dif_y*dif_y;
            if (dsq < closest_sq_dist) {
              closest_sq_dist = dsq;
              closest_dataset = dataset;
              closest_ix = ix;
            }
          }
        }
      }
      
      if (closest_dataset != null)
      {
        // The smaller font applies while the panel is under 400 pixels wide; nothing here restores
        // it when the panel grows.
        if (!setPointInfoFontSizeAlready && getSize().width < 400)
        {
          /* reduce size of the point info font size if availabl screen width is small */
          pointInfoLabel.setFont(new Font(null, Font.PLAIN, 9));
        }
        // Values are recomputed from the spots with the same settings that plotted them, rather
        // than read from the dataset.
        int pix = pointIxLookupArrayForDataSet(closest_dataset).get(closest_ix);
        double x_val = quantValue(xSpotDatasByPointIx.get(pix), xQuantType, aggrMethod, subBgX, applyLogX);
        double y_val = quantValue(ySpotDatasByPointIx.get(pix), yQuantType, aggrMethod, subBgY, applyLogY);
        
        // Flag lists appear only for flagged points, with one flag per spot on each axis.
        String flags = isPointFlagged(pix) ? 
            " xflags=" + flagsString(xSpotDatasByPointIx.get(pix)) + 
            ", yflags=" + flagsString(ySpotDatasByPointIx.get(pix)) : "";
      
        pointInfoLabel.setText(x_val + "x/" + y_val + "y " + flags + " " + 
                               (geneIdsByPointIx.get(pix) != null ? geneIdsByPointIx.get(pix) : ""));
      } else {
        pointInfoLabel.setText("<no spot>");  
      }
      pointInfoLabel.repaint();
    } catch (Throwable t)
    {
      pointInfoLabel.setText("<no spot>");
    }
  }
  
  /**
   * Converts mouse pixels through the axes; the lasso and hover code treat the result as data
   * coordinates.
   */
  protected Point2D.Double dataPointFromMouseCoords(int mouse_x, int mouse_y)
  {
    double x = xAxis.getDouble(mouse_x);
    double y = yAxis.getDouble(mouse_y);
    
    return new Point2D.Double(x,y);
  }
  
  protected void complainNoPointsSelected()
  {
    JOptionPane.showMessageDialog
    (ArrayTrackDesk.getSharedInstance(), "For this function you must first select some points, by dragging a path around them.");
  }
  
  /**
   * Reads the marker definition from the class path through VolcanoPlot's class loader; on an I/O
   * failure it prints the error and returns null.
   */
  protected static Markers loadMarkers()
  {
    try {
      URL markerURL = VolcanoPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
    
      return new Markers(markerURL);
    } catch (IOException ioe) {
      System.err.println("Couldn't load markers: ");
      ioe.printStackTrace();
      return null;
    }
  }
  
  /**
   * Builds the y controls, a vs. label, then the x controls, so the bar reads y vs. x, followed by
   * the global toggles. Background subtraction starts on for both axes, and the log and visibility
   * checks copy the fields set in the constructor.
   */
  protected JToolBar createToolBar()
  {
    JToolBar tb = new JToolBar();

    yQuantPanel = new JPanel();
    yQuantPanel.setLayout(new BoxLayout(yQuantPanel, BoxLayout.Y_AXIS));
    tb.add(yQuantPanel);
    
    yQuantTypeCombo = new JComboBox();
    yQuantTypeCombo.setActionCommand(CHANGE_QUANT_TYPE_CMD);
    yQuantTypeCombo.addActionListener(this);
    yQuantTypeCombo.setAlignmentX(LEFT_ALIGNMENT);
    yQuantPanel.add(yQuantTypeCombo);
    
    subtractBackgroundsYCheck = new JCheckBox("subtract background");
    subBgY = true;
    subtractBackgroundsYCheck.setSelected(true);
    subtractBackgroundsYCheck.setToolTipText("Subtract backgrounds from y-axis channel values");
    subtractBackgroundsYCheck.setActionCommand(TOGGLE_SUBTRACT_BACKGROUNDS_CMD);
    subtractBackgroundsYCheck.addActionListener(this);
    subtractBackgroundsYCheck.setAlignmentX(LEFT_ALIGNMENT);
    yQuantPanel.add(subtractBackgroundsYCheck);
    
    applyLogYCheck = new JCheckBox(LOG_BASE_DESCR);
    applyLogYCheck.setSelected(applyLogY);
    applyLogYCheck.setActionCommand(TOGGLE_APPLY_LOG_CMD);
    applyLogYCheck.addActionListener(this);
    applyLogYCheck.setAlignmentX(LEFT_ALIGNMENT);
    yQuantPanel.add(applyLogYCheck);
    
    tb.add(new JLabel("- vs. -"));
    
    xQuantPanel = new JPanel();
    xQuantPanel.setLayout(new BoxLayout(xQuantPanel, BoxLayout.Y_AXIS));
    tb.add(xQuantPanel);
    
    // No listener is added to the x combo here; updateQuantTypePanels attaches it during setData.
    xQuantTypeCombo = new JComboBox();
    xQuantTypeCombo.setActionCommand(CHANGE_QUANT_TYPE_CMD);
    xQuantTypeCombo.setAlignmentX(LEFT_ALIGNMENT);
    xQuantPanel.add(xQuantTypeCombo);
    
    subtractBackgroundsXCheck = new JCheckBox("subtract backgrounds");
    subBgX = true;
    subtractBackgroundsXCheck.setSelected(true);
    subtractBackgroundsXCheck.setToolTipText("Subtract backgrounds from x-axis channel values");
    subtractBackgroundsXCheck.setActionCommand(TOGGLE_SUBTRACT_BACKGROUNDS_CMD);
    subtractBackgroundsXCheck.addActionListener(this);
    subtractBackgroundsXCheck.setAlignmentX(LEFT_ALIGNMENT);
    xQuantPanel.add(subtractBackgroundsXCheck);
    
    applyLogXCheck = new JCheckBox(LOG_BASE_DESCR);
    applyLogXCheck.setSelected(applyLogX);
    applyLogXCheck.setActionCommand(TOGGLE_APPLY_LOG_CMD);
    applyLogXCheck.addActionListener(this);
    applyLogXCheck.setAlignmentX(LEFT_ALIGNMENT);
    xQuantPanel.add(applyLogXCheck);
    
    tb.addSeparator();
    
    JPanel global_options_panel = new JPanel();
    tb.add(global_options_panel);
    global_options_panel.setLayout(new BoxLayout(global_options_panel, BoxLayout.Y_AXIS));
    
    showFlaggedCheck = new JCheckBox("show flagged");
    showFlaggedCheck.setSelected(showFlagged);
    showFlaggedCheck.setActionCommand(TOGGLE_FLAGGED_DATA_CMD);
    showFlaggedCheck.addActionListener(this);
    global_options_panel.add(showFlaggedCheck);
    
    showStatsCheck = new JCheckBox("show statistics");
    showStatsCheck.setSelected(showStats);
    showStatsCheck.setActionCommand(TOGGLE_STATS_CMD);
    showStatsCheck.addActionListener(this);
    global_options_panel.add(showStatsCheck);
    
    return tb;
  }
    
  /**
   * Creates the right-click menu and assigns the library item fields that setData and
   * actionPerformed use. The log base choices use their own listener instead of actionPerformed.
   */
  public JPopupMenu createDefaultPopupMenu()
  {
    final JPopupMenu popup_menu = new JPopupMenu();
    
    JMenu selected_points_menu = new JMenu("selected points");
    popup_menu.add(selected_points_menu);
    
    JMenu libs_menu = new JMenu("library searches");
    selected_points_menu.add(libs_menu);
    
    geneLibMenuItem = new JMenuItem("Gene Library");
    geneLibMenuItem.setIcon(ImageIcons.getGeneLibIcon());
    geneLibMenuItem.setActionCommand(LAUNCH_GENELIB_FOR_SELECTED_POINTS_CMD);
    geneLibMenuItem.addActionListener(this);
    libs_menu.add(geneLibMenuItem);
    
    pathwayLibMenuItem = new JMenuItem("Pathway Library");
    pathwayLibMenuItem.setIcon(ImageIcons.getPathwayLibIcon());
    pathwayLibMenuItem.addActionListener(this);
    pathwayLibMenuItem.setActionCommand(LAUNCH_PATHWAYLIB_FOR_SELECTED_POINTS_CMD);
    libs_menu.add(pathwayLibMenuItem);
    
    proteinLibMenuItem = new JMenuItem("Protein Library");
    proteinLibMenuItem.setIcon(ImageIcons.getProteinLibIcon());
    proteinLibMenuItem.addActionListener(this);
    proteinLibMenuItem.setActionCommand(LAUNCH_PROTEINLIB_FOR_SELECTED_POINTS_CMD);
    libs_menu.add(proteinLibMenuItem);
    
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
    bg.add(log2_mi);
    bg.add(log10_mi);
    bg.add(loge_mi);
    
    // The radio state reflects the current base; exact equality works because LOG_BASE is only
    // ever set to these constants.
    log2_mi.setSelected(LOG_BASE == 2);
    log10_mi.setSelected(LOG_BASE == 10);
    loge_mi.setSelected(LOG_BASE == Math.E);
    
    log_base_menu.add(log2_mi);
    log_base_menu.add(log10_mi);
    log_base_menu.add(loge_mi);
    
    // Updates the base, its label and its natural log together, since quantValue divides by
    // LN_OF_BASE and the titles use LOG_BASE_DESCR, then relabels both log checkboxes and
    // rebuilds. Example: with base 10, ln(1000)/ln(10) gives 3.
    ActionListener log_base_handler = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        if (ae.getSource() == log2_mi)
        {
          LOG_BASE = 2;
          LOG_BASE_DESCR = "log2";
          LN_OF_BASE = Math.log(LOG_BASE);
        } else if (ae.getSource() == log10_mi)
        {
          LOG_BASE = 10;
          LOG_BASE_DESCR = "log10";
          LN_OF_BASE = Math.log(LOG_BASE);
        } else if (ae.getSource() == loge_mi)
        {
          LOG_BASE = Math.E;
          LOG_BASE_DESCR = "ln";
          // ln(e) is 1, so it is set directly.
          LN_OF_BASE = 1;
        }
        
        applyLogXCheck.setText(LOG_BASE_DESCR);
        applyLogYCheck.setText(LOG_BASE_DESCR);
        
        regeneratePlot();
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
  }
  
  /**
   * options for the laoding spot data for the scatterplot functions
   */
  public static class ScatterPlotDataOpts
  {
    /**
     * Immutable options that promptGetScatterPlotDataOpts gathers and showScatterPlotAsync reads;
     * the filtering gene list is optional.
     */
    private String matchField;
    private boolean matchCaseSensitive;
    private SigGeneList filteringGeneList;
    private boolean excludeNegativelyFlaggedSpots;
    
    public ScatterPlotDataOpts(String match_field, boolean match_case_sensitive,
                               SigGeneList filtering_gene_list, boolean exclude_negatively_flagged_spots)
    {
      matchField = match_field;
      matchCaseSensitive = match_case_sensitive;
      filteringGeneList = filtering_gene_list;
      excludeNegativelyFlaggedSpots = exclude_negatively_flagged_spots;
    }
    
    public String getMatchField() {
      return matchField;
    }
    
    public boolean isMatchingCaseSensitive() {
      return matchCaseSensitive;
    }
    
    /**
     * Optional filtering gene list for the scatterplot
     */
    public SigGeneList getFilteringGeneList() {
      return filteringGeneList;
    }
    
    public boolean getExcludeNegativelyFlaggedSpots() {
      return excludeNegativelyFlaggedSpots;
    }
  }
  
  /**
   * Asynchronous as opposed to promptShowScatterPlot() 
   */
  public static void showScatterPlotAsync(final List<DbDataSetDescr> dset_descrs, final ScatterPlotDataOpts splot_opts)
  {
    // Exactly two descriptors are required: the first becomes x and the second y.
    if (dset_descrs.size() != 2) {
        throw new IllegalArgumentException("Expected two datasets for scatterplot");	
    }
    
    if (splot_opts == null) {
    	throw new IllegalArgumentException("Scatterplot options are required.");
    }
    
    final DbDataSetDescr x_dset_descr = dset_descrs.get(0);
    final DbDataSetDescr y_dset_descr = dset_descrs.get(1);
    final String match_field = splot_opts.getMatchField();
    final boolean match_case_sensitive = splot_opts.isMatchingCaseSensitive();
    final SigGeneList genelist_filter = splot_opts.getFilteringGeneList();
    final boolean exclude_negatively_flagged_spots = splot_opts.getExcludeNegativelyFlaggedSpots();
    

    // A non-modal progress dialog is shown before the worker starts; the loader reports to it, and
    // the finally block closes it on every outcome.
    final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Exporting Matches", false);
        
    prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
    prog_dlg.setVisible(true);
  
    // Loading runs off the event thread so the interface stays responsive, while the plot itself
    // is built inside invokeLater because Swing components belong on the event thread.
    new Thread() {
        public void run() {
          try {
            // Both datasets are matched by the chosen field, optionally limited by the gene list;
            // each dataset's spot list lines up with the gene id list, which gives the point
            // index.
            final GeneMatchedData matched_data = GeneMatchedDataProducer.loadGeneMatchedData
              (dset_descrs, match_field, match_case_sensitive, Pair.make(genelist_filter, match_field), prog_dlg);
      		
            // A plot needs matched spots on both sides; otherwise an information dialog is posted.
            if (matched_data.getSpotDataByGeneIdIndex(x_dset_descr).size() > 0 && 
                matched_data.getSpotDataByGeneIdIndex(y_dset_descr).size() > 0)
            {
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  // The exclude option maps to show_unflagged_data_only, so flagged spots are
                  // hidden rather than removed, and no points are excluded.
                  GeneMatchedScatterPlot plot = new GeneMatchedScatterPlot(matched_data.getGeneIdsType(),
                                                                           matched_data.getGeneIds(), 
                                                                           x_dset_descr, 
                                                                           matched_data.getSpotDataByGeneIdIndex(x_dset_descr),
                                                                           y_dset_descr, 
                                                                           matched_data.getSpotDataByGeneIdIndex(y_dset_descr),
                                                                           exclude_negatively_flagged_spots, null);
                  plot.setPreferredSize(new Dimension(700, 600));
                  ArrayTrackDesk.getSharedInstance().showComponentInFrame(plot, x_dset_descr.hybName() + " vs. " + y_dset_descr.hybName()); 
                }
              });
            } else {
              Utils.postDialog("No data found for data matched by " + match_field, "No Data", JOptionPane.INFORMATION_MESSAGE);
            }
          } catch (SQLException se) {
            se.printStackTrace();
            // Database errors are printed and reported, a user cancel ends silently, and in either
            // case the finally block closes the progress dialog.
            Utils.postDialog("There was an error fetching the data from the database:\n" + se, "Error", JOptionPane.ERROR_MESSAGE);    
          } catch (UserCanceledException uce) {
          } finally {
            prog_dlg.postClose();
          }
        }
      }.start();
  }
   
  /**
   * Put up the dialogs to select the matching options for the scatterplot, then generate the
   * plot. This method is EventThread safe.
   */
  public static void promptShowScatterPlot(List<DbDataSetDescr> dset_descrs) {
    
      // A null result means the user cancelled, so nothing is loaded.
      ScatterPlotDataOpts splot_opts = promptGetScatterPlotDataOpts(dset_descrs);
      if (splot_opts != null) {
        showScatterPlotAsync(dset_descrs, splot_opts);
      }
  }
  
  /**
   * Get spot matching options from the user for a dataframework scatterplot
   *
   */
  public static ScatterPlotDataOpts promptGetScatterPlotDataOpts(List<DbDataSetDescr> dset_descrs) 
  {
    // Builds one options panel with the match field, case sensitivity, the exclude-flagged choice
    // and the gene list filter; returns null unless the user picks OK.
    JPanel opts_pnl = new JPanel();
    opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));

    /* panel for match by option */
    final JComboBox match_field_combo = new JComboBox(SpotGeneIds.getMatchableSpotFields());
    JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
    flow_pnl.add(new JLabel("Match spots by: "));
    flow_pnl.add(match_field_combo);
    // REFSEQ is preselected; a non-editable combo ignores the request if the field list lacks that
    // entry.
    match_field_combo.setSelectedItem("REFSEQ");
    final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
    // Defaults are case sensitive on and exclude flagged off.
    case_sensitive_check.setSelected(true);
    flow_pnl.add(case_sensitive_check);
    opts_pnl.add(flow_pnl);
    
    flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JCheckBox exclude_flagged_check = new JCheckBox("Exclude spots flagged as bad");
    flow_pnl.add(exclude_flagged_check);
    opts_pnl.add(flow_pnl);
    
    /* add opton to select filtering gene list for the scatterplot */
    flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final SigGeneListFilterPanel gl_sel_pnl = new SigGeneListFilterPanel(dset_descrs, SigGeneListFilterPanel.SourcesOption.DB_ONLY, null, null, false);
    flow_pnl.add(gl_sel_pnl);
    opts_pnl.add(flow_pnl);
    
    int choice = JOptionPane.showOptionDialog
      (ArrayTrackDesk.getSharedInstance(), opts_pnl, "Select Gene Matching Options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
    if (choice != JOptionPane.OK_OPTION) {
      return null;
    }

    final String match_field = (String)match_field_combo.getSelectedItem();
    final boolean match_case_sensitive = case_sensitive_check.isSelected();
    SigGeneList genelist_filter = gl_sel_pnl.getSelectedGeneList();
    
    final boolean exclude_negatively_flagged_spots = exclude_flagged_check.isSelected();
    
    return new ScatterPlotDataOpts(match_field, match_case_sensitive, genelist_filter, exclude_negatively_flagged_spots);
  }
}
