/*
 * Shows two equal-length numeric arrays as an interactive scatter plot on a Graph2D, with the
 * points split into an unselected data set and a selected data set drawn in a different colour.
 * setData is the hub: changes of data, log scaling, log base, axis order and lasso selection all
 * go back through it. It rebuilds both data sets, the maps from data-set positions back to source
 * indices, the axes and, when shown, the statistics. The mouse handlers turn a dragged path into a
 * new selection and show the nearest point's identifier on hover, while the toolbar, the popup
 * menu and actionPerformed drive the options. Axis limits chosen by the user persist across
 * rebuilds and are applied in adjustAxesRanges.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.util.IntVector;
import NCTR.util.math.Common;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * PointId is whatever type identifies a point; pointIds, when given, is indexed by the same source
 * index as xData and yData, and its toString is what hover shows.
 */
public class GenericScatterPlot<PointId> extends JPanel implements MouseListener, MouseMotionListener, ActionListener {

    /**
     * Source values are kept untransformed; log scaling is applied afresh in each setData call, so
     * toggling it never loses data.
     */
    double[] xData;
    double[] yData;
    /**
     * Indices into xData/yData of the selected points, or null for none; mouseReleased replaces it
     * wholesale through setData.
     */
    Set<Integer> selPointIxs;
    List<PointId> pointIds;
    String xDataTitle;
    String yDataTitle;

    Graph2D xyPlot;
    DataSet unselDataSet;
    DataSet selDataSet;

    /**
     * These map a position in unselDataSet or selDataSet back to its source index, since setData
     * loads points in reverse and drops non-finite ones; e.g. position 0 holds the last source
     * point that qualified.
     */
    IntVector pointIxForUnselDataSetIx;
    IntVector pointIxForSelDataSetIx;

    Axis xAxis;
    Axis yAxis;
    /**
     * User-chosen axis limits; NaN means that end is derived from the data in adjustAxesRanges.
     */
    double xAxisMin = Double.NaN;
    double xAxisMax = Double.NaN;
    double yAxisMin = Double.NaN;
    double yAxisMax = Double.NaN;

    boolean applyLogX;
    boolean applyLogY;
    /**
     * These three must move together: LN_OF_BASE is the divisor that turns natural logs into the
     * chosen base, and LOG_BASE_DESCR labels the checkboxes and axis titles.
     */
    double LOG_BASE = 2;
    String LOG_BASE_DESCR = "log2";
    double LN_OF_BASE = Math.log(LOG_BASE);

    JLabel xTitleLabel;
    JLabel yTitleLabel;
    JLabel pointIDLabel;
    /**
     * While false and the panel is narrower than 400 pixels, mouseMoved shrinks the point label
     * font.
     */
    boolean setPointIDFontSizeAlready;
    boolean showXYCoordsWithPointIdentifier;

    boolean showStats;
    JPanel statsPanel;
    JLabel xStatsLabel;
    JLabel yStatsLabel;
    JLabel rStatsLabel;

    JCheckBox applyLogXCheck;
    JCheckBox applyLogYCheck;
    JCheckBox showStatsCheck;
    JMenuItem reverseDataSetsMenuItem;
    JPopupMenu popupMenu;

    /**
     * mouseDragPath traces the lasso in pixel coordinates for drawing, dataDragPath the same trace
     * in data coordinates for hit-testing plotted values.
     */
    GeneralPath mouseDragPath;
    GeneralPath dataDragPath;

    int markerStyle;
    Color markerColor = Color.BLACK;
    Color selectedMarkerColor = Color.RED;

    NumberFormat nFmt;
    public static final String PRINT_CMD = "print";
    public static final String SAVE_IMAGE_CMD = "saveimg";
    public static final String SHOW_DATA_FOR_SELECTED_SPOTS_CMD = "showdataforsel";
    public static final String REVERSE_DATASETS_CMD = "revaxes";
    public static final String TOGGLE_APPLY_LOG_CMD = "applylogtoggle";
    public static final String TOGGLE_STATS_CMD = "toggle stats";
    public static final String CHOOSE_AXES_RANGES_CMD = "choose axes ranges";

    /**
     * Shared by all instances; see getMarkers for how it is filled.
     */
    static Markers graphMarkers;


    public GenericScatterPlot( double[] x_data, String x_data_title, double[] y_data, String y_data_title, List<PointId> point_ids ) { // calls the corresponding constructor with a few defaults
        this( x_data, x_data_title, y_data, y_data_title, point_ids, null, 8 );
    }


