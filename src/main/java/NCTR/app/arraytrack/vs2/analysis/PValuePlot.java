/*
 * Plots the finite p values of a set of significance test results in ascending order and lets the
 * user choose how many of the smallest are selected and where two rank points lie that drive an
 * estimate of how many results are truly unaffected. The constructor builds the plot, toolbar,
 * menus and a results label, then setData filters, sorts and plots the results and places the two
 * estimate points. A mouse press picks an axis or an estimate point to drag; each drag turns
 * pixels into ranks and calls setNumSelectedPVals or setUnaffEstParameter, which refresh the
 * label, repaint and notify change listeners. Painting ends with drawFeatures, which draws the
 * selection and estimate lines from that same shared state. Menu and toolbar commands hand the
 * selected prefix of results to export, gene lists, clustering, volcano plots, library searches
 * and other open viewers.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.BrowserLauncher;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.viewers.VolcanoPlot;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.graph.TextLine;
import NCTR.util.math.Common;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Plot of sorted significance test p values, shown either as rank(q) against q (q = 1 - p, the default)
* or as p against rank(p), from which the numbers of affected and unaffected genes are estimated.
*/
public class PValuePlot extends JPanel implements MouseListener, MouseMotionListener, ActionListener {

    List<ISignificanceTestResult> ascPValTestResults;	// test results with finite p values, sorted into ascending p value order
    /**
     * Result attribute names handed unchanged to file export, the errors plot and the volcano
     * plot.
     */
    List<String> testResultAttrNames;
    /**
     * Column names of the test input data; when null the clustering menu item is left out, and
     * otherwise they are passed to the temp-file writer and the clustering run.
     */
    List<List<String>> testInputDataColNames;
    /**
     * Source experiment ids by name, passed through to gene list creation and to the plots opened
     * from here.
     */
    Map<String,Long> sourceExpIdsByName;
    String sourceArrayType;								// array type used to generate source expers
    Double logBase;										// the data was logged with this base, or null for no log
    /**
     * Selected results are always the first numSelected entries of ascPValTestResults, so this is
     * both a count and a prefix length; callers keep it between 0 and the list size.
     */
    int numSelected;									// # of spots at top that are "selected"

    /**
     * Holds the method key plus two Integer ranks, both 1-based; the lower rank may be 0, standing
     * for p = 0, and the upper rank may be size + 1, standing for p = 1.
     */
    Map<String, Object> unaffEstParams;                 // the parameters used for estimating # of unaffected genes

    Graph2D xyPlot;										// scatterplot of p value against rank
    DataSet dataSet;									// the p-val scatterplot data
    DataSet unaffEstDataSet;							// a second dataset for painting slope-defining points of the # unaffected estimator
    Axis xAxis, yAxis;
    /**
     * Holds xAxis, yAxis or one of the two rank key strings while a drag is running, and null
     * otherwise; mouseDragged does nothing while it is null.
     */
    Object currentDragObject;							// used during mouse drags

    JLabel resultsLabel;
    NumberFormat nFmt, pctFmt;
    /**
     * Always one of the two GRAPHSTYLE constants; it is compared by reference, which matches
     * because the combo box holds those same String instances.
     */
    String graphStyle;
    JComboBox graphStyleCombo;
    /**
     * Notified through firePlotChanged whenever the selection count or an estimate parameter
     * changes.
     */
    List<ChangeListener> changeListeners;               // contains objects interested in changes in number selected

    /**
     * Opened in the system browser by the attribution button.
     */
    public static final String BOBS_PAPER_URL = "http://papers.example/webstart/arraytrack/PDFfile/HalvorsenBiometrics04.pdf";

    public static final String CHANGE_GRAPHSTYLE_CMD = "change graph style";
    public final static String SHOW_ERRORS_PLOT_CMD = "show errors plot";
    public final static String SAVE_IMAGE_CMD = "saveimg";
    /**
     * actionPerformed sends any command starting with this prefix to launchLibrary, so every
     * library command constant below must begin with it.
     */
    public final static String LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD = "launch lib:";
    public final static String LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD = "launch lib: genelib";
    public final static String LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD = "launch lib: proteinlib";
    public static final String LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD = "launch lib: pathartlib";
    public static final String LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD = "launch lib: kegglib";
	public static final String LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD = "launch lib: ingenuitylib";
	public static final String LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD = "launch lib: genegolib";
    public static final String LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD = "launch lib: keymolnetlib";
    public static final String LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD = "launch lib: goffalib";
    public final static String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = "selectinothers";

    public final static String EXPORT_SELECTED_TESTS_TO_FILE_CMD = "export to file";
    public final static String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
    public final static String LAUNCH_HCA_CMD = "launch hca";
    public final static String VOLCANO_PLOT_CMD = "volcano plot";

    /**
     * Both style strings are placed into the combo box and then compared by reference with
     * graphStyle.
     */
    static final String GRAPHSTYLE_P_VS_RANK = "p vs rank(p)";
    static final String GRAPHSTYLE_RANK_VS_Q = "rank(q) vs q";
    static final int DIAGONAL_MARKER_STYLE = 7;
    /**
     * Marker style number assigned to DataSet.marker for both the plotted p values and the two
     * estimate points.
     */
    static final int DATA_MARKER_STYLE = 8;

    /**
     * Keys and the single method value stored in unaffEstParams; the rank keys also serve as drag
     * targets in currentDragObject.
     */
    static final String UNAFFEST_METHOD_KEY = "estmethod_key";
    static final String UNAFFEST_UPPER_P_RANK = "upper_p_rank_for_slope_est";
    static final String UNAFFEST_LOWER_P_RANK = "lower_p_rank_for_slope_est";
    static final String UNAFFEST_SLOPE_OF_USER_RANGE_METHOD = "user selected linear range method";

    /**
     * Orders results by ascending float p value and returns 0 for equal values; for example p
     * values 0.3 and 0.1 compare as 1, so 0.1 sorts first.
     */
    static Comparator<ISignificanceTestResult> pValueComparator
            = new Comparator<ISignificanceTestResult> () {
        public int compare(ISignificanceTestResult o1, ISignificanceTestResult o2) {
            float pv1 = o1.getPValue();
            float pv2 = o2.getPValue();
            return pv1 < pv2 ? -1 : (pv1 == pv2 ? 0 : 1);
        }

        // Two comparators count as equal only when they are the same object.
        public boolean equals(Object comp2) {
            if (this == comp2)
                return true;

            return false;
        }
    };

    /**
     * Marker shapes shared by every plot instance; the static block leaves this null if the
     * resource can't be read.
     */
    static Markers graphMarkers;

