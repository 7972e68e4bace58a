/*
 * Shows one two-channel ArrayData in a Graph2D, either as log channel 1 against log channel 2 or
 * as an MA plot (log geometric mean against log ratio). setData does the whole rebuild: it sorts
 * the spots into four DataSets (unflagged or flagged, unselected or selected) and fills parallel
 * IntVectors that map each plotted point back to its spot index. Toolbar toggles, popup commands,
 * the log base menu, selection changes and plot type changes all end in setData, mostly through
 * regeneratePlot. A drag records a path in screen and data coordinates, and the mouse release
 * selects the points inside the data path. The toolbar and popup menu must exist before setData
 * first runs, because setData writes to their components.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeData;
import NCTR.app.arraytrack.vs2.ChipLibraryTableAction;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.normalization.methods.LowessNormalizer;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.database.TableEdit;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.util.IntVector;
import NCTR.util.ParamDescr;
import NCTR.util.ParamEntryPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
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
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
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

/**	GUI component for viewing dual-label (i.e. two-channel) array 
 *data, in plain or MA-style scatterplot format. */
public class ArrayDataScatterPlot extends JPanel
				implements IArrayDataView, MouseListener, MouseMotionListener, ActionListener
	{
	
	/**
	 * Rebuilt by setData: its datasets and axes are detached and created again on every call.
	 */
	Graph2D xyPlot;
	ArrayData arrayData;
	/**
	 * Both arrays are null (no spot excluded or selected) or exactly numSpots() long, which
	 * setData checks; true marks the spot.
	 */
	boolean[] isSpotExcluded;
	boolean[] isSpotSelected;
	
	/**
	 * Any of these is null when its category has no plottable point, so code that walks them must
	 * allow for null.
	 */
	DataSet mainDataSet, selectedDataSet, flaggedDataSet, flaggedSelectedDataSet;
	DataSet lowessCurveDataSet;
	/**
	 * Entry i of each vector is the ArrayData spot index of point i in the matching DataSet;
	 * setData fills both in the same loop so they stay in step.
	 */
	IntVector arrayDataIxForMainDataSetIx;
	IntVector arrayDataIxForSelectedDataSetIx;
	IntVector arrayDataIxForFlaggedDataSetIx;
	IntVector arrayDataIxForFlaggedSelectedDataSetIx;

	Axis xAxis, yAxis;
	/**
	 * Only used for the MA plot; adjustAxesRanges then pins the y axis to [amPlotYAxisMin,
	 * amPlotYAxisMax], so M values outside -10..10 fall off the plot.
	 */
	boolean constrainAMPlotYAxisRange;
	double amPlotYAxisMin = -10, amPlotYAxisMax = 10; // use these numbers if constraining to some extent
	boolean forceOriginVisible;
	
	/**
	 * NaN means no user override for that bound; the "Set ranges" dialog stores parsed values here
	 * and adjustAxesRanges applies them last.
	 */
	double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
	
	/**
	 * These three must change together: a log is computed as ln(x) / LN_OF_BASE, e.g. ln(8) /
	 * ln(2) = 3 in base 2, and LOG_BASE_DESCR prefixes the axis titles.
	 */
	double LOG_BASE = 2;
	String LOG_BASE_DESCR = "log2"; // log10, ln, whatever
	double LN_OF_BASE = Math.log(LOG_BASE);
	
	/**
	 * Compared by reference (==) with the two constants; values come only from those constants or
	 * from combo items that are those same String objects.
	 */
	String plotType; // LOG_CHANNELS_PLOTTYPE or LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE
	boolean subtractBackgrounds;
	boolean showFlagged, showLowessCurveForAMPlot;
	/**
	 * Null until the user confirms the lowess dialog; while null, the session defaults from
	 * getDefaultLowessParams() are used.
	 */
	List<ParamDescr> userSuppliedLowessParams;
	
	JLabel spotInfoLabel;
	boolean setSpotInfoFontSizeAlready;
	JLabel statsLabel;
	boolean showStats;

	JCheckBox subtractBackgroundsCheck;
	JCheckBox showFlaggedCheck;
	JComboBox plotTypeCombo;
	
	/**
	 * Enabled or disabled by setData according to the data's gene ids, spot ids and database data
	 * set id, so they must be created before the first setData call.
	 */
	JMenuItem
	geneLibMenuItem, pathwayLibMenuItem, proteinLibMenuItem, chipLibMenuItem,
	showDataMenuItem, reverseAxesMenuItem, barChartMenuItem;
	JCheckBoxMenuItem showLowessCurveCheck;
	JMenuItem adjustLowessParamsMenuItem;
	JCheckBoxMenuItem constrainAMPlotYAxisCheck, forceOriginVisibleCheck;
	
	JPopupMenu popupMenu;
	/**
	 * Two copies of one drag: mouseDragPath in pixels for drawing, dataDragPath in data units for
	 * hit-testing the points.
	 */
	GeneralPath mouseDragPath, dataDragPath;
	/**
	 * Indices into the static Markers set; the short constructor passes 8 for unflagged and 5 for
	 * flagged points.
	 */
	int unflaggedMarkerStyle, flaggedMarkerStyle;
	/**
	 * Each of the four DataSets gets its own color, so selection and flag status show at a glance.
	 */
	Color markerColor = Color.BLACK, selectedMarkerColor = Color.RED,
		flaggedMarkerColor = Color.LIGHT_GRAY, flaggedSelectedMarkerColor = Color.PINK;
	
	/**
	 * actionPerformed tests commands with ==, so each component must be given these exact
	 * constants through setActionCommand.
	 */
	public static final String PRINT_CMD = "print";
	public static final String TOGGLE_FLAGGED_DATA_CMD = "toggleflagged";
	public static final String LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD = "launchgenelib";
	public static final String LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD = "launchpathwaylib";
	public static final String LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD = "launchproteinlib";
	public static final String LAUNCH_CHIPLIB_FOR_SELECTED_SPOTS_CMD = "launchchiplib";
	public static final String SAVE_IMAGE_CMD = "saveimg";
	public static final String SHOW_DATA_FOR_SELECTED_SPOTS_CMD = "showdataforsel";
	public static final String SEARCH_FOR_GENES_CMD = "searchforgenes";
	public static final String REVERSE_AXES_CMD = "revaxes";
	public static final String CHANGE_PLOTTYPE_CMD = "changeplottype";
	public static final String SHOW_BARCHART_FOR_SELECTED_SPOTS_CMD = "showchartforsel";
	public static final String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = "selectinothers";
	public static final String TOGGLE_LOWESS_CURVE_CMD = "togglelowesscurve";
	public static final String ADJUST_LOWESS_PARAMS_CMD = "adjlowessparams";
	public static final String TOGGLE_CONSTRAIN_AMPLOT_YAXIS_RANGE_CMD = "toggleconstrainyaxisrange";
	public static final String TOGGLE_SUBTRACT_BACKGROUNDS_CMD = "subbgstoggle";
	public static final String TOGGLE_FORCE_ORIGIN_VISIBLE_CMD = "zerooriginforsplottoggle";
	public static final String NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD = "newvawithsameselspots";
	public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";
	
	/**
	 * These two strings are also the plotTypeCombo items, which keeps the reference comparisons on
	 * plotType valid.
	 */
	public static final String LOG_CHANNELS_PLOTTYPE = "scatterplot";
	public static final String LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE = "MA plot";
	
	
	// Static constructor and fields
	static Markers graphMarkers;
	/**
	 * Loads the marker shapes once per class from the classpath; if reading fails the error is
	 * printed and graphMarkers stays null.
	 */
	static
		{
		try
			{ 
			URL markerURL = ArrayDataScatterPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
			graphMarkers = new Markers(markerURL);
			} 
		catch (IOException ioe)
			{ System.err.println("Couldn't load markers: "); ioe.printStackTrace(); }
		}
	
	/*-----------------------------------*/
	public ArrayDataScatterPlot(ArrayData a_data, String plot_type, boolean[] spots_to_exclude)
		{
		// Shows flagged spots and uses marker styles 8 (unflagged) and 5 (flagged).
		this(a_data, false, plot_type, spots_to_exclude, 8, 5);
		}
		
	/*-----------------------------------*/
	public ArrayDataScatterPlot(ArrayData a_data,
				boolean show_unflagged_data_only, String plot_type, boolean[] is_spot_excluded,
				int marker_style, int flagged_marker_style)
		{
		// Order matters here: createToolBar and createDefaultPopupMenu assign the fields that
		// setData touches, and the IntVectors must exist before setData resizes them; mouse
		// listeners are attached only once data and axes exist.
		super(new BorderLayout());
		plotType = plot_type;
		showFlagged = !show_unflagged_data_only;
		showLowessCurveForAMPlot = false;
		subtractBackgrounds = true;
		constrainAMPlotYAxisRange = true;
		forceOriginVisible = true;

		this.add(xyPlot = new Graph2D(), BorderLayout.CENTER);
		xyPlot.setMarkers(graphMarkers);
		// Grid off; zerocolor applies to the zero line, which setData turns on only for the MA
		// plot.
		xyPlot.drawgrid = false;
		xyPlot.zerocolor = Color.GRAY;
		JPanel north_panel = new JPanel(new BorderLayout());
		north_panel.add(createToolBar(), BorderLayout.NORTH);
		north_panel.add(spotInfoLabel = new JLabel("<no spot>"), BorderLayout.SOUTH);
		spotInfoLabel.setBackground(Color.WHITE);
		this.add(north_panel, BorderLayout.NORTH);
		statsLabel = new JLabel();
		this.add(statsLabel, BorderLayout.SOUTH);
		showStats = true;
		
		arrayDataIxForMainDataSetIx = new IntVector();
		arrayDataIxForSelectedDataSetIx = new IntVector();
		arrayDataIxForFlaggedDataSetIx = new IntVector();
		arrayDataIxForFlaggedSelectedDataSetIx = new IntVector();
		
		unflaggedMarkerStyle = marker_style;
		flaggedMarkerStyle = flagged_marker_style;
		this.setBackground(Color.white);
		setPopupMenu(createDefaultPopupMenu());
		mouseDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		dataDragPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		
		// First build, with no spots selected.
		setData(new ArrayData[] { a_data }, is_spot_excluded, null);
		xyPlot.addMouseListener(this);
		xyPlot.addMouseMotionListener(this);
		
		} // end constructor
	
	/*-----------------------------------*/
	public ArrayData getArrayData() { return arrayData; }
	
	/*-----------------------------------*/
	public ArrayTypeData getArrayTypeData() { return arrayData.arrayTypeData(); }
	
	/*-----------------------------------*/
	public String getArrayType() { return arrayData.arrayTypeData().arrayTypeName(); }
	
	/*-----------------------------------*/
	public final ArrayData[] getData() { return new ArrayData[] { getArrayData() }; }
	
	/*-----------------------------------*/
	public void setData(ArrayData[] array_datas, boolean[] is_spot_excluded, boolean[] is_spot_selected)
		{
		// Exactly one data set is accepted, and it needs channel 2 because both plot types combine
		// two channels.
		if (array_datas == null || array_datas.length != 1)
			throw new IllegalArgumentException("ArrayDataScatterPlot expects exactly one array data in call to setData()");
		
		ArrayData a_data = array_datas[0];
		if (!a_data.hasChannel(2))
			throw new IllegalArgumentException("Scatter plot panel requires two-channel array data: this array has no channel 2.");
		if (is_spot_excluded != null && is_spot_excluded.length != a_data.numSpots())
			throw new IllegalArgumentException("Array of spots to exclude does not match data set size");
		if (is_spot_selected != null && is_spot_selected.length != a_data.numSpots())
			throw new IllegalArgumentException("Array of selected spots does not match data set size");
	
		this.arrayData = a_data;
		this.isSpotExcluded = is_spot_excluded;
		this.isSpotSelected = is_spot_selected;
		
		// Gene, pathway and protein lookups all start from gene ids, so they need ids and a known
		// id type.
		geneLibMenuItem.setEnabled(this.arrayData.hasGeneIds() && this.arrayData.geneIdsType() != null);
		pathwayLibMenuItem.setEnabled(this.arrayData.hasGeneIds() && this.arrayData.geneIdsType() != null);
		proteinLibMenuItem.setEnabled(this.arrayData.hasGeneIds() && this.arrayData.geneIdsType() != null);
		showDataMenuItem.setEnabled(this.arrayData.databaseDataSetId() != null &&
							this.arrayData.hasSpotIds()); // spot ids are required because that's how we do the db query
		// Backgrounds are subtracted only when the user flag is on and both channels have
		// backgrounds; the flag can stay on for data without backgrounds.
		boolean sub_bg = subtractBackgrounds && this.arrayData.hasBackground(1)
				&& this.arrayData.hasBackground(2);
		// The checkbox is hidden unless both channels have backgrounds, and revalidate lays the
		// toolbar out again after that change.
		if (subtractBackgroundsCheck != null)
			{
			subtractBackgroundsCheck.setVisible(this.arrayData.hasBackground(1)
				&& this.arrayData.hasBackground(2));
			subtractBackgroundsCheck.revalidate();
			}
			
		// count up the number of loggable values so we can construct the arrays we need
		int main_count = 0, selected_count = 0, flagged_count = 0, flagged_selected_count = 0;
		// First pass counts each category to size the arrays; a spot is flagged when flags() < 0.
		// The counts are upper bounds, since the second pass drops spots whose logs are not
		// finite.
		for (int src_ix=arrayData.numSpots()-1; src_ix >= 0; --src_ix)
			{
			if (isSpotExcluded != null && isSpotExcluded[src_ix])
				continue;
			boolean spot_is_flagged = (arrayData.flags(src_ix) < 0);
			boolean spot_is_selected = (isSpotSelected != null && isSpotSelected[src_ix]);
			if (!spot_is_flagged)
				{ if (!spot_is_selected) ++main_count; else ++selected_count; }
			else
				{ if (!spot_is_selected) ++flagged_count; else ++flagged_selected_count; }
			}
		// allocate arrays for xy coords to be stored in
		double[] main_xy_data = new double[2*main_count];
		// Selected data is allocated only when some spot is selected, flagged data only when
		// flagged spots are shown; the second pass skips hidden flagged spots, so the null arrays
		// are never written.
		double[] selected_xy_data = (isSpotSelected!=null && selected_count>0)? new double[2*selected_count]: null;
		double[] flagged_xy_data = (showFlagged)? new double[2*flagged_count]: null;
		double[] flagged_selected_xy_data = (showFlagged)? new double[2*flagged_selected_count]: null;
		// Sized to the upper bounds so set(ix, ...) in the second pass stays in range; they are
		// shrunk to the real counts afterwards.
		arrayDataIxForMainDataSetIx.setSize(main_count);
		arrayDataIxForSelectedDataSetIx.setSize(selected_count);
		arrayDataIxForFlaggedDataSetIx.setSize(showFlagged? flagged_count: 0);
		arrayDataIxForFlaggedSelectedDataSetIx.setSize(showFlagged? flagged_selected_count: 0);
		
		int unloggable_data_count = 0;
		int main_dataset_ix = 0, selected_dataset_ix = 0, flagged_dataset_ix = 0, flagged_selected_dataset_ix = 0;
		// Walks spots in the same descending order as the first pass, so each DataSet lists its
		// points from high spot index to low.
		for (int src_ix=arrayData.numSpots()-1; src_ix >= 0; --src_ix)
			{
			if (isSpotExcluded != null && isSpotExcluded[src_ix])
				continue;
			boolean spot_is_flagged = (arrayData.flags(src_ix) < 0);
			boolean spot_is_selected = (isSpotSelected != null && isSpotSelected[src_ix]);
			
			if (spot_is_flagged && !showFlagged)
				continue;
			double ch1 = (double) arrayData.channel(1, src_ix);
			double ch2 = (double) arrayData.channel(2, src_ix);
			
			// Raw values minus backgrounds; this can reach zero or below, which the log step below
			// turns into a skipped spot.
			if (sub_bg)
				{
				ch1 -= arrayData.background(1, src_ix);
				ch2 -= arrayData.background(2, src_ix);
				}
			
			double val1, val2;
			// Scatterplot: x = log(ch1), y = log(ch2). With ch1 = 1024 and ch2 = 256 in base 2
			// this gives (10, 8); a channel of 0 or below gives -Infinity or NaN.
			if (plotType == LOG_CHANNELS_PLOTTYPE)
				{
				val1 = Math.log(ch1) / LN_OF_BASE;
				val2 = Math.log(ch2) / LN_OF_BASE;
				}
			else if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE)
				{
				// if either one is negative, we get Infinity or NaN
				if (ch1 < 0 || ch2 < 0)
					{ val1 = val2 = Double.NaN; }
				else
					{
					// A = half the log of the product. With ch1 = 1024 and ch2 = 256, A = 0.5 *
					// log2(262144) = 9 and M = log2(4) = 2; a zero channel makes A -Infinity, or M
					// infinite, and the check below drops the spot.
					val1 = 0.5d * (Math.log(ch1 * ch2) / LN_OF_BASE); // A value
					val2 = (Math.log(ch1 / ch2) / LN_OF_BASE); // M value
					}
				}
			else
				throw new RuntimeException("Unrecognized plot type");
			
			// skip this spot if either of the log values is infinite or NaN
			// (e.g. a channel is 0 or negative after background subtraction)
			if (Double.isInfinite(val1) || Double.isNaN(val1) || Double.isInfinite(val2) || Double.isNaN(val2))
				{ ++unloggable_data_count; continue; }
			
			// put the values into the arrays
			if (!spot_is_flagged)
				{
				if (!spot_is_selected)
					{
					main_xy_data[2*main_dataset_ix] = val1;
					main_xy_data[2*main_dataset_ix+1] = val2;
					arrayDataIxForMainDataSetIx.set(main_dataset_ix, src_ix);
					++main_dataset_ix;
					}
				else
					{
					selected_xy_data[2*selected_dataset_ix] = val1;
					selected_xy_data[2*selected_dataset_ix+1] = val2;
					arrayDataIxForSelectedDataSetIx.set(selected_dataset_ix, src_ix);
					++selected_dataset_ix;
					}
				}
			else
				{ // spot is flagged
				if (!spot_is_selected)
					{
					flagged_xy_data[2*flagged_dataset_ix] = val1;
					flagged_xy_data[2*flagged_dataset_ix+1] = val2;
					arrayDataIxForFlaggedDataSetIx.set(flagged_dataset_ix, src_ix);
					++flagged_dataset_ix;
					}
				else
					{
					flagged_selected_xy_data[2*flagged_selected_dataset_ix] = val1;
					flagged_selected_xy_data[2*flagged_selected_dataset_ix+1] = val2;
					arrayDataIxForFlaggedSelectedDataSetIx.set(flagged_selected_dataset_ix, src_ix);
					++flagged_selected_dataset_ix;
					}
				} // end if spot is flagged
			} // end for each spot
		
		// Reset the size of the helper arrays in case the estimated number was wrong
		// (due to unloggable points, say).
		arrayDataIxForMainDataSetIx.setSize(main_dataset_ix);
		arrayDataIxForSelectedDataSetIx.setSize(selected_dataset_ix);
		arrayDataIxForFlaggedDataSetIx.setSize(flagged_dataset_ix);
		arrayDataIxForFlaggedSelectedDataSetIx.setSize(flagged_selected_dataset_ix);	
		
		// Clears the old plot; nulling the fields keeps arrayIndexLookupArrayForDataSet and
		// mouseMoved from matching DataSets that are no longer shown.
		xyPlot.detachDataSets();
		xyPlot.detachAxes();
		flaggedSelectedDataSet = flaggedDataSet = selectedDataSet = mainDataSet = null;
		
		// Create two axes and fill 'em
		xAxis = xyPlot.createAxis(5);
		yAxis = xyPlot.createAxis(2);
		// Each DataSet is created only when it has points, and each is attached to both axes so it
		// counts toward their ranges.
		if (arrayDataIxForMainDataSetIx.size() > 0)
			{
			mainDataSet = xyPlot.loadDataSet(main_xy_data, arrayDataIxForMainDataSetIx.size());
			mainDataSet.linestyle = 0;
			mainDataSet.marker = unflaggedMarkerStyle;
			mainDataSet.markerscale = 1;
			mainDataSet.markercolor = markerColor;
			xAxis.attachDataSet(mainDataSet); yAxis.attachDataSet(mainDataSet);
			}
		
		if (arrayDataIxForFlaggedDataSetIx.size() > 0)
			{
			flaggedDataSet = xyPlot.loadDataSet(flagged_xy_data, arrayDataIxForFlaggedDataSetIx.size());
			flaggedDataSet.linestyle = 0;
			flaggedDataSet.marker = flaggedMarkerStyle;
			flaggedDataSet.markerscale = 1;
			flaggedDataSet.markercolor = flaggedMarkerColor;
			xAxis.attachDataSet(flaggedDataSet); yAxis.attachDataSet(flaggedDataSet);
			}
		if (arrayDataIxForSelectedDataSetIx.size() > 0)
			{
			selectedDataSet = xyPlot.loadDataSet(selected_xy_data, arrayDataIxForSelectedDataSetIx.size());
			selectedDataSet.linestyle = 0;
			selectedDataSet.marker = unflaggedMarkerStyle;
			selectedDataSet.markerscale = 1;
			selectedDataSet.markercolor = selectedMarkerColor;
			xAxis.attachDataSet(selectedDataSet); yAxis.attachDataSet(selectedDataSet);
			}
		if (arrayDataIxForFlaggedSelectedDataSetIx.size() > 0)
			{
			flaggedSelectedDataSet = xyPlot.loadDataSet(flagged_selected_xy_data, arrayDataIxForFlaggedSelectedDataSetIx.size());
			flaggedSelectedDataSet.linestyle = 0;
			flaggedSelectedDataSet.marker = flaggedMarkerStyle;
			flaggedSelectedDataSet.markerscale = 1;
			flaggedSelectedDataSet.markercolor = flaggedSelectedMarkerColor;
			xAxis.attachDataSet(flaggedSelectedDataSet); yAxis.attachDataSet(flaggedSelectedDataSet);
			}
		// The lowess curve is rebuilt only for an MA plot with the curve switched on; otherwise
		// the field is cleared, because detachDataSets already removed the old curve.
		if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE && showLowessCurveForAMPlot)
			addLowessCurveDataSet();
		else
			lowessCurveDataSet = null;
			
		// Generate axis labels
		String x_title = null, y_title = null;
		// Scatterplot titles add the sample description only when it exists and differs from the
		// label, e.g. label "Cy5" with description "liver" gives "log2 Cy5: liver".
		if (plotType == LOG_CHANNELS_PLOTTYPE)
			{
			xyPlot.drawzero = false;
			String maybe_sample1_descr = (arrayData.sampleDescr(1) != null &&
				!arrayData.sampleDescr(1).equals(arrayData.labelName(1))) ?
				(": " + arrayData.sampleDescr(1)): "";
			String maybe_sample2_descr = (arrayData.sampleDescr(2) != null &&
				!arrayData.sampleDescr(2).equals(arrayData.labelName(2))) ?
				(": " + arrayData.sampleDescr(2)): "";
			x_title = LOG_BASE_DESCR + " " + arrayData.labelName(1) + maybe_sample1_descr;
			y_title = LOG_BASE_DESCR + " " + arrayData.labelName(2) + maybe_sample2_descr;
			}
		else if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE)
			{
			// The MA plot turns on the zero line so M = 0 (equal channels) is visible.
			xyPlot.drawzero = true;
			x_title = LOG_BASE_DESCR + "(sqrt(" + arrayData.labelName(1) + "*" + arrayData.labelName(2) + "))";
			y_title = LOG_BASE_DESCR + "(" + arrayData.labelName(1) + "/" + arrayData.labelName(2) + ")";
			}
		
		xAxis.setTitleText(x_title);
		yAxis.setTitleText(y_title);
		// Ranges are set after all DataSets are attached, so they start from the full data before
		// constraints and overrides apply.
		adjustAxesRanges();
		xyPlot.repaint();
		if (showStats)
			updateStats();
		
		} // end setData()
	
	/*-----------------------------------*/
	/** Selects the points in this view corresponding to the
	points with the specified spot_ids, return the number
	of points that were actually selected. */
	public int hilightSpotIds(Set spot_ids)
		{
		// Adds to the current selection: spots already selected stay selected, and only newly
		// matched spots count. An empty set returns 0 without a rebuild.
		if (spot_ids == null)
			throw new IllegalArgumentException("spot_ids required");
		int count = 0;
		if (spot_ids.size() > 0)
			{
			// get a boolean[] where all the spots that were already selected are selected
			// and all the already-unselected spots are unselected
			boolean[] spot_selected = getSpotSelectionArray();
			// Matching boxes each spot id as a Long, so the set must hold Long values to match.
			for (int ix=spot_selected.length-1; ix >= 0; --ix)
				{
				if (spot_selected[ix]) // already selected
					continue;
				if (spot_ids.contains(new Long(arrayData.spotId(ix))))
					{ spot_selected[ix] = true; ++count; } // turn on selection flag for this one spot
				} // end for each spot
			// The rebuild uses the combined array, so the selection now shown includes the new
			// spots.
			setData(new ArrayData[] { arrayData }, isSpotExcluded, spot_selected);
			} // end if there is at least one spot to hilight (select)
		return count;
		} // end hilightSpotIds()
	
	/*-----------------------------------*/
	/** Returns a set of (Long) ids of all the spots that are currently
	selected (regardless of their 'flagged' status) in this plot. ID's will not
	be null. If the underlying data doesn't have spot ids, this method returns
	null (as opposed to an empty set). The returned set can be modified at will. */
	public Set<Long> getSelectedSpotIds()
		{
		// Spot ids come from the array type data; the result covers selected flagged spots only
		// while flagged spots are shown, as it is built from getSelectedArrayDataIndexes.
		ArrayTypeData arraytype_data = getArrayTypeData();
		if (!arraytype_data.hasSpotIds())
			return null;
		IntVector aixs = getSelectedArrayDataIndexes();
		Set<Long> spot_ids = new HashSet<Long>(aixs.size());
		for (int i=aixs.size()-1; i >= 0; --i)
			spot_ids.add(new Long(arraytype_data.spotId(aixs.get(i))));
		return spot_ids;
		}
	
	/*-----------------------------------*/
	/** Takes the current member data and "actual" stuff and regenerates all
	the XY data sets and axes. */
	public void regeneratePlot()
		{
		// Rebuilds from the current fields, e.g. after a toggle or a log base change.
		setData(new ArrayData[] { arrayData }, isSpotExcluded, isSpotSelected);
		}
	
	/*-----------------------------------*/
	/*  Forces the axes ranges into their constraining values.  This should be
	 * called everytime the data set changes or one of the constraints changes.
	 */
	protected void adjustAxesRanges()
		{
		// Order: start from resetRange, pin the MA y range, widen to include 0 if requested, apply
		// user overrides, then keep min below max. E.g. A values 6..14 with forceOriginVisible
		// give x from 0 to 14; user bounds x 5..3 become 2..3.
		xAxis.resetRange(); yAxis.resetRange();
		if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE && constrainAMPlotYAxisRange)
			{
			yAxis.minimum = amPlotYAxisMin;
			yAxis.maximum = amPlotYAxisMax;
			}
		if (forceOriginVisible)
			{
			if (xAxis.minimum > 0) xAxis.minimum = 0;
			if (xAxis.maximum < 0) xAxis.maximum = 0;
			if (yAxis.minimum > 0) yAxis.minimum = 0;
			if (yAxis.maximum < 0) yAxis.maximum = 0;
			}				
		
		// user-specified ranges override the computed ones
		if (!Double.isNaN(xAxisMin)) xAxis.minimum = xAxisMin;
		if (!Double.isNaN(xAxisMax)) xAxis.maximum = xAxisMax;
		if (!Double.isNaN(yAxisMin)) yAxis.minimum = yAxisMin;
		if (!Double.isNaN(yAxisMax)) yAxis.maximum = yAxisMax;
		
		// In case user-specified ranges somehow make the range negative or zero,
		// fix it.
		if (xAxis.minimum >= xAxis.maximum)
			xAxis.minimum = xAxis.maximum - 1;
		if (yAxis.minimum >= yAxis.maximum)
			yAxis.minimum = yAxis.maximum - 1;
			
		xyPlot.repaint();
		}
		
	/*-----------------------------------*/
	public void promptSetAxesRanges() 
		{
		
		} // end promptSetAxesRanges()
		
	/*-----------------------------------*/
	public void setStatsVisible(boolean show_stats)
		{
		// Hiding the label does not stop the plot updating; updateStats runs again when it is
		// shown, so the text is current.
		this.showStats = show_stats;
		statsLabel.setVisible(showStats);
		if (showStats && arrayData != null) updateStats();
		} // end setStatsVisible(boolean)
				
	/*-----------------------------------*/
	public void updateStats()
		{
		// Stats follow the same exclusion, background and flagged settings as the plot.
		statsLabel.setText(Utils.getStatsHtml(arrayData, isSpotExcluded, subtractBackgrounds, !showFlagged));
		}
		
	/*-----------------------------------*/
	public void setSelectedArrayDataIndexes(IntVector sel_ixs)
		{
		// Turns an index list into a boolean array sized numSpots(); an index outside that range
		// throws ArrayIndexOutOfBoundsException.
		boolean[] is_spot_selected = new boolean[arrayData.numSpots()];
		for (int i=sel_ixs.size()-1; i >= 0; --i) is_spot_selected[sel_ixs.get(i)] = true;
		setSelectedArrayDataIndexes(is_spot_selected);
		}
	
	/*-----------------------------------*/
	public void setSelectedArrayDataIndexes(boolean[] is_selected)
		{
		// Replaces the whole selection and rebuilds the plot.
		setData(new ArrayData[] { arrayData }, isSpotExcluded, is_selected);
		}
		
	/*-----------------------------------*/
	public void addLowessCurveDataSet()
		{
		// Allowed only for the MA plot, because the curve is M fitted against A.
		if (plotType != LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE)
			throw new RuntimeException("Can only add lowess curve to MA style plot");
		LowessNormalizer lowess = new LowessNormalizer();
		Map<String,Object> param_vals = null;
		// Parameters come from the user's own values, otherwise from the session defaults; if
		// loading the defaults fails, the error is printed and the normalizer keeps its own
		// settings.
		if (userSuppliedLowessParams != null)
			param_vals = ParamEntryPanel.valuesMapForParams(userSuppliedLowessParams);
		else try
			{
			List<ParamDescr> global_default_params = ArrayTrackDesk.getSharedInstance().getDefaultLowessParams();
			if (global_default_params != null)
				param_vals = ParamEntryPanel.valuesMapForParams(global_default_params);
			}
		catch (Exception e)
			{
			System.err.println("Error trying to get default lowess params from database: " + e + "\nParams will default.");
			}
		if (param_vals != null) 
			{
			// The view's background toggle overrides whatever that parameter said, so the curve
			// matches the points shown.
			param_vals.put("subtract backgrounds", (subtractBackgrounds? "Yes": "No"));
			lowess.setParams(param_vals);
			}
		
		// A and M arrays sorted by A, in the current LOG_BASE; lowessFit returns fitted M values
		// in the same order, and its first row is used.
		double[][] a_m_arrays = lowess.getAMArraysSortedByA(arrayData, null, LOG_BASE);
		double[] as = a_m_arrays[0], ms = a_m_arrays[1];
		double[] ms_fitted = lowess.lowessFit(as, ms)[0];
		a_m_arrays = null;
		ms = null;
		// Interleaves (A, fitted M) pairs in the flat x,y layout that loadDataSet takes, the same
		// layout setData builds.
		double[] lowess_curve_xy_data = new double[2*as.length];
		for (int ix=as.length-1; ix >= 0; --ix)
			{
			lowess_curve_xy_data[2*ix] = as[ix];
			lowess_curve_xy_data[2*ix+1] = ms_fitted[ix];
			}
		// Only one curve is kept: the previous curve is detached before the new one is loaded.
		if (lowessCurveDataSet != null) xyPlot.detachDataSet(lowessCurveDataSet);
		lowessCurveDataSet = xyPlot.loadDataSet(lowess_curve_xy_data, lowess_curve_xy_data.length/2);
		// Line style 1 joins the points; since A is sorted, the line runs left to right without
		// crossing back.
		lowessCurveDataSet.linestyle = 1;
		lowessCurveDataSet.linecolor = Color.ORANGE;
		lowessCurveDataSet.marker = 7;
		lowessCurveDataSet.markerscale = 1;
		lowessCurveDataSet.markercolor = Color.ORANGE;
		// The curve is attached to both axes so the recomputed ranges include it.
		xAxis.attachDataSet(lowessCurveDataSet); yAxis.attachDataSet(lowessCurveDataSet); 
		adjustAxesRanges();
		xyPlot.repaint();
		} // end addLowessCurveDataSet()
		
	/*-----------------------------------*/
	public void removeLowessCurveDataSet()
		{
		// Axes are re-ranged after removal because the curve may have set the range.
		if (lowessCurveDataSet != null) xyPlot.detachDataSet(lowessCurveDataSet);
		lowessCurveDataSet = null;
		adjustAxesRanges();
		xyPlot.repaint();
		} // end removeLowessCurveDataSet()
		
	/*-----------------------------------*/
	public void promptUserForLowessParams()
		{
		try 
			{
			// Starts from the user's earlier values, else the session defaults.
			List<ParamDescr> lowess_params = (userSuppliedLowessParams != null)? userSuppliedLowessParams:
											ArrayTrackDesk.getSharedInstance().getDefaultLowessParams();
			// remove the "subtract backgrounds" param since we use the
			// view's own (checkbox-controlled) subtract bg value instead
			for (int ix=lowess_params.size()-1; ix >= 0; --ix)
				if (lowess_params.get(ix).name.equals("subtract backgrounds"))
					lowess_params.remove(ix);
			ParamEntryPanel param_panel = new ParamEntryPanel(lowess_params);
			JPanel param_and_option_panel = new JPanel(new BorderLayout());
			param_and_option_panel.add(param_panel, BorderLayout.CENTER);
			JCheckBox set_as_sesssion_default_check = new JCheckBox("Set these values as defaults for session");
			param_and_option_panel.add(set_as_sesssion_default_check, BorderLayout.SOUTH);
			// Cancel leaves everything as it was; OK stores the values and can also make them the
			// session defaults.
			int choice = JOptionPane.showConfirmDialog(this, param_and_option_panel, "LOWESS Parameters",JOptionPane.OK_CANCEL_OPTION);
			if (choice != JOptionPane.OK_OPTION) return;
			try
				{
				userSuppliedLowessParams = param_panel.getParamDescriptionsForCurrentValues();
				if (set_as_sesssion_default_check.isSelected())
					ArrayTrackDesk.getSharedInstance().setDefaultLowessParams(userSuppliedLowessParams);
				// Rebuilds only when a curve is on screen; otherwise the new values are used the
				// next time the curve is shown.
				if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE && showLowessCurveForAMPlot)
					regeneratePlot();
				}
			catch (NumberFormatException nfe)
				{
				JOptionPane.showMessageDialog(this, "One or more of the numeric parameters could not be\n"
						+ "recognized as numbers.  Try correcting the values.", "Invalid Number(s)", JOptionPane.ERROR_MESSAGE);
				}
			}
		catch (ParseException pe)
			{
			System.err.println("Error: Couldn't parse default lowess params: " + pe);
			JOptionPane.showMessageDialog(this,
				"Couldn't parse default lowess parameter values.\nPlease report this error to the programming staff.", "Programming Error", JOptionPane.ERROR_MESSAGE);
			}
		catch (SQLException se)
			{
			System.err.println("Error: Couldn't retrieve default lowess params from database: " + se);
			JOptionPane.showMessageDialog(this,
				"Couldn't retrieve default lowess parameter values.\nPlease report this error to the programming staff.", "Programming Error", JOptionPane.ERROR_MESSAGE);
			}
		} // end promptUserForLowessParams()
	
	/*-----------------------------------*/
	public void setPopupMenu(JPopupMenu popup_menu) { this.popupMenu = popup_menu; }
	public JPopupMenu getPopupMenu() { return this.popupMenu; }
	
	/*-----------------------------------*/
	public JPopupMenu createDefaultPopupMenu()
		{
		// Builds the menu and assigns the item fields that setData and showPopupMenu use; every
		// item except the log base radios routes through actionPerformed by command string.
		JPopupMenu popup_menu = new JPopupMenu();
		
		JMenu selected_spots_menu = new JMenu("selected spots");
		popup_menu.add(selected_spots_menu);
			JMenu libs_menu = new JMenu("library searches");
			selected_spots_menu.add(libs_menu);
			
				geneLibMenuItem = new JMenuItem("gene library");
				geneLibMenuItem.setIcon(ImageIcons.getGeneLibIcon());
				geneLibMenuItem.setActionCommand(LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD);
				geneLibMenuItem.addActionListener(this);
				libs_menu.add(geneLibMenuItem);
				
				pathwayLibMenuItem = new JMenuItem("pathway library");
				pathwayLibMenuItem.setIcon(ImageIcons.getPathwayLibIcon());
				pathwayLibMenuItem.addActionListener(this);
				pathwayLibMenuItem.setActionCommand(LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD);
				libs_menu.add(pathwayLibMenuItem);
				
				proteinLibMenuItem = new JMenuItem("protein library");
				proteinLibMenuItem.setIcon(ImageIcons.getProteinLibIcon());
				proteinLibMenuItem.addActionListener(this);
				proteinLibMenuItem.setActionCommand(LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD);
				libs_menu.add(proteinLibMenuItem);
				
				chipLibMenuItem = new JMenuItem("chip library");
				chipLibMenuItem.setIcon(ImageIcons.getChipCompLibIcon());
				chipLibMenuItem.setActionCommand(LAUNCH_CHIPLIB_FOR_SELECTED_SPOTS_CMD);
				chipLibMenuItem.addActionListener(this);
				libs_menu.add(chipLibMenuItem);
				
			showDataMenuItem = new JMenuItem("spreadsheet data");
			showDataMenuItem.setActionCommand(SHOW_DATA_FOR_SELECTED_SPOTS_CMD);
			showDataMenuItem.setIcon(ImageIcons.getSpreadsheetDataIcon());
			showDataMenuItem.addActionListener(this);
			selected_spots_menu.add(showDataMenuItem);
			
			barChartMenuItem = new JMenuItem("bar chart");
			barChartMenuItem.setIcon(ImageIcons.getBarChartIcon());
			barChartMenuItem.setActionCommand(SHOW_BARCHART_FOR_SELECTED_SPOTS_CMD);
			barChartMenuItem.addActionListener(this);
			selected_spots_menu.add(barChartMenuItem);
			
			JMenuItem new_va_viewer_mi = new JMenuItem("mark in new virtual array viewer");
			new_va_viewer_mi.setIcon(ImageIcons.getArrayIcon());
			new_va_viewer_mi.setActionCommand(NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD);
			new_va_viewer_mi.addActionListener(this);
			selected_spots_menu.add(new_va_viewer_mi);
			
			JMenuItem select_same_in_others_mi = new JMenuItem("select in all viewers (of same array type)", ImageIcons.getViewerIcon());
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
			reverseAxesMenuItem = new JMenuItem("reverse axes");
			reverseAxesMenuItem.setActionCommand(REVERSE_AXES_CMD);
			reverseAxesMenuItem.addActionListener(this);
			// Swapping channels only changes a plain scatterplot; setPlotType updates this each
			// time the plot type changes.
			reverseAxesMenuItem.setEnabled(plotType == LOG_CHANNELS_PLOTTYPE);
			axes_menu.add(reverseAxesMenuItem);
			forceOriginVisibleCheck = new JCheckBoxMenuItem("Force origin (0,0) to be visible");
			forceOriginVisibleCheck.setSelected(forceOriginVisible);
			forceOriginVisibleCheck.setActionCommand(TOGGLE_FORCE_ORIGIN_VISIBLE_CMD);
			forceOriginVisibleCheck.addActionListener(this);
			axes_menu.add(forceOriginVisibleCheck);
				
			showLowessCurveCheck = new JCheckBoxMenuItem("show lowess curve (MA-plot only)");
			showLowessCurveCheck.setSelected(this.showLowessCurveForAMPlot);
			popup_menu.add(showLowessCurveCheck);
			showLowessCurveCheck.setActionCommand(TOGGLE_LOWESS_CURVE_CMD);
			showLowessCurveCheck.addActionListener(this);
			adjustLowessParamsMenuItem = new JMenuItem("adjust lowess params");
			popup_menu.add(adjustLowessParamsMenuItem);
			adjustLowessParamsMenuItem.setActionCommand(ADJUST_LOWESS_PARAMS_CMD);
			adjustLowessParamsMenuItem.addActionListener(this);
			// The label shows the current bounds, e.g. "[-10.0,10.0]".
			constrainAMPlotYAxisCheck = new JCheckBoxMenuItem("constrain MA-plot y axis to [" + amPlotYAxisMin + "," + amPlotYAxisMax + "]");
			constrainAMPlotYAxisCheck.setSelected(this.constrainAMPlotYAxisRange);
			constrainAMPlotYAxisCheck.setActionCommand(TOGGLE_CONSTRAIN_AMPLOT_YAXIS_RANGE_CMD);
			constrainAMPlotYAxisCheck.addActionListener(this);
			axes_menu.add(constrainAMPlotYAxisCheck);
			
				// The three radio items share a ButtonGroup, so only one base is selected, and the
				// one matching LOG_BASE starts selected.
				JMenu log_base_menu = new JMenu("log base");
				axes_menu.add(log_base_menu);
				JRadioButtonMenuItem log2_mi = new JRadioButtonMenuItem("base 2");
				JRadioButtonMenuItem log10_mi = new JRadioButtonMenuItem("base 10");
				JRadioButtonMenuItem loge_mi = new JRadioButtonMenuItem("base e");
				ButtonGroup bg = new ButtonGroup();
				bg.add(log2_mi); bg.add(log10_mi); bg.add(loge_mi);
				log2_mi.setSelected(LOG_BASE == 2); log10_mi.setSelected(LOG_BASE == 10); loge_mi.setSelected(LOG_BASE == Math.E);
				log_base_menu.add(log2_mi); log_base_menu.add(log10_mi); log_base_menu.add(loge_mi);
				// Handled here rather than in actionPerformed: it sets all three log fields
				// together and rebuilds. For base e LN_OF_BASE is 1 exactly, since ln(e) = 1.
				ActionListener log_base_handler = new ActionListener()
					{
					public void actionPerformed(ActionEvent ae)
						{
						if (ae.getSource() == log2_mi)
							{ LOG_BASE = 2; LOG_BASE_DESCR = "log2"; LN_OF_BASE = Math.log(LOG_BASE); }
						else if (ae.getSource() == log10_mi)
							{
							LOG_BASE = 10; LOG_BASE_DESCR = "log10"; LN_OF_BASE = Math.log(LOG_BASE);
							}
						else if (ae.getSource() == loge_mi)
							{
							LOG_BASE = Math.E; LOG_BASE_DESCR = "ln"; LN_OF_BASE = 1;
							}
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
		} // end createDefaultPopupMenu()

	/*-----------------------------------*/
	protected void showPopupMenu(int x, int y)
		{		
		// The MA-only items are enabled again on every show because the plot type may have changed
		// since the menu was built.
		if (popupMenu != null)
			{
			showLowessCurveCheck.setEnabled(plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE);
			adjustLowessParamsMenuItem.setEnabled(plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE);
			constrainAMPlotYAxisCheck.setEnabled(plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE);
			popupMenu.show(xyPlot, x, y);
			}
		} // end showPopupMenu()
	
	/*-----------------------------------*/
	protected JToolBar createToolBar()
		{
		// Each control starts from the current field value and sends its constant command to
		// actionPerformed.
		JToolBar tb = new JToolBar();
		subtractBackgroundsCheck = new JCheckBox("sub bg");
		subtractBackgroundsCheck.setSelected(subtractBackgrounds);
		subtractBackgroundsCheck.setToolTipText("Subtract backgrounds from channel values");
		subtractBackgroundsCheck.setActionCommand(TOGGLE_SUBTRACT_BACKGROUNDS_CMD);
		subtractBackgroundsCheck.addActionListener(this);
		tb.add(subtractBackgroundsCheck);
		
		showFlaggedCheck = new JCheckBox("show flagged");
		showFlaggedCheck.setSelected(showFlagged);
		showFlaggedCheck.setActionCommand(this.TOGGLE_FLAGGED_DATA_CMD);
		showFlaggedCheck.addActionListener(this);
		tb.add(showFlaggedCheck);
		
		// The combo items are the plot type constants themselves, so getSelectedItem returns
		// references that pass the == checks.
		plotTypeCombo = new JComboBox(new String[] { LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE, LOG_CHANNELS_PLOTTYPE });
		plotTypeCombo.setSelectedItem(plotType);
		plotTypeCombo.setActionCommand(CHANGE_PLOTTYPE_CMD);
		plotTypeCombo.addActionListener(this);
		tb.add(plotTypeCombo);
		return tb;
		} // end createToolBar()

		
	/*-----------------------------------*/
	/** Convenience method that combines the two type-specific method calls
	(getSelectedUnflaggedArrayIndexes() and getSelectedFlaggedArrayIndexes())
	into one list of indexes. */
	public IntVector getSelectedArrayDataIndexes()
		{
		// Unflagged selected indices first, then flagged ones while flagged spots are shown; each
		// part is in descending spot order.
		IntVector selected_array_ixs = (IntVector) arrayDataIxForSelectedDataSetIx.clone();
		if (showFlagged) selected_array_ixs.addAll(arrayDataIxForFlaggedSelectedDataSetIx);
		return selected_array_ixs;	
		}
	
	/*-----------------------------------*/
	/** Returns the index values of the underlying data arrays corresponding to
	the data points that are currently displayed and selected in the
	unflagged-data display mode.  Removal or reordering of points in the
	returned IntVector does not affect the view or selection status of the
	data points in this plot.  Adding of values is permitted but strongly
	discouraged, and represents undefined behavior. */
	public IntVector getSelectedUnflaggedArrayIndexes()
		{ return (IntVector) arrayDataIxForSelectedDataSetIx.clone(); }
		
	/*-----------------------------------*/
	/** Returns the index values of the underlying data arrays corresponding to
	the data points that are currently displayed and selected in the
	flagged-data display mode.  Removal or reordering of points in the
	returned IntVector does not affect the view or selection status of the
	data points in this plot.  Adding of values is permitted but strongly
	discouraged, and represents undefined behavior. */
	public IntVector getSelectedFlaggedArrayIndexes()
		{ return (IntVector) arrayDataIxForFlaggedSelectedDataSetIx.clone(); }
	 
	/*-----------------------------------*/	
	/** Returns a boolean array that has one entry for each spot in the
	data associated with this ArrayDataScatterPlot.  The value for a
	spot at ix 'i' is 'true' iff that spot is currently selected in this
	scatter plot (regardless of whether it is shown as 'flagged'). */
	public boolean[] getSpotSelectionArray()
		{
		// Only plotted points count, so a selected spot that is hidden (flagged while not shown,
		// or not loggable) reads as unselected here.
		return Utils.booleanArrayForSpotIndexes(getSelectedArrayDataIndexes(), arrayData.numSpots());
		}

	/*-----------------------------------*/
	/** Return the marker set for this class */
	public static Markers getMarkers()
		{ return graphMarkers; }
		
	/*-----------------------------------*/
	/** Given a data set, returns the array of array data indexes corresponding
	to that data set's points. */
	protected IntVector arrayIndexLookupArrayForDataSet(DataSet dataset)
		{
		// Matching is by identity against the four current DataSets; the lowess curve matches none
		// and throws, so callers that walk every DataSet must skip it first.
		if (dataset == mainDataSet)
			return arrayDataIxForMainDataSetIx;
		else if (dataset == selectedDataSet)
			return arrayDataIxForSelectedDataSetIx;
		else if (dataset == flaggedDataSet)
			return arrayDataIxForFlaggedDataSetIx;
		else if (dataset == flaggedSelectedDataSet)
			return arrayDataIxForFlaggedSelectedDataSetIx;
		else
			throw new RuntimeException("Unexpected dataset in graph, doesn't match any of the current member datasets");
		}

	/*-----------------------------------*/
	/** Regenerates this view for the specified plot type. */
	protected void setPlotType(String plot_type)
		{
		// Updates the plot-type-dependent menu items and the combo before the rebuild.
		this.plotType = plot_type;
		reverseAxesMenuItem.setEnabled(plotType == LOG_CHANNELS_PLOTTYPE);
		showLowessCurveCheck.setEnabled(plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE);
		plotTypeCombo.setSelectedItem(plot_type);
		regeneratePlot();
		}
		
	/*-----------------------------------*/
	/** From ActionListener interface; handles the toolbar and popup menu
	commands. */
	public void actionPerformed(ActionEvent ae)
		{
		// Commands are compared by reference with the constants set on each component.
		String cmd = ae.getActionCommand();
		if (cmd == TOGGLE_FLAGGED_DATA_CMD)
			{
			this.showFlagged = showFlaggedCheck.isSelected();
			regeneratePlot();
			}
		else if (cmd == TOGGLE_SUBTRACT_BACKGROUNDS_CMD)
			{
			this.subtractBackgrounds = subtractBackgroundsCheck.isSelected();
			regeneratePlot();
			}
		else if (cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD
			|| cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD
			|| cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD
			|| cmd == LAUNCH_CHIPLIB_FOR_SELECTED_SPOTS_CMD) 
			{
			// Null means the data has no spot ids; the command then does nothing.
			Set spot_ids = getSelectedSpotIds();
			if (spot_ids != null)
				{
				if (cmd == LAUNCH_CHIPLIB_FOR_SELECTED_SPOTS_CMD)
					{
					// The chip table action is opened before the filter is built. For ids {12, 34}
					// the loop yields ", 12, 34", substring(1) gives " 12, 34", and the filter
					// becomes " l.spotid in ( 12, 34)"; HashSet order decides the order of the
					// list.
					ChipLibraryTableAction ps = new ChipLibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), false);
					ps.actionPerformed(null);

					String spotid_inlist = "";
					Iterator it = spot_ids.iterator();
					while (it.hasNext())
						spotid_inlist = spotid_inlist + ", " + ((Long)it.next()).longValue();
					if (spotid_inlist.length() > 0)
						spotid_inlist = spotid_inlist.substring(1);
					if (spotid_inlist.length() > 0)
						{
						String filter = " l.spotid in (" + spotid_inlist + ")";
						ps.clearAllFilters();
						TableEdit resultSpd = ps.getTableEdit();
						resultSpd.setFilter(1, filter, ""+spot_ids.size() + " selected spots from scatter plot");
						resultSpd.launchQuery();
						}
					return;
					}
					
				try
					{
					System.out.println("Got " + spot_ids.size() + " spot ids");
					String libtablename = null;
					// Gene and protein searches go by LOCUSID in their library tables; the pathway
					// command leaves libtablename null and uses GENENAME, which sends it to the
					// pathway map below.
					String gene_col_str = "LOCUSID";
					if (cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD) libtablename = LibraryTableAction.GENE_LIB;
					else if (cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD) libtablename = LibraryTableAction.PROTEIN_LIB;
					else gene_col_str = "GENENAME";
					
					// Spot ids are resolved to gene ids in the chosen column; a database error is
					// only printed.
					Set gene_set = Utils.getGeneIdsForSpots(spot_ids, gene_col_str);
					System.out.println("Got " + gene_set.size() + " gene ids");
					if (gene_set.size()>=1) 
						{
						if (libtablename != null) 
							{
							LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), libtablename, false);
							ps.doSearch(gene_col_str, gene_set);
							}
						else {
							String [] genenames = new String[gene_set.size()];
							Iterator it = gene_set.iterator();
							int i = 0;
							while (it.hasNext()) { genenames[i++] = (String)it.next(); }							
							new ConnectPathwayMap(genenames, ArrayTrackDesk.getSharedInstance().getPathwayConnectString());
							}
						}
					else
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "No geneinfo for the selected spots.");
					} // end try
				catch (SQLException se) { se.printStackTrace(); }
				} // end if we have spot ids
			} // end if cmd is one of the library search commands
			
		else if (cmd == SHOW_BARCHART_FOR_SELECTED_SPOTS_CMD)
			{
			// At most five spots: each one opens its own bar chart frame.
			IntVector selected_array_ixs = getSelectedArrayDataIndexes();
			if (selected_array_ixs.size()==0) { complainNoSpotsSelected(); return; }
			if (selected_array_ixs.size()>5)
				{
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Maximum gene number for displaying barchart is 5");
				return;
				}
			String gene_id_type = arrayData.geneIdsType();
			String exp_name = Utils.getExpName(arrayData.databaseDataSetId());
			if (gene_id_type  == null || exp_name == null)  
				{
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "gene id type or exp name is null");
				return;
				}
			// A data set type of 0 is shown as raw data, any other as normalized.
			String data_type = "normalized";
			int data_set_type = arrayData.databaseDataSetId().dataSetType();
			if (data_set_type == 0) data_type = "raw";
			for (int i=selected_array_ixs.size()-1; i>=0; --i)
				{
				int spot_ix = selected_array_ixs.get(i);
				String gene_id = arrayData.geneId(spot_ix);
				long spot_id = arrayData.spotId(spot_ix);
				String spot_gene_id_type = gene_id_type;
				// A spot without a gene id is charted by its spot id with the type "SPOTID".
				if (gene_id == null)
					{
					// fall back to the spot id for spots without a gene id
					spot_gene_id_type = "SPOTID";
					gene_id = "" + spot_id;
					}
				// A modeless "Loading" window stays up while each frame is built and is disposed
				// after it.
				Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading barchart...");
				new GeneBarChartInternalFrame(spot_gene_id_type, gene_id, spot_id, exp_name, data_type);
				loading_splash_window.dispose();
				}
			return;
			} // end if showing barchart for selected spot(s)
		
		else if (cmd == SHOW_DATA_FOR_SELECTED_SPOTS_CMD)
			{
			// Selected flagged spots count only while they are shown, matching the ids gathered
			// below.
			int num_selected = (this.showFlagged)? arrayDataIxForSelectedDataSetIx.size() + arrayDataIxForFlaggedSelectedDataSetIx.size():
											arrayDataIxForSelectedDataSetIx.size();
			if (num_selected == 0) { complainNoSpotsSelected(); return; }
			if (arrayData.databaseDataSetId() == null || !arrayData.hasSpotIds())
				{
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "This function is only supported for database-loaded data.");
				return;
				}
			// Spot ids are autoboxed to Long; the spreadsheet gets this single database data set.
			Set<Long> spot_ids = new HashSet<Long>(arrayDataIxForSelectedDataSetIx.size());
			for (int i=arrayDataIxForSelectedDataSetIx.size()-1; i >= 0; --i)
				spot_ids.add(arrayData.spotId(arrayDataIxForSelectedDataSetIx.get(i)));
			if (this.showFlagged)
				for (int i=arrayDataIxForFlaggedSelectedDataSetIx.size()-1; i >= 0; --i)
					spot_ids.add(arrayData.spotId(arrayDataIxForFlaggedSelectedDataSetIx.get(i)));
			
			DbDataSetId dset_id = arrayData.databaseDataSetId();
			try
				{
				ArrayTrackDesk.getSharedInstance().showSpotDataSpreadsheet(
					Collections.singletonList(dset_id), spot_ids);
				}
			catch (SQLException se)
				{
				se.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Error during query:\n" + se.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
				}
			catch (MixedArrayTypesException mate)
				{
				JOptionPane.showMessageDialog(this, "The datasets must have the same array type for this function.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
				}
			} // end if showing spreadsheet for selected spots
			
		else if (cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD)
			{
			// Sends this view's selected spot ids and array type to the desk, which applies them
			// to the other viewers; this view is passed along as well.
			IntVector selected_array_ixs = getSelectedArrayDataIndexes();
			if (selected_array_ixs.size() == 0)
				complainNoSpotsSelected();
			else
				ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(getSelectedSpotIds(),
					getArrayType(), this);
			}
			
		else if (cmd == NEW_VA_IMG_WITH_SAME_SELECTED_SPOTS_CMD)
			{
			IntVector selected_array_ixs = getSelectedArrayDataIndexes();
			if (selected_array_ixs.size() == 0)
				complainNoSpotsSelected();
			else
				{
				// Opens a new virtual array viewer for the same data and copies this plot's
				// displayed selection into it.
				VirtualArrayImage va_img = (VirtualArrayImage) ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(new ArrayData[] { arrayData }).get(0);
				va_img.setSelectedArrayDataIndexes(getSpotSelectionArray());
				}
			}
			
		else if (cmd == this.TOGGLE_LOWESS_CURVE_CMD)
			{
			// The flag is stored even in scatterplot mode, so the curve appears once the view
			// switches to an MA plot and setData runs.
			this.showLowessCurveForAMPlot = showLowessCurveCheck.isSelected();
			if (plotType == LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE)
				{
				if (showLowessCurveForAMPlot)
					addLowessCurveDataSet();
				else
					removeLowessCurveDataSet();
				}
			}
		else if (cmd == this.ADJUST_LOWESS_PARAMS_CMD)
			promptUserForLowessParams();
		else if (cmd == PRINT_CMD)
			{
			// Prints the whole panel through an AWT print job; a null job or graphics ends the
			// command quietly.
			Toolkit tk = Toolkit.getDefaultToolkit();
			if (tk != null)
				{
				PrintJob pj = tk.getPrintJob(ArrayTrackDesk.getSharedInstance(), "Scatterplot", null);
				if (pj != null)
					{
					Graphics pg = pj.getGraphics();
					if (pg != null)
						{ printAll(pg); pg.dispose(); }
					pj.end();
					}
				}
			}
		else if (cmd == SAVE_IMAGE_CMD)
			{
			Utils.saveComponentAsImage(this);
			}
		else if (cmd == SEARCH_FOR_GENES_CMD)
			{
			ArrayTrackDesk.getSharedInstance().doGeneSearchInArrayDataViewer(this);
			}
		else if (cmd == REVERSE_AXES_CMD)
			{
			// Replaces arrayData with a channel-swapped copy, so getArrayData() returns the
			// swapped data from then on; the exclusion and selection arrays are kept and checked
			// again by setData.
			this.setData(new ArrayData[] { arrayData.withReversedChannelDependentData() }, isSpotExcluded,  isSpotSelected);
			}
		else if (cmd == CHANGE_PLOTTYPE_CMD)
			{
			String plot_type = (String) plotTypeCombo.getSelectedItem();
			if (plot_type != null) setPlotType(plot_type);
			}
		else if (cmd == TOGGLE_CONSTRAIN_AMPLOT_YAXIS_RANGE_CMD)
			{
			// These two only change axis ranges, so no rebuild is needed.
			this.constrainAMPlotYAxisRange = constrainAMPlotYAxisCheck.isSelected();
			adjustAxesRanges();
			}
		else if (cmd == TOGGLE_FORCE_ORIGIN_VISIBLE_CMD)
			{
			this.forceOriginVisible = forceOriginVisibleCheck.isSelected();
			adjustAxesRanges();
			}
		else if (cmd == CHOOSE_AXES_RANGES_CMD)
			{
			// Fields open with the current overrides, at most three decimals; a blank field means
			// NaN, meaning automatic range for that bound.
			NumberFormat nfmt = NumberFormat.getInstance();
			nfmt.setMaximumFractionDigits(3);
			JTextField x_min_text = new JTextField(6);
			x_min_text.setText((!Double.isNaN(xAxisMin)) ? nfmt.format(xAxisMin): "");
			JTextField x_max_text = new JTextField(6);
			x_max_text.setText((!Double.isNaN(xAxisMax)) ? nfmt.format(xAxisMax): "");
			JTextField y_min_text = new JTextField(6);
			y_min_text.setText((!Double.isNaN(yAxisMin)) ? nfmt.format(yAxisMin): "");
			JTextField y_max_text = new JTextField(6);
			y_max_text.setText((!Double.isNaN(yAxisMax)) ? nfmt.format(yAxisMax): "");
				
			JPanel pnl = new JPanel();
			pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
			JPanel x_pnl = new JPanel(new FlowLayout());
			x_pnl.add(new JLabel("X:")); x_pnl.add(x_min_text); x_pnl.add(new JLabel(" to ")); x_pnl.add(x_max_text);
			pnl.add(x_pnl);
			JPanel y_pnl = new JPanel(new FlowLayout());
			y_pnl.add(new JLabel("Y:")); y_pnl.add(y_min_text); y_pnl.add(new JLabel(" to ")); y_pnl.add(y_max_text);
			pnl.add(y_pnl);
			
			// On a parse error the dialog beeps and opens again with the typed text still there;
			// Cancel leaves the dialog.
			while (true)
				{
				int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), pnl, "Set Ranges", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
				if (choice != JOptionPane.OK_OPTION) return;
				try
					{
					// Commas become dots, so "1,5" is read as 1.5.
					xAxisMin = (x_min_text.getText().trim().length() > 0)? Double.parseDouble(x_min_text.getText().trim().replace(',','.')): Double.NaN;
					xAxisMax = (x_max_text.getText().trim().length() > 0)? Double.parseDouble(x_max_text.getText().trim().replace(',','.')): Double.NaN;
					yAxisMin = (y_min_text.getText().trim().length() > 0)? Double.parseDouble(y_min_text.getText().trim().replace(',','.')): Double.NaN;
					yAxisMax = (y_max_text.getText().trim().length() > 0)? Double.parseDouble(y_max_text.getText().trim().replace(',','.')): Double.NaN;
					adjustAxesRanges();
					return;
					}
				catch (NumberFormatException nfe)
					{ Toolkit.getDefaultToolkit().beep(); }
				}
			}
		
		} // end actionPerformed(ActionEvent)
	
	/*-----------------------------------*/
	/** Invoked when the mouse button has been pressed on the scatterplot.  keeps track of drag path */
	public void mousePressed(MouseEvent me)
		{
		// A popup trigger or right button opens the menu; any other button starts a new drag at
		// the press point in both coordinate systems.
		if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me))
			{
			if (this.popupMenu != null) showPopupMenu(me.getX(), me.getY());
			}
		else
			{
			// Exceptions are swallowed, e.g. when no axes exist yet for the coordinate conversion.
			try
				{
				mouseDragPath.reset();
				dataDragPath.reset();
				Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());
				mouseDragPath.moveTo(me.getX(), me.getY());
				dataDragPath.moveTo((float)p.x, (float)p.y);
				}
			catch (Exception e) {}
			}
		} // end mousePressed(MouseEvent)
	
	/*-----------------------------------*/
	/** Invoked when the mouse button has been released on the scatterplot.  Selects the points inside the drag path.  */
	public void mouseReleased(MouseEvent me) 
		{
		if (!me.isPopupTrigger() && !SwingUtilities.isRightMouseButton(me))
			{
			try
				{   			
				// A drag whose bounds have zero width or height (a click, or a purely horizontal
				// or vertical line) selects nothing.
				Rectangle path_bounds = mouseDragPath.getBounds();
				if (path_bounds.width == 0 || path_bounds.height == 0)
					{ /* drag area not big enough; ignore */ }
				else
					{
					mouseDragPath.closePath();
					dataDragPath.closePath();	              
	              
					// Draws the closed outline straight onto the component's graphics; it stays
					// until the repaint that setData requests.
					Graphics2D g = (Graphics2D) xyPlot.getGraphics();
					g.setPaintMode();
					g.setColor(new Color(160, 0, 0));
					g.setStroke(new BasicStroke(2));
					g.draw(mouseDragPath);
	                        
					// Starts with no spot selected, so a drag replaces the whole selection rather
					// than adding to it.
					boolean[] is_spot_selected = new boolean[arrayData.numSpots()];

					Vector datasets = xyPlot.getDataSetVec();
					DataSet dataset;
					Iterator datasets_it = datasets.iterator();              
					double [] point = new double[2];
					while (datasets_it.hasNext())
						{
						dataset = (DataSet) datasets_it.next();
						// The lowess curve has no spot index lookup, so it is skipped.
						if (dataset == lowessCurveDataSet) continue;
						IntVector array_ix_for_dataset_ix = arrayIndexLookupArrayForDataSet(dataset);
						for (int ix=dataset.dataPoints()-1; ix >= 0; --ix)
							{
							dataset.getPoint(ix, point);
							// Tested in data coordinates, so the result depends on where points
							// sit in the data, not on screen pixels.
							if (dataDragPath.contains(point[0], point[1]))
								is_spot_selected[array_ix_for_dataset_ix.get(ix)] = true;
							} // end for each data point
						} // end for each data set
					setData(new ArrayData[] { arrayData }, isSpotExcluded, is_spot_selected);
					} // end if drag-area big enough
	
				// Both paths are cleared so the next press starts a fresh drag.
				mouseDragPath.reset();
				dataDragPath.reset();
				}
			catch (Exception e) {}
			}
		} // end mouseReleased(MouseEvent)
	
	/*-----------------------------------*/
	/** Invoked when the mouse button has been dragged on the scatterplot.  keeps track of drag path. */
	public void mouseDragged(MouseEvent me) 
		{
		// Adds the point to both paths and redraws the screen path in XOR mode outside the normal
		// paint cycle.
		if (!me.isPopupTrigger() && !SwingUtilities.isRightMouseButton(me))
			{
			try
				{
				Point2D.Double p = dataPointFromMouseCoords(me.getX(), me.getY());
				mouseDragPath.lineTo(me.getX(), me.getY());
				dataDragPath.lineTo((float)p.x, (float)p.y);
				Graphics2D g = (Graphics2D) xyPlot.getGraphics();
				g.setXORMode(Color.gray);
				g.draw(mouseDragPath);
				}
			catch (Exception e) {}
			} // end if regular button is down
		} // end mouseDragged(MouseEvent)
	
	/*-----------------------------------*/
	/** Invoked when the mouse button has been clicked (pressed and released) on the xyplot. */
	public void mouseClicked(MouseEvent e) { }
	
	/*-----------------------------------*/
	/** Invoked when the mouse cursor has been moved (and is not being dragged) onto a component.
		(track motion to show spot info) */
	public void mouseMoved(MouseEvent me)
	   	{
	   	try
	   		{
			// Finds the nearest shown point within 0.5 data units on each axis and at squared
			// distance below 0.25. From mouse (8.0, 1.0), a point at (8.3, 1.2) gives 0.13 and
			// qualifies; one at (8.4, 1.4) passes both axis tests but gives 0.32 and is rejected.
			Point2D.Double mp = dataPointFromMouseCoords(me.getX(), me.getY());
			double tol = 0.5;      
			double[] p = new double[2];     
			DataSet closest_dataset = null;
			int closest_ix = -1;
			double closest_sq_dist = .5*.5;
			// Only the four spot DataSets are searched, so the lowess curve never reports a spot;
			// null DataSets are skipped.
			List datasets = Arrays.asList(mainDataSet, selectedDataSet, flaggedDataSet, flaggedSelectedDataSet);
			Iterator datasets_it = datasets.iterator();                 
			while (datasets_it.hasNext())	               
				{
				DataSet dataset = (DataSet) datasets_it.next();       
				if (dataset == null) continue;
				for (int ix=dataset.dataPoints()-1; ix >= 0; --ix)	 
					{
					dataset.getPoint(ix, p);
					double dif_x = Math.abs(p[0] - mp.x);
					double dif_y = Math.abs(p[1] - mp.y);
					if (dif_x<tol && dif_y<tol)
						{
						double dsq = (dif_x * dif_x) + (dif_y * dif_y);
						// Strict less-than keeps the first of equally close points.
						if (dsq < closest_sq_dist)  
							{ 
							closest_sq_dist = dsq;                                         
							closest_dataset = dataset;
							closest_ix = ix;  
							}
						} // end if point is within X and Y tolerances
					}     // end for each data point                             
				}	// end for each dataset   
			
			
			if (closest_dataset != null)
				{
				// Uses a 9-point font when the panel is narrower than 400 pixels.
				if (!setSpotInfoFontSizeAlready && getSize().width < 400)
					spotInfoLabel.setFont(new Font(null, Font.PLAIN, 9));
					
				int array_ix = arrayIndexLookupArrayForDataSet(closest_dataset).get(closest_ix);
				// Shows manufacturer coordinates, raw channel values cut to int (no background
				// subtracted), the flag if nonzero, and the gene id if present.
				spotInfoLabel.setText(arrayData.spotMfrCoords(array_ix) + " : "
					+ (int)arrayData.channel(1, array_ix) + "x/" + (int)arrayData.channel(2, array_ix) + "y "
					+ ((arrayData.flags(array_ix) != 0)? " flag=" + arrayData.flags(array_ix)+"  ":" ")
					+ ((arrayData.geneId(array_ix) != null)? arrayData.geneId(array_ix): ""));
				}
			else
				{
				spotInfoLabel.setText("<no spot>");
				}
			spotInfoLabel.repaint();         
			} // end try
		catch (Throwable t) { spotInfoLabel.setText("<no spot>"); } 
		} // end mouseMoved(MouseEvent)
		
	/*-----------------------------------*/
	/** Invoked when the mouse enters a component. */
	public void mouseEntered( MouseEvent me )  { }
	
	/*-----------------------------------*/
	/** Invoked when the mouse exits a component. */
	public void mouseExited( MouseEvent me )  { }
	
	/*-----------------------------------*/
	protected Point2D.Double dataPointFromMouseCoords(int mouse_x, int mouse_y)
		{	
		// Converts pixels to data values through the current axes; callers catch the exception
		// thrown before setData has created them.
		double x = xAxis.getDouble(mouse_x);
		double y = yAxis.getDouble(mouse_y);
		return new Point2D.Double(x, y);
		} // end dataPointFromMouseCoords(int, int)
		
		
	/*-----------------------------------*/
	protected void complainNoSpotsSelected()
		{
		// Shared by the commands that need a selection; tells the user to drag around spots first.
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "For this function you must first select some spots, by dragging a path around them.");
		}
		
	} // end class ArrayDataScatterPlot