    /**
     * Order matters here: the toolbar creates the title labels and log checkboxes, and the stats
     * panel its labels, all of which setData writes into; the index vectors must exist before
     * setData resizes them, and the flags are set first because the checkboxes copy their state.
     */
    public GenericScatterPlot( double[] x_data, String x_data_title, double[] y_data, String y_data_title, List<PointId> point_ids, Set<Integer> selected_data_ixs, int marker_style ) {
        super( new BorderLayout() );

        this.pointIds = point_ids;
        this.markerStyle = marker_style;

        this.showStats = true;

        this.applyLogY = false;
        this.applyLogX = false;

        // nFmt caps at three decimals and is used for hover coordinates; updateStats and the range
        // dialog build their own formatters with the same setting.
        this.nFmt = NumberFormat.getInstance();
        this.nFmt.setMaximumFractionDigits( 3 );

        this.add( this.xyPlot = new Graph2D(), BorderLayout.CENTER );
        this.xyPlot.setMarkers( getMarkers() );

        this.xyPlot.drawgrid = false;
        this.xyPlot.zerocolor = Color.GRAY;

        JPanel north_panel = new JPanel( new BorderLayout() );

        north_panel.add( createToolBar(), BorderLayout.NORTH );
        north_panel.add( this.pointIDLabel = new JLabel( "<no point>" ), BorderLayout.SOUTH );

        this.pointIDLabel.setBackground( Color.WHITE );
        this.add( north_panel, BorderLayout.NORTH );

        this.statsPanel = new JPanel();
        this.statsPanel.setLayout( new BoxLayout( statsPanel, BoxLayout.Y_AXIS ) );
        this.statsPanel.add( this.rStatsLabel = new JLabel( "", SwingConstants.CENTER ) );
        this.rStatsLabel.setAlignmentX( 0.5f );
        this.statsPanel.add( this.yStatsLabel = new JLabel() );
        this.yStatsLabel.setAlignmentX( 0.5f );
        this.statsPanel.add( this.xStatsLabel = new JLabel() );
        this.xStatsLabel.setAlignmentX( 0.5f );
        this.add( this.statsPanel, BorderLayout.SOUTH );
        this.statsPanel.setVisible( showStats );

        this.pointIxForUnselDataSetIx = new IntVector();
        this.pointIxForSelDataSetIx = new IntVector();

        this.setBackground( Color.white );

        this.popupMenu = createPopupMenu();

        this.mouseDragPath = new GeneralPath( GeneralPath.WIND_NON_ZERO );
        this.dataDragPath = new GeneralPath( GeneralPath.WIND_NON_ZERO );

        // Listening on xyPlot rather than this panel keeps event coordinates relative to the plot,
        // the component the popup is shown on and the lasso is drawn on.
        this.xyPlot.addMouseListener( this );
        this.xyPlot.addMouseMotionListener( this );

        this.setData( x_data, x_data_title, y_data, y_data_title, point_ids, null );
    } // GenericScatterPlot


    protected JToolBar createToolBar() {
        // Builds the Y group first, then X, so the toolbar reads Y vs. X; each group holds a title
        // label that setData fills and a log checkbox.
        JToolBar tb = new JToolBar();
        JPanel y_opts_pnl = new JPanel();
        y_opts_pnl.setLayout( new BoxLayout( y_opts_pnl, BoxLayout.Y_AXIS ) );
        tb.add( y_opts_pnl );
        y_opts_pnl.add( this.yTitleLabel = new JLabel() );
        this.applyLogYCheck = new JCheckBox( LOG_BASE_DESCR );
        this.applyLogYCheck.setSelected( applyLogY );
        // Both log checkboxes share one action command; actionPerformed tells them apart by event
        // source.
        this.applyLogYCheck.setActionCommand( TOGGLE_APPLY_LOG_CMD );
        this.applyLogYCheck.addActionListener( this );
        this.applyLogYCheck.setAlignmentX( 0.0f );
        y_opts_pnl.add( this.applyLogYCheck );
        tb.add( new JLabel( "- vs. -" ) );
        JPanel x_opts_pnl = new JPanel();
        x_opts_pnl.setLayout( new BoxLayout( x_opts_pnl, BoxLayout.Y_AXIS ) );
        tb.add( x_opts_pnl );

        x_opts_pnl.add( this.xTitleLabel = new JLabel() );
        this.applyLogXCheck = new JCheckBox( LOG_BASE_DESCR );
        this.applyLogXCheck.setSelected( applyLogX );
        this.applyLogXCheck.setActionCommand( TOGGLE_APPLY_LOG_CMD );
        this.applyLogXCheck.addActionListener( this );
        this.applyLogXCheck.setAlignmentX( 0.0f );
        x_opts_pnl.add( this.applyLogXCheck );

        tb.addSeparator();

        JPanel global_options_panel = new JPanel();
        tb.add( global_options_panel );
        global_options_panel.setLayout( new BoxLayout( global_options_panel, BoxLayout.Y_AXIS ) );

        this.showStatsCheck = new JCheckBox( "show statistics" );
        this.showStatsCheck.setSelected( showStats );
        this.showStatsCheck.setActionCommand( TOGGLE_STATS_CMD );
        this.showStatsCheck.addActionListener( this );
        global_options_panel.add( this.showStatsCheck );

        return tb;
    } // createToolBar