    static {
        try {
            // Looked up through the class loader, so the marker file must be on the classpath at
            // this resource path.
            URL markerURL = PValuePlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
            graphMarkers = new Markers(markerURL);
        } catch (IOException ioe) {
            System.err.println("Couldn't load markers: ");
            ioe.printStackTrace();
        }
    }

	static final boolean DEBUG = false;


	/**
	 * The initial estimate ranks come from pvals.size(), which also counts non-finite results;
	 * setData then clamps them to the filtered list, for example 10 results with 2 NaN values give
	 * upper 11, clamped to 9, and lower 5, which stays.
	 */
	public PValuePlot(Collection<ISignificanceTestResult> pvals,
					Double log_base,
					List<String> test_result_attr_names,
					List<List<String>> test_input_data_col_names,
					Map<String,Long> src_exps_by_name,
					String src_array_type) {
		super(new BorderLayout());

        logBase = log_base;
        testResultAttrNames = test_result_attr_names;
        testInputDataColNames = test_input_data_col_names;
        sourceExpIdsByName = src_exps_by_name;
        sourceArrayType = src_array_type;

        // Starts in the rank(q) against q style, which matches the first item of the combo box
        // created below.
        graphStyle = GRAPHSTYLE_RANK_VS_Q;

        // Plain numbers with at most three decimals and no grouping, so 0.0123456 is shown as
        // 0.012.
        nFmt = NumberFormat.getInstance();
        nFmt.setMaximumFractionDigits(3);
        nFmt.setGroupingUsed(false);

        // Percent format with up to three decimals, so 0.0523 is shown as 5.23%.
        pctFmt = NumberFormat.getPercentInstance();
        pctFmt.setMaximumFractionDigits(3);
        pctFmt.setGroupingUsed(false);

        // Create the scatterplot
        xyPlot = new Graph2D() {
            // subclass paints the selection and estimate features over the plotted data
            public void paintLast(Graphics g, Rectangle pos) {
                super.paintLast(g, pos);
                // Runs after Graph2D has painted its data, so the selection and estimate lines
                // appear on top of the points.
                PValuePlot.this.drawFeatures((Graphics2D) g);
            }
        };
        add(xyPlot, BorderLayout.CENTER);
        xyPlot.setMarkers(graphMarkers);
        xyPlot.drawgrid = false;
        xyPlot.zerocolor = Color.GRAY;
        // The panel itself handles presses and drags on the plot to move the selection and the
        // estimate points.
        xyPlot.addMouseMotionListener(this);
        xyPlot.addMouseListener(this);

        // Now add the menu bar and toolbar at the top
        JPanel north_pnl = new JPanel(new BorderLayout());
        add(north_pnl, BorderLayout.NORTH);

        north_pnl.add(createMenuBar(), BorderLayout.NORTH);

        JPanel tool_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        north_pnl.add(tool_panel, BorderLayout.CENTER);

        // The first item is the default style, so the combo box and graphStyle agree before any
        // change event is fired.
        tool_panel.add(graphStyleCombo = new JComboBox(new String[] {GRAPHSTYLE_RANK_VS_Q, GRAPHSTYLE_P_VS_RANK}));
        graphStyleCombo.setActionCommand(CHANGE_GRAPHSTYLE_CMD);
        graphStyleCombo.addActionListener(this);

        JButton show_errors_plot_btn = new JButton("Show Errors Plot");
        show_errors_plot_btn.setActionCommand(SHOW_ERRORS_PLOT_CMD);
        show_errors_plot_btn.addActionListener(this);
        tool_panel.add(show_errors_plot_btn);
        
        // Make drag-transferable JLabel at bottom of panel for results
        JPanel results_panel = new JPanel(new BorderLayout());
        add(results_panel, BorderLayout.SOUTH);
        
        results_panel.add(resultsLabel = new JLabel(), BorderLayout.CENTER);
        // A TransferHandler on the text property makes the label's current text the drag payload;
        // the mouse listener below starts that drag as soon as the label is pressed.
        resultsLabel.setTransferHandler(new TransferHandler("text"));
        MouseListener ml = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                JComponent c = (JComponent)e.getSource();
                TransferHandler th = c.getTransferHandler();
                th.exportAsDrag(c, e, TransferHandler.COPY);
            }
        };
        resultsLabel.addMouseListener(ml);

        // Add attribution at bottom-bottom
        JPanel attribution_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JLabel attribution_lbl = new JLabel("This plot and its estimation methods are based on ");
        attribution_lbl.setForeground(Color.DARK_GRAY);
        attribution_pnl.add(attribution_lbl);

        JButton attribution_btn = new JButton("[Halvorsen et al 2004]");
        attribution_pnl.add(attribution_btn);
        attribution_btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    BrowserLauncher.openURL(BOBS_PAPER_URL);
                }
                catch (IOException ioe) {
                    JOptionPane.showMessageDialog(PValuePlot.this,
                            "There was an error trying to download the paper:\n" +
                            ioe.getMessage(),
                            "Error Fetching Paper",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        results_panel.add(attribution_pnl, BorderLayout.SOUTH);

        // Create the estimates-param structure
        unaffEstParams = new HashMap<String, Object>();
        // Currently only the one estimator is available through this unaffEstParams variable
        unaffEstParams.put(UNAFFEST_METHOD_KEY, UNAFFEST_SLOPE_OF_USER_RANGE_METHOD);
        // Upper rank size + 1 makes the upper estimate point the fixed point at p = 1, and lower
        // rank size / 2 starts the other point at the median result.
        unaffEstParams.put(UNAFFEST_UPPER_P_RANK, new Integer(pvals.size() + 1));
        unaffEstParams.put(UNAFFEST_LOWER_P_RANK, new Integer(pvals.size() / 2));

        // Must exist before setData runs, because setData can call setNumSelectedPVals, which
        // fires to these listeners.
        changeListeners = new ArrayList<ChangeListener>();
		// Fills ascPValTestResults, which the next line needs for its initial selection.
		setData(pvals);

        // initially select the half of the spots with the smallest p values
        setNumSelectedPVals(ascPValTestResults.size() / 2);
    }


    /**
     * File menu items and the selected-spots menu all route their commands back to actionPerformed
     * on this panel.
     */
    protected JMenuBar createMenuBar() {
        JMenuBar menu_bar = new JMenuBar();

        // Create file menu
        JMenu file_menu = new JMenu("File");
        menu_bar.add(file_menu);

        JMenuItem export_mi = new JMenuItem("Export significant genes to file...");
        export_mi.setActionCommand(EXPORT_SELECTED_TESTS_TO_FILE_CMD);
        export_mi.addActionListener(this);
        file_menu.add(export_mi);
        // save as image
        JMenuItem save_img_mi = new JMenuItem("Save as image");
        save_img_mi.setActionCommand(SAVE_IMAGE_CMD);
        save_img_mi.addActionListener(this);
        file_menu.add(save_img_mi);

        // Create selected-spots menu
        menu_bar.add(createSelectedSpotsMenu());

        return menu_bar;
    }


    /**
     * Builds the menu of actions on the selected spots; each item's action command is one of the
     * constants handled in actionPerformed or launchLibrary.
     */
    protected JMenu createSelectedSpotsMenu() {
        JMenu selected_spots_menu = new JMenu("Selected spots");
            JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
            create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
            create_genelist_mi.addActionListener(this);
            selected_spots_menu.add(create_genelist_mi);
            // hierarchical clustering
            if (testInputDataColNames != null) {
                JMenuItem launch_hca_mi = new JMenuItem("Clustering Analysis", ImageIcons.getHCAIcon());
                launch_hca_mi.setActionCommand(LAUNCH_HCA_CMD);
                launch_hca_mi.addActionListener(this);
                selected_spots_menu.add(launch_hca_mi);
            }
            // volcano plot
            JMenuItem volcano_mi = new JMenuItem("Volcano Plot", ImageIcons.getVolcanoPlotIcon());
            volcano_mi.setActionCommand(VOLCANO_PLOT_CMD);
            volcano_mi.addActionListener(this);
            selected_spots_menu.add(volcano_mi);
            // library searches
            JMenu libs_menu = new JMenu("Library searches");
            selected_spots_menu.add(libs_menu);
                // gene library
                JMenuItem gene_lib_mi = new JMenuItem("Gene Library");
                gene_lib_mi.setIcon(ImageIcons.getGeneLibIcon());
                gene_lib_mi.setActionCommand(LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD);
                gene_lib_mi.addActionListener(this);
                libs_menu.add(gene_lib_mi);
                // protein library
                JMenuItem protein_lib_mi = new JMenuItem("Protein Library");
                protein_lib_mi.setIcon(ImageIcons.getProteinLibIcon());
                protein_lib_mi.addActionListener(this);
                protein_lib_mi.setActionCommand(LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD);
                libs_menu.add(protein_lib_mi);
                // pathway library
                JMenu pathway_lib_menu = new JMenu("Pathway Library");
                libs_menu.add(pathway_lib_menu);

                JMenuItem keggLibItem = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
                    keggLibItem.setActionCommand(PValuePlot.LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD);
                    keggLibItem.addActionListener(this);

                JMenuItem pathartLibItem = new JMenuItem("Path Art", ImageIcons.getPathartIcon());
                    pathartLibItem.setActionCommand(PValuePlot.LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD);
                    pathartLibItem.addActionListener(this);

                JMenuItem ingenuityLibItem = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
                    ingenuityLibItem.setActionCommand(PValuePlot.LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD);
                    ingenuityLibItem.addActionListener(this);

                JMenuItem genegoLibItem = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
	                genegoLibItem.setActionCommand(PValuePlot.LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD);
	                genegoLibItem.addActionListener(this);

                JMenuItem kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
                    kmLibItem.setActionCommand(PValuePlot.LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD);
                    kmLibItem.addActionListener(this);

                // Only these four items are added to the pathway submenu.
                pathway_lib_menu.add(keggLibItem);
                pathway_lib_menu.add(pathartLibItem);
                pathway_lib_menu.add(ingenuityLibItem);
                pathway_lib_menu.add(genegoLibItem);
                // goffa library
                JMenuItem goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
                    goffaLibItem.setActionCommand(PValuePlot.LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD);
                    goffaLibItem.addActionListener(this);
                libs_menu.add(goffaLibItem);
            // distribute selection to other views
            JMenuItem select_same_in_others_mi = new JMenuItem("Select in all open viewers");
            select_same_in_others_mi.setActionCommand(SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD);
            select_same_in_others_mi.addActionListener(this);
            selected_spots_menu.add(select_same_in_others_mi);

        return selected_spots_menu;
    }


	/**
	 * Rebuilds the whole plot from a collection of results: it drops the old data and axes, keeps
	 * only finite p values, sorts them ascending and lays out points according to graphStyle.
	 */
	public void setData(Collection pvals) {
		xyPlot.detachDataSets();
		xyPlot.detachAxes();
		if (pvals != null && pvals.size() > 0) {
			// Copy and sort the plot values
			ascPValTestResults = new ArrayList<ISignificanceTestResult> ();
			Iterator it = pvals.iterator();
			while (it.hasNext()) {
				ISignificanceTestResult tr = (ISignificanceTestResult) it.next();
                if (Common.isFiniteNum(tr.getPValue()))
				    ascPValTestResults.add(tr);
			}
			Collections.sort(ascPValTestResults, pValueComparator);
			// Create the axes
			xAxis = xyPlot.createAxis(Axis.BOTTOM);
			yAxis = xyPlot.createAxis(Axis.LEFT);
            currentDragObject = null;

			double[] xy_data = new double[ascPValTestResults.size() * 2];
            // In this style result i becomes the point (1 - p, size - i); for p values 0.01, 0.2
            // and 0.5 that gives (0.99, 3), (0.8, 2) and (0.5, 1), so the largest p gets rank(q)
            // 1.
            if (graphStyle == GRAPHSTYLE_RANK_VS_Q) {
                yAxis.setTitleText("rank(q)");
                yAxis.minimum = 1;
                yAxis.maximum = ascPValTestResults.size();
                xAxis.setTitleText("q");
                xAxis.minimum = 0.0;
                xAxis.maximum = 1.0;
                for (int i = ascPValTestResults.size() - 1; i >= 0; i--) {
                    xy_data[2 * i] = 1 - ascPValTestResults.get(i).getPValue();
				    xy_data[2 * i + 1] = ascPValTestResults.size() - i;
                }
            }
            else if (graphStyle == GRAPHSTYLE_P_VS_RANK) {
                yAxis.setTitleText("p");
                yAxis.minimum = 0.0;
                yAxis.maximum = 1.0;
                xAxis.setTitleText("rank(p)");
                xAxis.minimum = 1;
                xAxis.maximum = ascPValTestResults.size();
                // In this style the x value is the zero-based index i and the y value is the p
                // value itself.
                for (int i = ascPValTestResults.size() - 1; i >= 0; i--) {
				    xy_data[2 * i] = i;
				    xy_data[2 * i + 1] = ascPValTestResults.get(i).getPValue();
                }
            }
            dataSet = xyPlot.loadDataSet(xy_data, ascPValTestResults.size());
            dataSet.linestyle = DataSet.NOLINE;
			dataSet.marker = DATA_MARKER_STYLE;
			dataSet.markerscale = 1.0;
			dataSet.markercolor = Color.BLACK;
			xAxis.attachDataSet(dataSet);
			yAxis.attachDataSet(dataSet);

            // When the new list is shorter than the current selection the selection is cut to the
            // whole list.
            if (numSelected > ascPValTestResults.size())
                setNumSelectedPVals(ascPValTestResults.size());

            // Ranks must be clamped before the estimate data set is built, because
            // updateUnaffEstDataSet looks up p values by those ranks.
            forceUnaffEstParamsWithinBounds();

            // A new estimate data set is made each time, because detachDataSets at the top of this
            // method removed the previous one.
            xyPlot.attachDataSet(unaffEstDataSet = new DataSet());
            unaffEstDataSet.marker = DATA_MARKER_STYLE;
            unaffEstDataSet.markerscale = 4.0;
            unaffEstDataSet.markercolor = Color.GREEN;
			xAxis.attachDataSet(unaffEstDataSet);
			yAxis.attachDataSet(unaffEstDataSet);
            updateUnaffEstDataSet();

            // Clears any "no data" message left from an earlier empty load.
            xyPlot.lastText = null;
		} else {
            // The empty case shows a message in the plot instead of points and resets the
            // selection to zero.
            xyPlot.lastText = new TextLine("No p-value data available for this dataset");
            setNumSelectedPVals(0);
            currentDragObject = null;
        }
		xyPlot.repaint();
	}


	/**
	 * Stores the count without a range check, since callers clamp first, then refreshes the label
	 * text, repaints and notifies listeners, in that order.
	 */
	public void setNumSelectedPVals(int num_selected) {
		numSelected = num_selected;
        updateEstimatesPanel();
		xyPlot.repaint();
        firePlotChanged();
	}

    // Returns the subset of this.tests that are selected as a new list.
    public List<ISignificanceTestResult> getSelectedTestResults() {
        List<ISignificanceTestResult> tests = new ArrayList<ISignificanceTestResult>(numSelected);
        for (int i = 0; i < numSelected; i++) {
            ISignificanceTestResult test = ascPValTestResults.get(i);
            tests.add(test);
        }
        return tests;
    }


    /**
     * Only results whose test id is a SpotGeneIds with a non-null spot id contribute, and repeated
     * spot ids appear once in the set.
     */
    public Set<Long> getSelectedSpotIds() {
        Set<Long> spot_ids = new HashSet<Long>();
        for (int i = 0; i < numSelected; i++) {
            ISignificanceTestResult test = ascPValTestResults.get(i);
            if (test.getTestId() instanceof SpotGeneIds) {
                SpotGeneIds gene_ids = (SpotGeneIds) test.getTestId();
                if (gene_ids.getSpotId() != null)
                    spot_ids.add(gene_ids.getSpotId());
            }
        }
        return spot_ids;
    }

	
    /**
     * The value is stored first and then clamped, so the clamp can change it or the other rank;
     * for example dragging lower onto the upper rank pushes upper to lower + 1.
     */
    protected void setUnaffEstParameter(String param_key, Object param_val) {
        unaffEstParams.put(param_key, param_val);
        forceUnaffEstParamsWithinBounds();	// safety check: call checks if currently selected vals exceed bounds
		updateUnaffEstDataSet();
        updateEstimatesPanel();
		xyPlot.repaint();
        firePlotChanged();
    }


    /**
     * Returns the estimated number of truly unaffected results as the slope between the two
     * estimate points, clamped to the range 0 to the list size.
     */
    public double estimateUnaffected() {
        Object est_method = unaffEstParams.get(UNAFFEST_METHOD_KEY);

        // Compared by reference with the constant stored in the constructor; any other method
        // value reaches the exception at the end.
        if (est_method == UNAFFEST_SLOPE_OF_USER_RANGE_METHOD) {
            // the slope defined by the two defining points' p values,
            // calculated as the (size difference of ranks) divided by (size difference of p values).
            int upper_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_UPPER_P_RANK)).intValue();
            double upper_pval;
            // Rank size + 1 has no result behind it and stands for p = 1.0; rank 0 likewise stands
            // for p = 0.0 below.
            if (upper_p_rank == (ascPValTestResults.size() + 1))
                upper_pval = 1.0;
            else
                upper_pval = pValForRank(upper_p_rank);
            int lower_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_LOWER_P_RANK)).intValue();
            double lower_pval;
            if (lower_p_rank == 0)
                lower_pval = 0.0;
            else
                lower_pval = pValForRank(lower_p_rank);
            // For 100 results with lower rank 50 at p 0.4 and upper rank 101 at p 1.0, m0 = 51 /
            // 0.6 = 85; equal p values give infinity, which the next check clamps to the list
            // size.
            double m0 = (double) (upper_p_rank - lower_p_rank) / (upper_pval - lower_pval);
            if (m0 > (double) ascPValTestResults.size())
                m0 = ascPValTestResults.size();
            else if (m0 < 0.0)
                m0 = 0.0;
            return m0;
        }

        throw new IllegalArgumentException("Unsupported method: " + est_method);
    }


	/**
	 * Takes counts and rates from FalseClassificationRates for the list size, the current
	 * estimate, the selection count and the largest selected p value, and writes them into the
	 * results label.
	 */
	public void updateEstimatesPanel() {
        FalseClassificationRates fcr = FalseClassificationRates.estimatesFor(ascPValTestResults.size(),
                                                                             estimateUnaffected(),
                                                                             numSelected,
                                                                             pValForRank(numSelected));
        int m = fcr.dataCount;
		int k = fcr.numSelected;
		double pk = fcr.maxSelectedPValue;
		double m0 = fcr.trulyUnaffected;
		double sel_unaff = fcr.selectedUnaffected;
		double fdr = fcr.falseDiscoveryRate;
		double unsel_aff = fcr.unselectedAffected;
		double fnr = fcr.falseNonDiscoveryRate;
		double fns = fcr.fractionNotSelected;

        // HTML with br tags puts the figures on five lines; counts are rounded to whole genes,
        // while the unselected affected estimate keeps its decimals.
        resultsLabel.setText(
                "<html><body>" + m + " genes, " + numSelected + " selected, " + (m-numSelected) + " not selected, "
                + "max selected p value = " + nFmt.format(pk) + "<br>"
                + "Est. Truly Unaffected = " + Math.round(m0) + ", "
                + "Est. Truly Affected = " + Math.round(m-m0) + "<br>"
                + "Est. Selected Unaffected = " + Math.round(sel_unaff) + ", "
                + "Est. Unselected Affected = " + nFmt.format(unsel_aff) + "<br>"
                + "Est. False Discovery Rate = " + pctFmt.format(fdr) + ", "
                + "Est. False Non-discovery Rate = " + pctFmt.format(fnr) + "<br>"
                + "Est. Fraction Not Selected = " + pctFmt.format(fns) + "<br>"
                + "</body></html>");
	}


    /**
     * Replaces the two points of the estimate data set with the current lower and upper rank
     * points in the coordinates of the current graph style.
     */
    public void updateUnaffEstDataSet() {
        try {
            Object est_method = unaffEstParams.get(UNAFFEST_METHOD_KEY);
            if (est_method == UNAFFEST_SLOPE_OF_USER_RANGE_METHOD) {
                int upper_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_UPPER_P_RANK)).intValue();
                double upper_pval;
                if (upper_p_rank == (ascPValTestResults.size() + 1))
                    upper_pval = 1.0;
                else
                    upper_pval = pValForRank(upper_p_rank);
                int lower_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_LOWER_P_RANK)).intValue();
                double lower_pval;
                if (lower_p_rank == 0)
                    lower_pval = 0.0;
                else
                    lower_pval = pValForRank(lower_p_rank);
                double[] slopepoints_xy_data;
                if (graphStyle == GRAPHSTYLE_P_VS_RANK)
                    slopepoints_xy_data = new double[] { lower_p_rank, lower_pval,
                                                         upper_p_rank, upper_pval };
                else
                    slopepoints_xy_data = new double[] { 1 - lower_pval, ascPValTestResults.size() - lower_p_rank + 1,
                                                         1 - upper_pval, ascPValTestResults.size() - upper_p_rank + 1 };
                unaffEstDataSet.deleteData();
                unaffEstDataSet.append(slopepoints_xy_data, slopepoints_xy_data.length / 2);
            } else {
                unaffEstDataSet.deleteData();
            }
        } catch (Exception e) {
            System.err.println("Error trying to set new slope defining data: " + e);
        }
    }


    /* Draws the selection and estimate lines and labels over the plot, using absolute pixel positions. */
    public void drawFeatures(Graphics2D plot_g) {

        // estimate m0, then get the critical p value for the number selected
		double est_true_nulls = estimateUnaffected();
		// The critical p value is the largest selected p value, and NaN when nothing is selected.
		double crit_p_val = pValForRank((int) numSelected);
        Color orig_color = plot_g.getColor();
        Stroke orig_stroke = plot_g.getStroke();
        try {
            int m = ascPValTestResults.size();
            // In the p style the gray diagonal runs from (1, 0) to (m, 1), the dashed lines mark
            // the selection, and the blue line runs from (m - m0, 0) to (m, 1), marking where the
            // estimated affected results end.
            if (graphStyle == GRAPHSTYLE_P_VS_RANK) {
                // draw solid diagonal line
                plot_g.setColor(Color.GRAY);
                int bot_ypos = yAxis.getInteger(0.0);
                int top_ypos = yAxis.getInteger(1.0);
                int left_xpos = xAxis.getInteger(1);
                int right_xpos = xAxis.getInteger(m);
                int pval_ypos = yAxis.getInteger(crit_p_val);
                int num_sel_xpos = xAxis.getInteger(numSelected);
                plot_g.drawLine(left_xpos, bot_ypos, right_xpos, top_ypos);
                // set up to draw dashed lines
                plot_g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{10, 5}, 0));
                // draw dashed line from x-axis position (number of items selected) up to line and thence left to y-axis
                plot_g.drawLine(num_sel_xpos, bot_ypos, num_sel_xpos, pval_ypos);
                // The horizontal dashed line starts 20 pixels left of the first rank so it reaches
                // past the y axis.
                plot_g.drawLine(left_xpos-20, pval_ypos, num_sel_xpos, pval_ypos);
                // draw a line showing the truly affected cutoff in blue
                plot_g.setColor(Color.BLUE);
                int truly_aff_xpos = xAxis.getInteger(m - est_true_nulls);
                plot_g.drawLine(truly_aff_xpos, bot_ypos, right_xpos, top_ypos);
                plot_g.setStroke(orig_stroke);
                // draw text showing # selected and pvalue
                plot_g.setColor(Color.BLACK);
                // When more than three quarters of the results are selected the label moves 60
                // pixels left so it stays inside the plot.
                int num_sel_text_offset = numSelected < (0.75 * m) ? 5 : -60;
                plot_g.drawString("#sel = " + numSelected, num_sel_xpos + num_sel_text_offset, bot_ypos - 20);
                plot_g.drawString("p = " + nFmt.format(crit_p_val), left_xpos + 10, pval_ypos - 10);
                plot_g.drawString("#aff = " + Math.round(m - est_true_nulls), truly_aff_xpos + 10, bot_ypos - 5);
            }
            else if (graphStyle == GRAPHSTYLE_RANK_VS_Q) {
                // draw solid diagonal line
                plot_g.setColor(Color.GRAY);
                int bot_ypos = yAxis.getInteger(1);
                int top_ypos = yAxis.getInteger(m);
                int left_xpos = xAxis.getInteger(0.0);
                int right_xpos = xAxis.getInteger(1.0);
                double crit_q_val = 1 - crit_p_val;
                int num_unsel_ypos = yAxis.getInteger(m - numSelected);
                int qval_xpos = xAxis.getInteger(crit_q_val);
                plot_g.drawLine(left_xpos, bot_ypos, right_xpos, top_ypos);
                // set up to draw dashed lines
                plot_g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{10, 5}, 0));
                // draw dashed line
                plot_g.drawLine(left_xpos, num_unsel_ypos, qval_xpos, num_unsel_ypos);
                plot_g.drawLine(qval_xpos, bot_ypos, qval_xpos, num_unsel_ypos);
                // draw a line showing the truly unaffected cutoff in blue
                plot_g.setColor(Color.BLUE);
                int truly_unaff_ypos = yAxis.getInteger(est_true_nulls);
                plot_g.drawLine(left_xpos, bot_ypos, right_xpos, truly_unaff_ypos);
                plot_g.setStroke(orig_stroke);
                // draw text showing # selected and pvalue
                plot_g.setColor(Color.BLACK);
                plot_g.drawString("#unsel = " + (m - numSelected), left_xpos + 10, num_unsel_ypos + 20);
                plot_g.drawString("#sel = " + numSelected, left_xpos + 10, num_unsel_ypos - 20);
                // The label flips to the left of the q line once that line is past three quarters
                // of the plot's right edge in pixels.
                int q_text_offset = qval_xpos < (0.75 * right_xpos) ? 5 : -60;
                plot_g.drawString("q = " + nFmt.format(1- crit_p_val), qval_xpos + q_text_offset, bot_ypos - 10);
                plot_g.drawString("#unaff = " + Math.round(est_true_nulls), right_xpos - 100, truly_unaff_ypos - 30);
            }
        } finally {
            plot_g.setColor(orig_color);
            plot_g.setStroke(orig_stroke);
        }
    }


    /**
     * Ranks are 1-based, so rank 1 gives the smallest p value; rank 0 or below gives NaN, and a
     * rank above the list size is outside the list.
     */
    public double pValForRank(int rank) {
        return rank > 0 ? ascPValTestResults.get(rank - 1).getPValue() : Float.NaN;
    }


    /**
     * Returns how many results have p at most p_val; for p values 0.125, 0.25, 0.25 and 0.5 it
     * gives 3 for 0.25 and also 3 for 0.3.
     */
    public int greatestRankWithPValNotExceeding(double p_val) {
        // search
        int ix = Collections.binarySearch(ascPValTestResults, new PVal((float) p_val, null), pValueComparator);
        // result: if ix < 0, ix == -(insertion point) - 1, and the insertion point is the number of smaller p values
        //  if ix >= 0, arbitrary element with this value is at ix
        int rank;
        if (ix < 0)
            rank = -ix - 1;
        else {
            // binarySearch may land on any of several equal p values, so the rank is moved forward
            // past every equal value that follows.
            rank = ix + 1;
            // move forward until different p val found
            while (rank < ascPValTestResults.size() && pValForRank(rank + 1) == p_val)
                ++rank;
        }

        return rank;
    }


    /**
     * Restores lower < upper, upper at most size + 1 and lower at most size, writing back only if
     * something changed; for example after shrinking to 40 results, lower 50 and upper 101 become
     * 20 and 41.
     */
    protected void forceUnaffEstParamsWithinBounds() {
        // get the upper and lower param values
        int upper_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_UPPER_P_RANK)).intValue();
        int lower_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_LOWER_P_RANK)).intValue();
        boolean value_changed = false;

        // safety check: lower value must be less than upper value
        if (lower_p_rank >= upper_p_rank) {
            // This runs before the upper bound check, so a raised upper rank can still be pulled
            // back to size + 1 below.
            upper_p_rank = lower_p_rank + 1;
            value_changed = true;
        }
        // upper can be 1 higher than total number of values - it defaults to this value, which gives pts (lower, lower_val) and (max_rank + 1, max_pval = 1)
        if (upper_p_rank > (ascPValTestResults.size() + 1)) {
            upper_p_rank = ascPValTestResults.size() + 1;
            value_changed = true;
        }
        // lower cannot be more than total num of vals
        if (lower_p_rank > ascPValTestResults.size()) {
            // An out-of-range lower rank is reset to the middle of the list instead of clamped to
            // its end.
            lower_p_rank = ascPValTestResults.size() / 2;
            value_changed = true;
        }

        // did we have to make a change?
        if (value_changed) {
            unaffEstParams.put(UNAFFEST_UPPER_P_RANK, new Integer(upper_p_rank));
            unaffEstParams.put(UNAFFEST_LOWER_P_RANK, new Integer(lower_p_rank));
        }
    }


	// MouseListener and MouseMotionListener implementation

	public void mouseDragged(MouseEvent me) {
		if (currentDragObject != null) {
            if (graphStyle == GRAPHSTYLE_P_VS_RANK) {
                if (currentDragObject == xAxis || currentDragObject == yAxis) {
                    int rank;
                    if (currentDragObject == xAxis) {
                        // axis is 1-based
                        rank = (int) Math.round(xAxis.getDouble(me.getX()));
                        if (rank < 0)
                            rank = 0;
                        else if (rank > ascPValTestResults.size())
                            rank = ascPValTestResults.size();
                    } else {
                        double p_val = yAxis.getDouble(me.getY());
                        // Dragging along the p axis selects every result whose p value does not
                        // exceed the p under the pointer.
                        rank = greatestRankWithPValNotExceeding(p_val);
                    }

                    setNumSelectedPVals(rank);
                } else if (currentDragObject == UNAFFEST_LOWER_P_RANK || currentDragObject == UNAFFEST_UPPER_P_RANK) {
                    // dragging one of the estimate-defining points
                    int rank = (int) Math.round(xAxis.getDouble(me.getX()));
                    if (rank < 0)
                        rank = 0;
                    else if (rank > ascPValTestResults.size())
                        rank = ascPValTestResults.size();
                    setUnaffEstParameter((String) currentDragObject, new Integer(rank));
                }
            }
            else if (graphStyle == GRAPHSTYLE_RANK_VS_Q) {
                if (currentDragObject == xAxis || currentDragObject == yAxis) {
                    int p_rank;
                    if (currentDragObject == yAxis) {
                        // axis is 1-based
                        int q_rank = (int) Math.round(yAxis.getDouble(me.getY()));
                        if (q_rank < 0)
                            q_rank = 0;
                        else if (q_rank > ascPValTestResults.size())
                            q_rank = ascPValTestResults.size();
                        // rank(q) counts from the largest p, so for 100 results a rank(q) of 30
                        // selects 100 - 30 + 1 = 71 results.
                        p_rank = ascPValTestResults.size() - q_rank + 1;
                    } else {
                        double q_val = xAxis.getDouble(me.getX());
                        // The q under the pointer is turned back into the threshold p = 1 - q.
                        p_rank = greatestRankWithPValNotExceeding(1 - q_val);
                    }

                    setNumSelectedPVals(p_rank);
                } else if (currentDragObject == UNAFFEST_LOWER_P_RANK || currentDragObject == UNAFFEST_UPPER_P_RANK) {
                    // dragging one of the estimate-defining points
                    // axis is 1-based
                    int q_rank = (int) Math.round(yAxis.getDouble(me.getY()));
                    if (q_rank < 0)
                        q_rank = 0;
                    else if (q_rank > ascPValTestResults.size())
                        q_rank = ascPValTestResults.size();
                    // Uses the same rank(q) to rank(p) mapping as the selection drag;
                    // setUnaffEstParameter clamps the result against the bounds.
                    int p_rank = ascPValTestResults.size() - q_rank + 1;
                    setUnaffEstParameter((String) currentDragObject, new Integer(p_rank));
                }
            }
		}
	}


	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}


    public void mouseMoved(MouseEvent me) {
    }


    /**
     * Picks the drag target, then applies it at once through mouseDragged, so a single click
     * already moves the selection or point.
     */
    public void mousePressed(MouseEvent me) {
        if (xAxis != null && yAxis != null) {
            // find out which axis is closer, measuring in pixels
            int bot_ypos = yAxis.getInteger(yAxis.minimum);
            int left_xpos = xAxis.getInteger(xAxis.minimum);
            double dist_to_x_axis = Math.abs(me.getY() - bot_ypos);
            double dist_to_y_axis = Math.abs(me.getX() - left_xpos);

            // get the pixel coords of the estimate-defining points to check whether the press is near one of them
            int upper_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_UPPER_P_RANK)).intValue();
            double upper_pval;
            // Same rank to p rules as in estimateUnaffected, so the hit test uses the same
            // positions as the drawn green points.
            if (upper_p_rank == (ascPValTestResults.size() + 1))
                    upper_pval = 1.0;
            else
                upper_pval = pValForRank(upper_p_rank);

            int lower_p_rank = ((Integer) unaffEstParams.get(UNAFFEST_LOWER_P_RANK)).intValue();
            double lower_pval;
            if (lower_p_rank == 0)
                lower_pval = 0.0;
            else
                lower_pval = pValForRank(lower_p_rank);

            int[] upper_pix_coords;
            int[] lower_pix_coords;
            if (graphStyle == GRAPHSTYLE_P_VS_RANK) {
                upper_pix_coords = new int[] { xAxis.getInteger(upper_p_rank), yAxis.getInteger(upper_pval) };
                lower_pix_coords = new int[] { xAxis.getInteger(lower_p_rank), yAxis.getInteger(lower_pval) };
            }
            else {
                upper_pix_coords = new int[] { xAxis.getInteger(1 - upper_pval), yAxis.getInteger(ascPValTestResults.size() - upper_p_rank + 1) };
                lower_pix_coords = new int[] { xAxis.getInteger(1 - lower_pval), yAxis.getInteger(ascPValTestResults.size() - lower_p_rank + 1) };
            }

            double pix_to_upper = Math.sqrt(sq(me.getX() - upper_pix_coords[0]) + sq(me.getY() - upper_pix_coords[1]));
            double pix_to_lower = Math.sqrt(sq(me.getX() - lower_pix_coords[0]) + sq(me.getY() - lower_pix_coords[1]));

            // "close" means within 5 pixels
            if (Math.min(pix_to_upper, pix_to_lower) < 5.0) {
                currentDragObject = pix_to_upper < pix_to_lower ? UNAFFEST_UPPER_P_RANK : UNAFFEST_LOWER_P_RANK;
            } else {
                currentDragObject = dist_to_x_axis < dist_to_y_axis ? xAxis : yAxis;
            }
        }
        mouseDragged(me);
        repaint();
    }


    private final double sq(double x) { return x * x; }


	/**
	 * Ending the drag makes later motion events do nothing until the next press.
	 */
	public void mouseReleased(MouseEvent me) {
		currentDragObject = null;
	}

    //***************** Action Listener *********************//
	public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == CHANGE_GRAPHSTYLE_CMD) {
            // Changing style rebuilds the data set, because point coordinates are computed per
            // style in setData.
            graphStyle = (String) graphStyleCombo.getSelectedItem();
            if (graphStyle == null) {
                graphStyle = GRAPHSTYLE_P_VS_RANK;
                graphStyleCombo.setSelectedItem(GRAPHSTYLE_P_VS_RANK);
            }
            setData(ascPValTestResults);
        }
        else if (cmd == SHOW_ERRORS_PLOT_CMD) {
            // create the plot
            ErrorsVsSelectedPlot e_plot = new ErrorsVsSelectedPlot(
                                                    ascPValTestResults,
            										(int) Math.round(estimateUnaffected()),
                                                    numSelected,
                                                    testResultAttrNames,
                                                    testInputDataColNames,
                                                    sourceExpIdsByName);

            addChangeListener(e_plot);

            // see if we can display it in an internal frame
            JDesktopPane dt = null;
            // If this panel sits inside an internal frame, the new plot goes onto the same
            // desktop; otherwise it gets its own frame that is disposed on close.
            JRootPane root_pane = getRootPane();
            if (root_pane != null) {
                if (root_pane.getParent() instanceof JInternalFrame) {
                    dt = ((JInternalFrame) root_pane.getParent()).getDesktopPane();
                }
            }

            if (dt != null) {
                JInternalFrame ifr = new JInternalFrame("Errors vs. Num Selected Plot", true, true, true, true);
                ifr.setContentPane(e_plot);
                dt.add(ifr);
                ifr.pack();
                ifr.setVisible(true);
            } else {    // alternative is to display plot in its own frame
                JFrame fr = new JFrame("Errors vs. Num Selected Plot");
                fr.setContentPane(e_plot);
                fr.setBounds(50, 50, 400, 400);
                fr.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                fr.setVisible(true);
            }
        }
        else if (cmd.startsWith(LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD)) {
            launchLibrary(cmd);
        } else if (cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD) {
            // The selection is sent to the other open viewers only when at least one selected
            // result has a spot id.
            Set<Long> sel_spot_ids = getSelectedSpotIds();
            if (sel_spot_ids.size() == 0)
                complainNoSpotsSelected();
            else
                ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(sel_spot_ids, null, this);
        } else if (cmd == SAVE_IMAGE_CMD) {
            Utils.saveComponentAsImage(this);
        } else if (cmd == EXPORT_SELECTED_TESTS_TO_FILE_CMD) {
            try {
                JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
                file_dlg.setDialogTitle("Export to File");
                // add options for column names etc
                JPanel options_panel = new JPanel();
                options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
                final JCheckBox col_names_as_first_row_chk = new JCheckBox("Write Col Names As First Row");
                col_names_as_first_row_chk.setSelected(true);
                options_panel.add(col_names_as_first_row_chk);
                col_names_as_first_row_chk.setAlignmentX(Component.LEFT_ALIGNMENT);
                JPanel sep_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                final JTextField separator_text = new JTextField(5);
                separator_text.setText(String.valueOf("\t"));
                sep_panel.add(new JLabel(" Field Separator (blank for <tab>)"));
                sep_panel.add(separator_text);
                options_panel.add(sep_panel);
                sep_panel.setAlignmentX(Component.LEFT_ALIGNMENT);

                file_dlg.setAccessory(options_panel);
                // The chosen file's folder is remembered as the browsing folder before the
                // selected results are written with the result attribute names.
                if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
                    File sel_file = file_dlg.getSelectedFile();
                    if (sel_file != null)
                        ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
                    SignificanceTestResults.writeTestResultsToFile(getSelectedTestResults(),
                                            testResultAttrNames,
                                            sel_file,
                                            null);
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(PValuePlot.this,
                                            "There was an error exporting the data:\n" +
                                            ioe.getMessage(),
                                            "Error Exporting Data",
                                            JOptionPane.ERROR_MESSAGE);
            }
        } else if (cmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
            SignificanceTestResults.promptCreateSignificantGeneListAsync(
                                    getSelectedTestResults(),
                                    sourceExpIdsByName);
        } else if (cmd == LAUNCH_HCA_CMD) {
            // Writes the selected results' input data to a temporary file and runs clustering on
            // the column positions the writer returns.
            try {
                File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
                // Only the first selected result is checked for input data flags, and that decides
                // whether a panel is passed to the parameter dialog.
                if(getSelectedTestResults().get(0).getInputDataFlags() != null) {
                    JPanel bgFlagPanel = new JPanel();
                    // A false return from the parameter dialog ends the command without writing
                    // any file.
                    if(!AppFrame.setParameters(bgFlagPanel, AppFrame.NameOfMethod.HCA_BY_TTEST)) {
                        return;
                    }
                } else {
                    if(!AppFrame.setParameters(null, AppFrame.NameOfMethod.HCA_BY_TTEST)) {
                        return;
                    }
                }
                SignificanceTestResults.OutputColInfo output_col_info = 
                                    SignificanceTestResults.writeTestInputDataToFile(
                                                            getSelectedTestResults(),
                                                            testInputDataColNames,
                                                            tmp_file,
                                                            null);
                ArrayTrackDesk.getSharedInstance().doHCA(tmp_file,
                                                         output_col_info.row_label_col_num,
                                                         output_col_info.data_col_nums,
                                                         testInputDataColNames);
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(PValuePlot.this,
                                "Error writing data to temporary file:\n" + ioe.getMessage(),
                                "Error Writing To File",
                                JOptionPane.ERROR_MESSAGE);
            }
		} else if (cmd == VOLCANO_PLOT_CMD) {
            // get parameters for volcano plot, then display
            double alpha = pValForRank(numSelected);
            double fold_threshold = 0.5;
            VolcanoPlot volcano_plot = new VolcanoPlot(getSelectedTestResults(),
                                            logBase,
                                            alpha,
                                            fold_threshold,
                                            sourceArrayType,
                                            testResultAttrNames,
                                            testInputDataColNames,
                                            sourceExpIdsByName);

            // The volcano plot is shown in a desktop frame and registered as a viewer.
            JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(volcano_plot, "Volcano Plot");
            ArrayTrackDesk.getSharedInstance().registerViewer(volcano_plot, fr);
		}
	}


    /**
     * Gathers locus ids and fold changes of the selected results and opens the gene, protein,
     * pathway or ontology search named by the command; nothing opens when no selected result has a
     * locus id.
     */
    protected void launchLibrary(String acmd) {
        if (numSelected == 0) {
            complainNoSpotsSelected();
            return;
        }

        // get selected locus ids and their associated fold changes
        Set<String> gene_ids = new HashSet<String>((int) (0.75 * numSelected));
        Set<Float> fold_set = new HashSet<Float>((int) (0.75 * numSelected));
        for (int i = numSelected - 1; i >= 0; i--) {
            ISignificanceTestResult test = ascPValTestResults.get(i);
            // Every selected result's test id is cast to SpotGeneIds, so this command expects
            // spot-based results.
            Long locus_id = ((SpotGeneIds) test.getTestId()).getLocusId();
            Float fold = (Float) test.getValue("Fold Change grp1/grp2");
            if (locus_id != null)
                gene_ids.add(locus_id.toString());
            if (fold != null)
                fold_set.add(fold);
        }

        if (gene_ids.size() > 0) {
            // gene id search here
            if (acmd == LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD) {
                LibraryTableAction ps = new LibraryTableAction(false,
                                                    ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                                    LibraryTableAction.GENE_LIB,
                                                    false);
                // The gene and protein library searches receive the locus ids as strings under the
                // LOCUSID column.
                ps.doSearch("LOCUSID", gene_ids);
            } else if (acmd == LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD) {
                LibraryTableAction ps = new LibraryTableAction(false,
                                                    ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                                    LibraryTableAction.PROTEIN_LIB,
                                                    false);
                ps.doSearch("LOCUSID", gene_ids);
            } else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD
                       || acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD
					   || acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD
					   || acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD
                       || acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
                // The pathway and ontology viewers take locus ids as ints, parsed back from the
                // strings gathered above, together with the fold values as doubles.
                int[] locusids = new int[gene_ids.size()];
                double[] folds = new double[fold_set.size()];
                int j = 0;
                Iterator it = gene_ids.iterator();
                while (it.hasNext()) {
                    locusids[j] = new Integer((String) it.next()).intValue();
                    ++j;
                }
                j = 0;
                it = fold_set.iterator();
                while (it.hasNext()) {
                    folds[j] = ((Float) it.next()).doubleValue();
                    ++j;
                }
                if (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
                    new NCTR.compchem.pathart.pathway.PathArtMap(
                            locusids,
                            ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                            ArrayTrackDesk.getSharedInstance().getPathartServerURL(),
                            folds);
                } else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) {
                    new NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap(
                            locusids,
                            ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                            folds);
                } else if (acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) {
                    new NCTR.compchem.geneontology.createGeneOntologyInterface(
                        locusids,
						ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                        ArrayTrackDesk.getSharedInstance().getConnStr(),
                        sourceArrayType,
                        folds);
				} else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) {
					new genegoConnection(locusids,null,null,"T-TestResult");
				} else if (acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
                    new NCTR.compchem.keymolnet.KeyMolNetAdaptor(
                            locusids,
                            ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
                }
			} else if (acmd == LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD) {
				String[] locusids = new String[gene_ids.size()];
				int j = 0;
                Iterator it = gene_ids.iterator();
				while(it.hasNext()) {
					locusids[j] = (it.next()).toString();
					++j;
				}
				ingenuityConnection.dataUpload(locusids);
			}
		}
	}

    
    public void addChangeListener(ChangeListener cl) {
        changeListeners.add(cl);
    }


    /**
     * Sends one event with this panel as its source to every listener, in the order they were
     * added.
     */
    protected void firePlotChanged() {
        ChangeEvent ce = new ChangeEvent(this);
        Iterator cl_it = changeListeners.iterator();
        while (cl_it.hasNext()) {
            ((ChangeListener) cl_it.next()).stateChanged(ce);
        }
    }


	// Accessor methods
    public static Comparator<ISignificanceTestResult> getTestResultComparator() {
        return pValueComparator;
    }


    /**
     * Shows the message over the main desktop window rather than over this panel.
     */
    protected void complainNoSpotsSelected() {
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                "For this function you must first select some spots.");
    }
}