    /**
     * Items other than the log-base radio buttons send their commands to actionPerformed; the
     * radio buttons use their own handler that updates the base and rebuilds the plot.
     */
    public JPopupMenu createPopupMenu() {
        final JPopupMenu popup_menu = new JPopupMenu();

        final JMenu axes_menu = new JMenu( "Axes Options" );
        popup_menu.add( axes_menu );

        JMenuItem set_axes_ranges_mi = new JMenuItem( "Set Ranges..." );
        set_axes_ranges_mi.setActionCommand( CHOOSE_AXES_RANGES_CMD );
        set_axes_ranges_mi.addActionListener( this );
        axes_menu.add( set_axes_ranges_mi );

        // menu item to swap datasets
        this.reverseDataSetsMenuItem = new JMenuItem( "Reverse Data Sets" );
        this.reverseDataSetsMenuItem.setActionCommand( REVERSE_DATASETS_CMD );
        this.reverseDataSetsMenuItem.addActionListener( this );
        axes_menu.add( reverseDataSetsMenuItem );

        // menu item to change the log base
        final JMenu log_base_menu = new JMenu( "Logarithm Base" );
        axes_menu.add( log_base_menu );
        final JRadioButtonMenuItem log2_mi = new JRadioButtonMenuItem( "base 2" ),
        log10_mi = new JRadioButtonMenuItem( "base 10" ),
        loge_mi = new JRadioButtonMenuItem( "base e" );
        ButtonGroup bg = new ButtonGroup();
        bg.add( log2_mi );
        bg.add( log10_mi );
        bg.add( loge_mi );
        // Only the radio button matching the current LOG_BASE starts selected, and the ButtonGroup
        // keeps at most one on afterwards.
        log2_mi.setSelected( LOG_BASE == 2 );
        log10_mi.setSelected( LOG_BASE == 10 );
        loge_mi.setSelected( LOG_BASE == Math.E );
        log_base_menu.add( log2_mi );
        log_base_menu.add( log10_mi );
        log_base_menu.add( loge_mi );
        ActionListener log_base_handler = new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    if ( ae.getSource() == log2_mi ) {
                        LOG_BASE = 2;
                        LOG_BASE_DESCR = "log2";
                        // Logs are computed as Math.log(v)/LN_OF_BASE; with base 2, v = 8 gives
                        // 2.079/0.693 = 3.
                        LN_OF_BASE = Math.log( LOG_BASE );
                    } // if log2
                    else if ( ae.getSource() == log10_mi ) {
                        LOG_BASE = 10;
                        LOG_BASE_DESCR = "log10";
                        LN_OF_BASE = Math.log( LOG_BASE );
                    } // else if log10
                    else if ( ae.getSource() == loge_mi ) {
                        LOG_BASE = Math.E;
                        LOG_BASE_DESCR = "ln";
                        // ln(e) is 1, so natural logs pass through the division unchanged.
                        LN_OF_BASE = 1;
                    } // else if ln
                    applyLogXCheck.setText( LOG_BASE_DESCR );
                    applyLogYCheck.setText( LOG_BASE_DESCR );
                    // Rebuilding recomputes every plotted value and the axis titles with the new
                    // base; checkboxes already ticked stay ticked.
                    regeneratePlot();
                } // actionPerformed
            }; // log_base_handler
        log2_mi.addActionListener( log_base_handler );
        log10_mi.addActionListener( log_base_handler );
        loge_mi.addActionListener( log_base_handler );

        JMenuItem save_img_mi = new JMenuItem( "Save as Image" );
        save_img_mi.setActionCommand( SAVE_IMAGE_CMD );
        save_img_mi.addActionListener( this );
        popup_menu.add( save_img_mi );

        return popup_menu;
    } // createPopupMenu


    /**
     * Rejects null or unequal-length arrays before touching any state. Calling it with the same
     * arrays and a new selection is how the plot is redrawn after every option change.
     */
    public void setData( double[] x_data, String x_data_title, double[] y_data, String y_data_title, List<PointId> point_ids, Set<Integer> sel_data_ixs ) {
        if ( x_data == null || y_data == null )
            throw new IllegalArgumentException( "Datasets are required." );

        if ( x_data.length != y_data.length )
            throw new IllegalArgumentException( "Dataset sizes do not match." );

        this.xData = x_data;
        this.yData = y_data;
        this.selPointIxs = sel_data_ixs;
        this.xDataTitle = x_data_title;
        this.yDataTitle = y_data_title;

        this.xTitleLabel.setText( "X: " + this.xDataTitle );
        this.xTitleLabel.revalidate();
        this.yTitleLabel.setText( "Y: " + this.yDataTitle );
        this.yTitleLabel.revalidate();

        // load the x and y datasets
        int expected_sel_count = this.selPointIxs != null ? this.selPointIxs.size() : 0,
            expected_unsel_count = x_data.length - expected_sel_count;
        double[] sel_xy_data = expected_sel_count > 0 ? new double[ 2*expected_sel_count ] : null,
                                                    unsel_xy_data = expected_unsel_count > 0 ? new double[ 2*expected_unsel_count ] : null;
        // The index maps are grown first so set() can write by position, then trimmed below to the
        // counts actually stored.
        this.pointIxForUnselDataSetIx.setSize( expected_unsel_count );
        this.pointIxForSelDataSetIx.setSize( expected_sel_count );

        int unloggable_data_count = 0,
            unsel_count = 0,
            sel_count = 0;

        // Walking backwards, the example above stores unselected sources 4, 2, 0 at positions 0,
        // 1, 2 and selected sources 3, 1 at positions 0, 1.
        for ( int src_ix = x_data.length - 1; src_ix >= 0; --src_ix ) {
            // Selection is looked up by source index, so it stays valid across log toggles and
            // axis swaps.
            boolean point_is_selected = sel_data_ixs != null && sel_data_ixs.contains( src_ix );

            // With log scaling on, Math.log yields NaN for negative values and negative infinity
            // for zero; the finiteness test below decides whether the point is plotted.
            double x_val = this.applyLogX ? Math.log(x_data[src_ix])/LN_OF_BASE :
                x_data[src_ix];
            double y_val = this.applyLogY ? Math.log(y_data[src_ix])/LN_OF_BASE :
                y_data[src_ix];

            if ( Common.isFiniteNum(x_val) && Common.isFiniteNum(y_val) ) {
                if (! point_is_selected) {
                    unsel_xy_data[ 2*unsel_count ] = x_val;
                    unsel_xy_data[ 2*unsel_count+1 ] = y_val;
                    this.pointIxForUnselDataSetIx.set( unsel_count, src_ix );
                    ++unsel_count;
                }
                else {
                    sel_xy_data[ 2*sel_count ] = x_val;
                    sel_xy_data[ 2*sel_count+1 ] = y_val;
                    this.pointIxForSelDataSetIx.set( sel_count, src_ix );
                    ++sel_count;
                }
            }
            else {
                // Dropped points appear in neither data set, so they cannot be hovered, lassoed or
                // counted in the statistics.
                ++unloggable_data_count;
            }
        } // for each point

        this.pointIxForUnselDataSetIx.setSize( unsel_count );
        this.pointIxForSelDataSetIx.setSize( sel_count );

        // Old data sets and axes are detached and new ones created on every call, so axis state
        // not restored by adjustAxesRanges does not survive a rebuild.
        this.xyPlot.detachDataSets();
        this.xyPlot.detachAxes();

        this.selDataSet = this.unselDataSet = null;
        this.xAxis = this.xyPlot.createAxis( 5 ); // bottom
        this.yAxis = this.xyPlot.createAxis( 2 ); // left

        if ( unsel_count > 0 ) {
            // The point count is passed separately because the buffer may have unused trailing
            // slots when points were dropped.
            this.unselDataSet = this.xyPlot.loadDataSet( unsel_xy_data, unsel_count );
            this.unselDataSet.linestyle = 0;
            this.unselDataSet.marker = this.markerStyle;
            this.unselDataSet.markerscale = 2;
            this.unselDataSet.markercolor = this.markerColor;

            // Both data sets are attached to the same two axes, so the ranges cover selected and
            // unselected points together.
            this.xAxis.attachDataSet( this.unselDataSet );
            this.yAxis.attachDataSet( this.unselDataSet );
        } // if some unselected points

        if ( sel_count > 0 ) {
            this.selDataSet = this.xyPlot.loadDataSet( sel_xy_data, sel_count );
            this.selDataSet.linestyle = 0;
            this.selDataSet.marker = this.markerStyle;
            this.selDataSet.markerscale = 2;
            this.selDataSet.markercolor = this.selectedMarkerColor;

            this.xAxis.attachDataSet( this.selDataSet );
            this.yAxis.attachDataSet( this.selDataSet );
        } // if some selected points

        // The log prefix, e.g. log2 before the title, appears only while that axis is log scaled.
        this.xAxis.setTitleText( (this.applyLogX ?
                                  LOG_BASE_DESCR + " " : "") +
                                 this.xDataTitle );
        this.yAxis.setTitleText( (this.applyLogY ?
                                  LOG_BASE_DESCR + " " : "") +
                                 this.yDataTitle );

        // Runs after both data sets are attached so the automatic range reflects both.
        this.adjustAxesRanges();

        this.xyPlot.repaint();

        // Statistics are skipped while hidden; setStatsVisible recomputes them when the panel is
        // shown again.
        if ( this.showStats )
            this.updateStats();
    } // setData


    /**
     * Starts from the axis's own range each time, pads it, then lets any user limits override;
     * called on every rebuild and after the range dialog.
     */
    protected void adjustAxesRanges() {
        this.xAxis.resetRange();
        this.yAxis.resetRange();

        // Each side gets 10% of the span: data from 0 to 10 becomes -1 to 11. The padding is
        // skipped when the span is NaN.
        double x_range_len = this.xAxis.maximum - this.xAxis.minimum;
        if ( ! Double.isNaN( x_range_len ) ) {
            this.xAxis.minimum -= 0.1d * x_range_len;
            this.xAxis.maximum += 0.1d * x_range_len;
        }
        double y_range_len = this.yAxis.maximum - this.yAxis.minimum;
        if ( ! Double.isNaN( y_range_len ) ) {
            this.yAxis.minimum -= 0.1d * y_range_len;
            this.yAxis.maximum += 0.1d * y_range_len;
        }

        // A non-NaN override replaces only its own end; the other end keeps the padded automatic
        // value.
        if ( ! Double.isNaN( this.xAxisMin ) )
            this.xAxis.minimum = xAxisMin;
        if ( ! Double.isNaN( this.xAxisMax ) )
            this.xAxis.maximum = xAxisMax;

        if ( ! Double.isNaN( this.yAxisMin ) )
            this.yAxis.minimum = yAxisMin;
        if ( ! Double.isNaN( this.yAxisMax ) )
            this.yAxis.maximum = yAxisMax;

        // An inverted or zero-width range is forced to width one below the maximum, e.g. min 5 and
        // max 5 become 4 to 5.
        if ( this.xAxis.minimum >= this.xAxis.maximum )
            this.xAxis.minimum = this.xAxis.maximum - 1d;
        if ( this.yAxis.minimum >= this.yAxis.maximum )
            this.yAxis.minimum = this.yAxis.maximum - 1d;

        this.xyPlot.repaint();
    }


    /**
     * Maps each selected source index through pointIds, so a selection needs pointIds to be
     * non-null; equal identifiers collapse into one entry. A new empty set comes back when nothing
     * is selected.
     */
    public Set<PointId> getSelectedPointIds() {
        if ( this.selPointIxs == null )
            return new HashSet<>();

        Set<PointId> point_ids = new HashSet<>( this.selPointIxs.size() );

        for (int data_ix : this.selPointIxs)
            point_ids.add( this.pointIds.get( data_ix ) );

        return point_ids;
    } // getSelectedPointIds


    /**
     * Rebuilds from the stored source data so the current log flags, base and selection take
     * effect.
     */
    public void regeneratePlot() {
        this.setData( this.xData, this.xDataTitle, this.yData, this.yDataTitle, this.pointIds, this.selPointIxs );
    } // regeneratePlot


    /**
     * The check box listener is removed around setSelected so the programmatic change cannot come
     * back through actionPerformed and call this method again.
     */
    public void setStatsVisible( boolean show_stats ) {
        this.showStats = show_stats;

        this.showStatsCheck.removeActionListener( this );
        this.showStatsCheck.setSelected( this.showStats );
        this.showStatsCheck.addActionListener( this );

        // Stats are refreshed before the panel is shown, since rebuilds skip them while it is
        // hidden.
        if ( this.showStats )
            this.updateStats();

        this.statsPanel.setVisible( this.showStats );
    } // setStatsVisible


    /**
     * Reads the plotted, possibly log-scaled, values from both data sets, so the means describe
     * what is drawn, not the raw arrays. With no plotted points the division is 0/0 and both means
     * are NaN.
     */
    protected double[] meanXYQuants() {
        double[] p = new double[2];
        double sum_x = 0, sum_y = 0; // sums of x's and y's
        int num_points = 0; // no of x-y pairs
        List<DataSet> dsets = new ArrayList<>();
        dsets.add( this.unselDataSet );
        dsets.add( this.selDataSet );

        for ( DataSet dset : dsets ) {
            if ( dset != null ) {
                for ( int ix = dset.dataPoints() - 1; ix >= 0; --ix ) {
                    dset.getPoint( ix, p );

                    sum_x += p[0];
                    sum_y += p[1];
                } // for

                num_points += dset.dataPoints();
            } // if dataset exists
        } // for each dataset

        return new double[] { sum_x / (double) num_points, sum_y / (double) num_points };
    } // meanXYQuants


    /**
     * Population standard deviation: squared deviations are divided by N, not N-1; e.g. x values 1
     * and 3 with mean 2 give sqrt((1+1)/2) = 1. The abs before squaring does not change the
     * result.
     */
    protected double[] stdDevXYQuants( double[] means ) {
        double[] p = new double[2];
        double ssqrs_x = 0, ssqrs_y = 0; // sums of squared deviations of x's and y's
        double num_points = 0; // no of x-y pairs
        List<DataSet> dsets = new ArrayList<>();
        dsets.add( this.unselDataSet );
        dsets.add( this.selDataSet );

        for ( DataSet dset : dsets ) {
            if ( dset != null ) {
                for ( int ix = dset.dataPoints() - 1; ix >= 0; --ix ) {
                    dset.getPoint( ix, p );

                    double dif_x = Math.abs(p[0] - means[0]);
                    ssqrs_x += dif_x*dif_x;
                    double dif_y = Math.abs(p[1] - means[1]);
                    ssqrs_y += dif_y*dif_y;
                } // for

                num_points += dset.dataPoints();
            } // if dataset exists
        } // for each dataset

        return new double[] { Math.sqrt( ssqrs_x / num_points ), Math.sqrt( ssqrs_y / num_points ) };
    } // stdDevXYQuants


    /**
     * Pearson r as the average product of z-scores, using the population SDs above so it stays
     * within -1 to 1 up to rounding. An SD of exactly zero makes every z-score 0/0 and r NaN.
     */
    protected RCalc pearsonRForXYQuants( double[] means, double[] sdevs ) {
        double[] p = new double[2];
        double sum_z_prod = 0; // sum of the products of the x and y z-scores
        long num_points = 0; // no of x-y pairs
        List<DataSet> dsets = new ArrayList<>();
        dsets.add( this.unselDataSet );
        dsets.add( this.selDataSet );

        for ( DataSet dset : dsets ) {
            if ( dset != null ) {
                for ( int ix = dset.dataPoints() - 1; ix >= 0; --ix ) {
                    dset.getPoint( ix, p );

                    double zx = (p[0] - means[0]) / sdevs[0],
                                zy = (p[1] - means[1]) / sdevs[1];
                    sum_z_prod += zx * zy;
                } // for

                num_points += dset.dataPoints();
            } // if dataset exists
        } // for each dataset

        // N counts every plotted point in both sets; RCalc carries it so the label can show it.
        return new RCalc( sum_z_prod / num_points, num_points );
    } // pearsonRForXYQuants


    /**
     * The three passes run in this order because the SD needs the means and r needs both; the
     * results fill the r, r squared and N line and the per-axis mean and SD labels, e.g. r = 0.9
     * is shown with r^2 = 0.81.
     */
    public void updateStats() {
        double[] means = this.meanXYQuants(), sdevs = this.stdDevXYQuants( means );

        RCalc r_calc = this.pearsonRForXYQuants( means, sdevs );

        NumberFormat nfmt = NumberFormat.getInstance();
        nfmt.setMaximumFractionDigits( 3 );

        double r = r_calc.getR();
        this.rStatsLabel.setText( "r = " + nfmt.format( r_calc.getR() ) + ", " +
                                  " r^2 = " + nfmt.format( r * r ) +
                                  " N=" + r_calc.getValidSpotCount() );

        this.xStatsLabel.setText( "Mean = " + nfmt.format( means[0] ) +
                                  "SD = " + nfmt.format( sdevs[0] ) );
        this.yStatsLabel.setText( "Mean = " + nfmt.format( means[1] ) +
                                  "SD = " + nfmt.format( sdevs[1] ) );
        // Borders are rebuilt each time so they follow the titles after a Reverse Data Sets swap.
        this.xStatsLabel.setBorder( BorderFactory.createTitledBorder( "X: " + this.xDataTitle ) );
        this.yStatsLabel.setBorder( BorderFactory.createTitledBorder( "Y: " + this.yDataTitle ) );
    } // updateStats


    /**
     * Read only by mouseMoved when composing the hover label.
     */
    public void setShowXYCoordsWithPointIdentifier( boolean show ) {
        this.showXYCoordsWithPointIdentifier = show;
    } // setShowXYCoordsWithPointIdentifier


    /**
     *
     * @param dataset
     * @return the indices of the source data points that got loaded into
     * the given dataset, which must be the current selDataSet or unselDataSet
     */
    protected IntVector
    pointIxByDataSetIxLookupArray( DataSet dataset ) {
        // Matching is by identity, so a data set from an earlier setData call no longer matches
        // and leads to the exception.
        if ( dataset == this.unselDataSet )
            return this.pointIxForUnselDataSetIx;
        else if ( dataset == this.selDataSet )
            return pointIxForSelDataSetIx;
        else
            throw new RuntimeException( "Unexpected dataset in graph, doesn't match any of the current member datasets" );
    } // pointIxByDataSetIxLookupArray


    public JPopupMenu getPopupMenu() {
        return this.popupMenu;
    } // getPopupMenu


    /**
     * Coordinates are relative to xyPlot, which is where the mouse events are registered.
     */
    protected void showPopupMenu( int x, int y ) {
        this.popupMenu.show( this.xyPlot, x, y );
    } // showPopupMenu


    /**
     * Lazy static cache: a failed load leaves graphMarkers null, so the next call tries again.
     */
    public static Markers getMarkers() {
        if ( null == graphMarkers )
            graphMarkers = loadMarkers();

        return graphMarkers;
    } // getMarkers


    /**
     * Commands are compared with ==, which matches only when the event carries the very constant
     * string object that was given to setActionCommand.
     */
    public void actionPerformed( ActionEvent ae ) {
        String cmd = ae.getActionCommand();

        if ( cmd == TOGGLE_APPLY_LOG_CMD ) {
            // set applyLog according to check box state
            if ( ae.getSource() == this.applyLogXCheck ) {
                // The flag copies the box state rather than flipping, so it stays in step with
                // what the user sees.
                this.applyLogX = this.applyLogXCheck.isSelected();
            } else if ( ae.getSource() == this.applyLogYCheck ) {
                this.applyLogY = this.applyLogYCheck.isSelected();
            }
            this.regeneratePlot();
        } // toggle log scaling
        else if ( cmd == TOGGLE_STATS_CMD ) {
            this.setStatsVisible( this.showStatsCheck.isSelected() );
        } // toggle stats panel
        else if ( cmd == PRINT_CMD ) {
            Toolkit tk = Toolkit.getDefaultToolkit();

            if ( tk != null ) {
                // A null job, as when the user cancels the print dialog, skips printing.
                PrintJob pj = tk.getPrintJob( ArrayTrackDesk.getSharedInstance(),
                                              "Scatterplot", null );

                if ( pj != null ) {
                    Graphics pg = pj.getGraphics();

                    if ( pg != null ) {
                        // printAll draws this whole panel, toolbar and stats included, onto the
                        // page; the graphics is disposed before the job ends.
                        this.printAll( pg );
                        pg.dispose();
                    } // if got a graphics for the print job

                    pj.end();
                } // if got a print job
            } // if got a toolkit
        } // print
        else if ( cmd == SAVE_IMAGE_CMD ) {
            Utils.saveComponentAsImage( this );
        } // save image
        else if ( cmd == REVERSE_DATASETS_CMD ) {
            // Swaps the arrays and titles but not the log flags, which stay with each axis; the
            // selection carries over because it holds source indices.
            this.setData( this.yData, this.yDataTitle, this.xData, this.xDataTitle, this.pointIds, this.selPointIxs );
        }
        else if ( cmd == CHOOSE_AXES_RANGES_CMD ) {
            NumberFormat nfmt = NumberFormat.getInstance();
            nfmt.setMaximumFractionDigits( 3 );

            JTextField x_min_text = new JTextField( 6 );
            // Fields show the current overrides, or stay blank when a limit is automatic.
            x_min_text.setText( ! Double.isNaN( this.xAxisMin ) ? nfmt.format( this.xAxisMin ) : "" );
            JTextField x_max_text = new JTextField( 6 );
            x_max_text.setText( ! Double.isNaN( this.xAxisMax ) ? nfmt.format( this.xAxisMax ) : "" );

            JTextField y_min_text = new JTextField( 6 );
            y_min_text.setText( ! Double.isNaN( this.yAxisMin ) ? nfmt.format( this.yAxisMin ) : "" );
            JTextField y_max_text = new JTextField( 6 );
            y_max_text.setText( ! Double.isNaN( this.yAxisMax ) ? nfmt.format( this.yAxisMax ) : "" );

            JPanel pnl = new JPanel();
            pnl.setLayout( new BoxLayout( pnl, BoxLayout.Y_AXIS ) );
            JPanel x_pnl = new JPanel( new FlowLayout() );
            x_pnl.add( new JLabel( "X:" ) );
            x_pnl.add( x_min_text );
            x_pnl.add( new JLabel( " to " ) );
            x_pnl.add( x_max_text );
            pnl.add( x_pnl );

            JPanel y_pnl = new JPanel( new FlowLayout() );
            y_pnl.add( new JLabel( "Y:" ) );
            y_pnl.add( y_min_text );
            y_pnl.add( new JLabel( " to " ) );
            y_pnl.add( y_max_text );
            pnl.add( y_pnl );

            // The dialog reopens with the same fields, keeping the user's text, until the values
            // parse or the user cancels.
            while ( true ) {
                int choice = JOptionPane.showConfirmDialog( this, pnl,
                                                            "Set Ranges", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                            null );

                if ( choice == JOptionPane.OK_OPTION ) {
                    try {
                        // Blank means automatic (NaN), and a comma is read as a decimal point, so
                        // 1,5 gives 1.5. Fields are parsed in order, so when a later one fails the
                        // earlier limits are already stored.
                        this.xAxisMin = x_min_text.getText().trim().length() > 0 ? Double.parseDouble( x_min_text.getText().trim().replace( ',', '.' ) ) : Double.NaN;
                        this.xAxisMax = x_max_text.getText().trim().length() > 0 ? Double.parseDouble( x_max_text.getText().trim().replace( ',', '.' ) ) : Double.NaN;

                        this.yAxisMin = y_min_text.getText().trim().length() > 0 ? Double.parseDouble( y_min_text.getText().trim().replace( ',', '.' ) ) : Double.NaN;
                        this.yAxisMax = y_max_text.getText().trim().length() > 0 ? Double.parseDouble( y_max_text.getText().trim().replace( ',', '.' ) ) : Double.NaN;

                        this.adjustAxesRanges();

                        break;
                    } // try to parse the new axes ranges
                    catch ( NumberFormatException nfe ) {
                        // Only a beep signals bad input before the dialog shows again.
                        Toolkit.getDefaultToolkit().beep();
                    } // axes ranges couldn't be parsed as numbers
                } // if user wants to set axes to the named limits
                else
                    break;
            } // while user hasn't chosen to be done setting the axes limits
        } // choose axes ranges
    } // actionPerformed


    /**
     * mouse events
     */

    public void mousePressed( MouseEvent me ) {
        // The right button or a platform popup trigger opens the menu instead of starting a lasso.
        if ( me.isPopupTrigger() || SwingUtilities.isRightMouseButton( me ) ) {
            if ( null != this.popupMenu )
                this.showPopupMenu( me.getX(), me.getY() );
        } // if popup trigger or right mouse button
        else {
            // Both paths restart here and are extended in step by mouseDragged, one in pixels for
            // drawing and one in data units for hit-testing.
            this.mouseDragPath.reset();
            this.dataDragPath.reset();

            Point2D.Double p = this.dataPointFromMouseCoords(
                me.getX(), me.getY() );

            this.mouseDragPath.moveTo( me.getX(), me.getY() );
            // The data path is anchored using the axes as they stand at press time.
            this.dataDragPath.moveTo( (float) p.x, (float) p.y );
        } // else not right mouse button
    } // mousePressed


    public void mouseClicked( MouseEvent me ) { }

    /**
     * If user drew a path-enclosed region, find the points in that region and
     * make them the selected points.
     */
    public void mouseReleased( MouseEvent me ) {
        // Right-button releases are ignored, so they leave the selection and the paths untouched.
        if ( ! me.isPopupTrigger() && ! SwingUtilities.isRightMouseButton( me ) ) {
            Rectangle path_bounds = this.mouseDragPath.getBounds();
            // A press and release without movement gives zero-size bounds, so a plain click
            // changes nothing and the paths are just cleared.
            boolean valid_rect = path_bounds.width != 0 &&
                                 path_bounds.height != 0;

            if ( valid_rect ) {
                this.mouseDragPath.closePath();
                this.dataDragPath.closePath();

                // The outline is drawn straight onto the plot's graphics in normal paint mode,
                // over the XOR trail from dragging, and stays until the next repaint.
                Graphics2D g = (Graphics2D) this.xyPlot.getGraphics();
                g.setPaintMode();
                g.setColor( new Color( 160, 0, 0 ) );
                g.setStroke( new BasicStroke( 2 ) );
                g.draw( this.mouseDragPath );

                // for each point in each dataset, add it if contained within the
                // drag path drawn by the user
                Set<Integer> sel_dset_ixs = new HashSet<>();
                // Every attached data set is checked, so the new selection can take points from
                // both groups; positions are mapped back to source indices.
                Vector datasets = this.xyPlot.getDataSetVec();
                Iterator datasets_it = datasets.iterator();
                double[] point = new double[2];

                while ( datasets_it.hasNext() ) {
                    DataSet dataset = (DataSet) datasets_it.next();
                    IntVector point_ix_by_dataset_ix =
                        this.pointIxByDataSetIxLookupArray( dataset );

                    for ( int ix = dataset.dataPoints() - 1; ix >= 0; --ix ) {
                        dataset.getPoint( ix, point );

                        if ( this.dataDragPath.contains( point[0], point[1] ) ) {
                            sel_dset_ixs.add( point_ix_by_dataset_ix.get( ix ) );
                        } // if point is inside drag path
                    } // for each point in dataset
                } // for each dataset

                // The lasso replaces the old selection rather than adding to it; an empty set
                // leaves nothing selected.
                this.setData( this.xData, this.xDataTitle, this.yData, this.yDataTitle, this.pointIds, sel_dset_ixs );
            } // if valid rect

            this.mouseDragPath.reset();
            this.dataDragPath.reset();
        } // if not right mouse button
    } // mouseReleased


    public void mouseEntered( MouseEvent me ) { }
    public void mouseExited( MouseEvent me ) { }

    public void mouseDragged( MouseEvent me ) {
        if ( ! me.isPopupTrigger() && ! SwingUtilities.isRightMouseButton( me ) ) {
            Point2D.Double p = this.dataPointFromMouseCoords(
                me.getX(), me.getY() );

            this.mouseDragPath.lineTo( me.getX(), me.getY() );
            this.dataDragPath.lineTo( (float) p.x, (float) p.y );

            Graphics2D g = (Graphics2D) this.xyPlot.getGraphics();
            // XOR drawing shows the growing path over the plot; each drag event draws the whole
            // path again.
            g.setXORMode( Color.gray );
            g.draw( this.mouseDragPath );
        } // if not right mouse button
    } // mouseDragged


    public void mouseMoved( MouseEvent me ) {
        try {
            Point2D.Double mp = this.dataPointFromMouseCoords( me.getX(),
                                                               me.getY() );
            // The tolerance adds 2.5% of each axis's data span, e.g. x span 10 and y span 4 give
            // 0.25 + 0.1 = 0.35, and is used on both axes.
            double tol = 0.025 * ( this.xAxis.getDataMax() - this.xAxis.getDataMin() )
                         +
                         0.025 * ( this.yAxis.getDataMax() - this.yAxis.getDataMin() );

            double[] p = new double[2];
            DataSet closest_dataset = null;
            int closest_ix = -1;
            // Starting at tol squared keeps only points within distance tol, so a point in a
            // corner of the tolerance box is still skipped.
            double closest_sq_dist = tol*tol;

            List datasets = Arrays.asList( new DataSet[] { this.unselDataSet, this.selDataSet } );
            Iterator datasets_it = datasets.iterator();

            while ( datasets_it.hasNext() ) {
                DataSet dataset = (DataSet) datasets_it.next();

                if ( dataset != null ) {
                    for ( int ix = dataset.dataPoints() - 1; ix >= 0; --ix ) {
                        dataset.getPoint( ix, p );
                        double dif_x = Math.abs(p[0] - mp.x),
                                    dif_y = Math.abs(p[1] - mp.y);

                        if ( dif_x < tol && dif_y < tol ) {
                            double dsq = dif_x*dif_x + dif_y*dif_y;

                            // Strict < keeps the first of equally close points in scan order.
                            if ( dsq < closest_sq_dist ) {
                                closest_sq_dist = dsq;
                                closest_dataset = dataset;
                                closest_ix = ix;
                            } // if closer than previous closest
                        } // if point in neighborhood
                    } // for each point in dataset
                } // if dataset exists
            } // for each dataset

            if ( closest_dataset != null ) {
                if ( ! this.setPointIDFontSizeAlready &&
                     this.getSize().width < 400 )
                    this.pointIDLabel.setFont( new Font( (String) null, Font.PLAIN, 9 ) );

                // closest_ix is a data set position, so it is mapped back to the source index
                // before indexing pointIds or the raw arrays.
                int point_ix = this.pointIxByDataSetIxLookupArray( closest_dataset ).get( closest_ix );
                StringBuilder point_id_lbl_text = new StringBuilder();

                if ( this.showXYCoordsWithPointIdentifier ) {
                    // The coordinates are recomputed from the source arrays with the same
                    // transform as setData, so they match the plotted position.
                    double x_val = this.applyLogX ? Math.log(
                        this.xData[point_ix] ) /LN_OF_BASE : this.xData[point_ix],
                           y_val = this.applyLogY ? Math.log(
                        this.yData[point_ix] ) /LN_OF_BASE : this.yData[point_ix];

                    point_id_lbl_text.append( this.nFmt.format(
                                                  x_val ) ).append( "(x)," ).append(
                        this.nFmt.format( y_val ) ).append(
                        "(y) " );
                } // if X and Y need to be prepended

                // Without pointIds the label holds only the coordinates, or is empty when those
                // are turned off.
                if ( null != this.pointIds )
                    point_id_lbl_text.append( this.pointIds.get( point_ix ).
                            toString() );

                this.pointIDLabel.setText( point_id_lbl_text.toString() );
            } // if a point was close
            else {
                this.pointIDLabel.setText( "<no point>" );
            } // else no point close

            this.pointIDLabel.repaint();
        }
        catch ( Throwable t ) { // oh well...don't bother it, it's just a label
            this.pointIDLabel.setText( "<no point>" );
        }
    } // mouseMoved


    /**
     * Converts the given screen location into data coordinates and returns
     * them.
     * @param mouse_x int
     * @param mouse_y int
     * @return Point2D.Double
     */
    protected Point2D.Double dataPointFromMouseCoords( int mouse_x,
            int mouse_y ) {
        // Each axis converts its own pixel coordinate into data units.
        double x = xAxis.getDouble( mouse_x ),
                   y = yAxis.getDouble( mouse_y );
        return new Point2D.Double( x, y );
    } // dataPointFromMouseCoords


    /**
     * Shows a modal message telling the user to lasso points first.
     */
    protected void complainNoSpotsSelected() {
        JOptionPane.showMessageDialog( this,
                                       "For this function you must first select some points, by dragging a path around them." );
    } // complainNoSpotsSelected


    protected static Markers loadMarkers() {
        try {
            // The marker file is looked up as a classpath resource through VolcanoPlot's class
            // loader.
            URL markerURL = VolcanoPlot.class.getClassLoader(
            ).getResource( "NCTR/graph/marker.txt" );

            return new Markers( markerURL );
        } // try to load markers from the marker file
        catch ( IOException ioe ) {
            // Errors go to standard error and null is returned, which getMarkers does not cache.
            System.err.println( "Couldn't load markers: " );
            ioe.printStackTrace();
            return null;
        } // something went wrong loading markers
    } // loadMarkers

    /**
     * Immutable pair of Pearson r and the number of points it was computed over.
     */
    static class RCalc {
        private double rVal;
        private long validSpotCount;

        public RCalc( double r_val, long valid_points ) {
            this.rVal = r_val;
            this.validSpotCount = valid_points;
        }


        public double getR() {
            return this.rVal;
        } // getR


        public long getValidSpotCount() {
            return this.validSpotCount;
        } // getValidSpotCount
    } // class RCalc
} // class GenericScatterPlot
