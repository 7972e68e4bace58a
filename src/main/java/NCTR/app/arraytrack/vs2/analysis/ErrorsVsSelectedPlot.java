package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.Markers;
import NCTR.graph.TextLine;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A plot of the estimated errors (fraction of false discoveries & false non-discoveries 
 * if graphStyle == "error fractions style", or total false positive & false negative counts
 * if graphStyle == "absolute errors style") as a function 
 * of the number of array spots selected (in ascending order of p-value).
 * 
 * @see FalseClassificationRates
 * @see PValuePlot
 */
public class ErrorsVsSelectedPlot
	extends JPanel
	implements MouseListener, MouseMotionListener, ActionListener, ChangeListener
{
	// the underlying statistical test results, in ascending order of p-value
	List<ISignificanceTestResult> ascPValTestResults;

	// test result attribute names (from test result annotation data)
	List<String> testResultAttrNames;
	
	// test input data column names for each test result
	// (or null if not known)
	List<List<String>> testInputDataColNames;
	
	// source experiment ids by name
	Map<String, Long> sourceExpIdsByName;
	
	// last estimated number unaffected (used for redrawing on change of graphStyle)
	int numUnaffected;

	// # spots (testResults) selected
	int selectedNumSelected;

	// dataset for false positives
	DataSet falsePosDataSet;
	
	// dataset for false negatives
	DataSet falseNegDataSet;
	
	// the plot
	Graph2D xyPlot;
	
	// plotted x axis
	Axis xAxis;
	
	// plotted y axis
	Axis yAxis;
	
	// the current object being dragged 
	Object currentDragObject;
	
	// table showing the detailed errors data
	JTable errorsTable;
	
	// number formatters
	NumberFormat nFmt, pctFmt;

    // cached graph style
    String graphStyle;
    JComboBox graphStyleCombo;

	// change listeners
	List<ChangeListener> changeListeners;
	
	// commands
	public static final String CHANGE_GRAPHSTYLE_CMD = "change graph style";
	public static final String SAVE_IMAGE_CMD = "saveimg";
	public static final String LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD = "launchgenelib";
	public static final String LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD = "launchpathwaylib";
	public static final String LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD = "launchproteinlib";
	public static final String SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD = "selectinothers";
	public static final String EXPORT_SELECTED_TESTS_TO_FILE_CMD = "export to file";
	public static final String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
	public static final String LAUNCH_HCA_CMD = "launch hca";

	// constants
	static final String GRAPHSTYLE_FRACTIONAL_ERRORS = "error fractions style";
	static final String GRAPHSTYLE_ABSOLUTE_ERRORS = "absolute errors style";
	
	static final int DIAGONAL_MARKER_STYLE = 7; // magic number
	static final int DATA_MARKER_STYLE = 8; // magic number
	static final int PREF_WIDTH = 475;

	static final Color FALSE_POS_COLOR = Color.PINK.darker();
	static final Color FALSE_NEG_COLOR = Color.BLUE.darker();
	
	// markers for plot
	static Markers graphMarkers;
	static 
	{
		try
		{
			// A load failure is only logged. graphMarkers then stays null and is still handed to
			// each plot.
			URL markerURL = ErrorsVsSelectedPlot.class.getClassLoader().getResource("NCTR/graph/marker.txt");
			graphMarkers = new Markers(markerURL);
		}
		catch (IOException ioe)
		{
			System.err.println("Couldn't load markers: ");
			ioe.printStackTrace();
		}
	}

	static final boolean DEBUG = false;
		
	//------------------------------------------

	public ErrorsVsSelectedPlot(Collection<ISignificanceTestResult> pvals,
								int num_unaffected,
								int initial_num_selected,
								List<String> test_result_attr_names,
								List<List<String>> test_input_data_col_names,
								Map<String, Long> src_exps_by_name)
	{
		super(new BorderLayout());

		this.testResultAttrNames = test_result_attr_names;
		this.testInputDataColNames = test_input_data_col_names;
		this.sourceExpIdsByName = src_exps_by_name;

		nFmt = NumberFormat.getInstance();
		nFmt.setMaximumFractionDigits(4);
		pctFmt = NumberFormat.getPercentInstance();
		pctFmt.setMaximumFractionDigits(3);

		// create a combo box to choose fractional error vs. absolute error display
		JPanel north_pnl = new JPanel(new BorderLayout());
		this.add(north_pnl, BorderLayout.NORTH);
		// The menu is built after testInputDataColNames is assigned, because the clustering item
		// is only added when that list is non-null.
		north_pnl.add(createMenuBar(), BorderLayout.NORTH);
		JPanel tool_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north_pnl.add(tool_panel, BorderLayout.CENTER);
        tool_panel.add(graphStyleCombo = 
        		new JComboBox(new String[] {GRAPHSTYLE_FRACTIONAL_ERRORS, GRAPHSTYLE_ABSOLUTE_ERRORS}));
        // Set before setData runs at the end of the constructor, which reads it for the axis
        // title, the y range and which estimates to plot.
        this.graphStyle = GRAPHSTYLE_FRACTIONAL_ERRORS;
        graphStyleCombo.setSelectedItem(GRAPHSTYLE_FRACTIONAL_ERRORS);
        graphStyleCombo.setActionCommand(CHANGE_GRAPHSTYLE_CMD);
        graphStyleCombo.addActionListener(this);


		// create the plot
		this.xyPlot = new Graph2D()
		{
			public void paintLast(Graphics g, Rectangle r)
			{
				super.paintLast(g, r);
				annotatePlot((Graphics2D)g);
			}
		};
		this.xyPlot.setPreferredSize(new Dimension(PREF_WIDTH, 275));
		this.add(this.xyPlot, BorderLayout.CENTER);

		// initialize plot markers
		this.xyPlot.setMarkers(graphMarkers);

		this.xyPlot.drawgrid = false;
		this.xyPlot.zerocolor = Color.GRAY;

		// listen for mouse events
		this.xyPlot.addMouseMotionListener(this);
		this.xyPlot.addMouseListener(this);

		JPanel table_panel = new JPanel(new BorderLayout());
		this.add(table_panel, BorderLayout.SOUTH);

		// Created before setData is called, because setting the selected count changes this
		// table's selection.
		this.errorsTable = new JTable(new ErrorsTableModel())
		{
			public Component prepareRenderer(TableCellRenderer cell_rend,
											 int rix, int cix)
			{
				Component comp = super.prepareRenderer(cell_rend, rix, cix);
				// Renderers are shared between cells, so the else branch must reset the colour.
				// Otherwise a false positive or false negative colour would carry over into other
				// columns.
				if(cix == ErrorsTableModel.FALSE_POS_CIX)
				{
					comp.setForeground(FALSE_POS_COLOR);
				}
				else if(cix == ErrorsTableModel.FALSE_NEG_CIX)
				{
					comp.setForeground(FALSE_NEG_COLOR);
				}
				else
				{
					comp.setForeground(Color.BLACK);
				}
				return(comp);
			}
		};
		
		// One row stands for one count, so only one row can be selected.
		this.errorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroller = new JScrollPane(errorsTable);
		scroller.setPreferredSize(new Dimension(PREF_WIDTH, 250));
		scroller.setBorder(new MatteBorder(new Insets(10, 10, 10, 10), Color.lightGray.darker()));
		table_panel.add(scroller, BorderLayout.CENTER);

		// listen for selections in the plots table
		this.errorsTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{
						public void valueChanged(ListSelectionEvent lse)
						{
							// Table row r stands for the top r + 1 results, so row 0 means one
							// spot selected.
							int rix = errorsTable.getSelectedRow();
							// A cleared selection (rix == -1) is never kept. It is set back to the
							// row of the current count, or to row 0 when the count has no row,
							// such as a count of 0. Selecting row 0 that way then sets the count
							// to 1 through this same listener.
							if(rix != -1)
							{
								// Skipping an unchanged count, and passing false below, keeps the
								// table from being reselected and re-entering this listener.
								if(selectedNumSelected != rix + 1)
								{
									// update plot selection without updating table selection
									setSelectedNumSelectedPVals(rix + 1, false); 
								}
							}
							else if(selectedNumSelected < 1 || 
									selectedNumSelected > errorsTable.getRowCount())
							{
								errorsTable.setRowSelectionInterval(0, 0);
							}
							else
							{
								errorsTable.setRowSelectionInterval(selectedNumSelected - 1, selectedNumSelected - 1);
							}
						}
					});

		// for firing changes to registered listeners
		this.changeListeners = new ArrayList<ChangeListener>();

		// initialize data and set initial selection
		setData(pvals, num_unaffected);
		// Runs after setData so the table already has rows to select. The table and the listener
		// list must exist before setData, because both it and this call change the table selection
		// and fire listeners.
		setSelectedNumSelectedPVals(initial_num_selected, true);
	}
	
	//------------------------------------------
	
	protected JMenuBar createMenuBar()
	{
		JMenuBar menu_bar = new JMenuBar();
		
		// file menu
		JMenu file_menu = new JMenu("File");
		menu_bar.add(file_menu);
		JMenuItem export_mi = new JMenuItem("Export significant genes to file...");
		export_mi.setActionCommand(EXPORT_SELECTED_TESTS_TO_FILE_CMD);
		export_mi.addActionListener(this);
		file_menu.add(export_mi);
		// file / save image
		JMenuItem save_img_mi = new JMenuItem("Save as image");
		save_img_mi.setActionCommand(ErrorsVsSelectedPlot.SAVE_IMAGE_CMD);
		save_img_mi.addActionListener(this);
		file_menu.add(save_img_mi);
		
		menu_bar.add(createSelectedSpotsMenu());
		
		return(menu_bar);
	}
	
	
	protected JMenu createSelectedSpotsMenu()
	{
		// 'selected spots' menu
		JMenu selected_spots_menu = new JMenu("Selected spots");
		JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
		create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_mi.addActionListener(this);
		selected_spots_menu.add(create_genelist_mi);
		
		// only show HCA option if we have test input data
		if(this.testInputDataColNames != null)
		{
			JMenuItem launch_hca_mi = new JMenuItem("Clustering Analysis", 
					ImageIcons.getHCAIcon());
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
		JMenuItem select_same_in_others_mi = new JMenuItem("Select in all open viewers");
		select_same_in_others_mi.setActionCommand(SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD);
		select_same_in_others_mi.addActionListener(this);
		selected_spots_menu.add(select_same_in_others_mi);
		
		return(selected_spots_menu);
	}

	//------------------------------------------

	public void setData(Collection<ISignificanceTestResult> pvals, int num_unaffected)
	{
		this.numUnaffected = num_unaffected;
		
		// clear the plot
		this.xyPlot.detachDataSets();
		this.xyPlot.detachAxes();

		// With no results the plot shows a message and the count drops to 0.
		if(pvals == null || pvals.size() <= 0)
		{
			this.xyPlot.lastText = new TextLine("No p-value data available for this dataset");
			setSelectedNumSelectedPVals(0, true);
			this.currentDragObject = null;
		}
		else
		{
			// order the pvals ascending...
			this.ascPValTestResults = new ArrayList<ISignificanceTestResult>(pvals);
			// The collection is copied before sorting, so the list passed in, including
			// this.ascPValTestResults, is not reordered.
			Collections.sort(this.ascPValTestResults, PValuePlot.getTestResultComparator());

			this.xAxis = this.xyPlot.createAxis(5); // x data axis
			this.yAxis = this.xyPlot.createAxis(2); // y data axis
			
			this.currentDragObject = null;

			// Points are stored as interleaved x, y pairs, so each array holds 2 * m values. With
			// m = 3 the false positive array reads {1, y1, 2, y2, 3, y3}.
			double false_pos_data[] = new double[ascPValTestResults.size()*2];
			double false_neg_data[] = new double[ascPValTestResults.size()*2];
			int m = ascPValTestResults.size();
			
			// graphStyle is compared by reference here and elsewhere, so it must only ever hold
			// one of the two style constants themselves. The combo box is filled with those same
			// instances, which keeps these comparisons true.
			yAxis.setTitleText((graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? "Error Rates" : "Errors");
			yAxis.minimum = 0;
			// Fractions lie in 0..1. Absolute counts use the estimated number of unaffected spots
			// as the top of the axis.
			yAxis.maximum = (graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? 1d : (double)numUnaffected;
			
			xAxis.setTitleText("# Selected");
			xAxis.minimum = 0;
			// max x is the total # of test results
			xAxis.maximum = ascPValTestResults.size();
			FalseClassificationRates fcr = new FalseClassificationRates();
			// k is the number of top-ranked results selected, from 1 to m. fcr is refilled on each
			// pass, so its values are only read within the same iteration.
			for(int k = 1; k <= m; k++)
			{
				FalseClassificationRates.fillEstimatesFor(m, numUnaffected, k, pValForRank(k), 
																	 fcr);
				int i = k - 1;
				false_pos_data[2*i] = k;
				false_neg_data[2*i] = k;
				if(graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS)
				{
					false_pos_data[2*i + 1] = fcr.falseDiscoveryRate;
					false_neg_data[2*i + 1] = fcr.falseNonDiscoveryRate;
				}
				else
				{
					false_pos_data[2*i + 1] = fcr.selectedUnaffected;
					false_neg_data[2*i + 1] = fcr.unselectedAffected;
				}
			}
	
			// create a dataset showing the full range and fill it with initial data
			this.falsePosDataSet = this.xyPlot.loadDataSet(false_pos_data, ascPValTestResults.size());
			this.falsePosDataSet.linestyle = 0;
			this.falsePosDataSet.marker = DATA_MARKER_STYLE;
			this.falsePosDataSet.markerscale = 1.0;
			this.falsePosDataSet.markercolor = FALSE_POS_COLOR;

			this.xAxis.attachDataSet(this.falsePosDataSet);
			this.yAxis.attachDataSet(this.falsePosDataSet);
			
			this.falseNegDataSet = this.xyPlot.loadDataSet(false_neg_data, ascPValTestResults.size());
			this.falseNegDataSet.linestyle = 0;
			this.falseNegDataSet.marker = DATA_MARKER_STYLE;
			this.falseNegDataSet.markerscale = 1.0;
			this.falseNegDataSet.markercolor = FALSE_NEG_COLOR;

			this.xAxis.attachDataSet(this.falseNegDataSet);
			this.yAxis.attachDataSet(this.falseNegDataSet);

			// set the current # selected to the total # data points if there were
			// previously more than the new # total
			if(this.selectedNumSelected > this.ascPValTestResults.size())
			{
				setSelectedNumSelectedPVals(this.ascPValTestResults.size(), true);
			}

			// clear the text line if there is data
			this.xyPlot.lastText = null;
			
			// update the table to reflect changes to rows & columns
			((ErrorsTableModel)this.errorsTable.getModel()).fireTableStructureChanged();
		}

		// update it all
		this.xyPlot.repaint();
	}
	
	//------------------------------------------

	public List<ISignificanceTestResult> getSelectedTestResults()
	{
		// Returns the first selectedNumSelected results, which are the most significant ones. The
		// count must not exceed the number of results.
		List<ISignificanceTestResult> tests = new ArrayList<ISignificanceTestResult>(selectedNumSelected);
		// tests are ordered in increasing order of p-value
		for(int i = 0; i < this.selectedNumSelected; i++)
		{
			ISignificanceTestResult test = (ISignificanceTestResult)this.ascPValTestResults.get(i);
			tests.add(test);
		}
		return(tests);
	}


	public Set<Long> getSelectedSpotIds()
	{
		// Only results identified by SpotGeneIds with a non-null spot id add an id, so the set can
		// be smaller than the count.
		Set<Long> spot_ids = new HashSet<Long>();
		// tests are ordered in increasing order of p-value
		for(int i = 0; i < this.selectedNumSelected; i++)
		{
			ISignificanceTestResult test = (ISignificanceTestResult)this.ascPValTestResults.get(i);
			if(test.getTestId() instanceof SpotGeneIds)
			{
				SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
				if(gene_ids.getSpotId() != null)
				{
					spot_ids.add(gene_ids.getSpotId());
				}
			}
		}
		return(spot_ids);
	}
	
	//------------------------------------------
	
	/**
	 * Sets the # of selected spots (top N by p-value).  Also updates the plot if needed.
	 * 
	 * @param num_selected # results currently selected
	 * @param update_table_selection if true this method also updates the table selection
	 */
	public void setSelectedNumSelectedPVals(int num_selected, boolean update_table_selection)
	{
		// The listeners are always fired and the plot repainted, even when the count is unchanged.
		this.selectedNumSelected = num_selected;
		if(update_table_selection)
		{
			if(num_selected == 0)
			{
				this.errorsTable.clearSelection();
			}
			else
			{
				this.errorsTable.setRowSelectionInterval(num_selected - 1, num_selected - 1);
				// Scrolling to the bottom first makes the second call scroll upward, which leaves
				// the selected row near the top of the visible area rather than at its lower edge.
				this.errorsTable.scrollRectToVisible(new Rectangle(0, this.errorsTable.getHeight(), 1, 1));
				this.errorsTable.scrollRectToVisible(this.errorsTable.getCellRect(num_selected - 1, 0, true));
			}
		}
		this.xyPlot.repaint();
		firePlotChanged();
	}

	
	// annotate the plot: draw a line at the number of items currently selected
	public void annotatePlot(Graphics2D plot_g)
	{
		// The Graphics is shared with the plot's own painting, so colour and stroke are restored
		// in finally even if drawing throws.
		Color orig_color = plot_g.getColor();
		Stroke orig_stroke = plot_g.getStroke();
		try
		{
			plot_g.setColor(Color.GRAY);

			int bot_ypos = yAxis.getInteger(yAxis.minimum);
			int top_ypos = yAxis.getInteger(yAxis.maximum);
			int left_xpos = xAxis.getInteger(xAxis.minimum);

			int num_sel_xpos = xAxis.getInteger(this.selectedNumSelected);
			// Dashed gray line, 10 pixels on and 5 off, spanning the full y range at the selected
			// count.
			plot_g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
										 1f, new float[] {10f, 5f}, 0f));
			plot_g.drawLine(num_sel_xpos, bot_ypos, num_sel_xpos, top_ypos);
			plot_g.setStroke(orig_stroke);
			
			// show the color legend
			plot_g.setColor(Color.BLACK);
			plot_g.setColor(FALSE_POS_COLOR);
			// Legend labels sit 20 and 40 pixels below the top of the y axis, and their text
			// follows the current style.
			plot_g.drawString((graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? "FDR" : "False Pos.", 
					left_xpos + 10, top_ypos + 20);
			plot_g.setColor(FALSE_NEG_COLOR);
			plot_g.drawString((graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? "FNR" : "False Neg.", 
					left_xpos + 10, top_ypos + 40);
		}
		finally
		{
			// restore original values
			plot_g.setColor(orig_color);
			plot_g.setStroke(orig_stroke);
		}
	}

	
	// returns the pvalue at the given rank (1-based, 1 is most significant p-value)
	public final double pValForRank(int rank)
	{
		// Rank 1 is the smallest p-value, at list index 0. A rank of 0 or less gives NaN.
		return((rank > 0) ? 
			   ((ISignificanceTestResult)ascPValTestResults.get(rank - 1)).getPValue() : Float.NaN);
	}


	public void mouseDragged(MouseEvent me)
	{
		if(this.currentDragObject == this.xAxis)
		{
			// The mouse x is mapped to a data value and rounded to the nearest count (12.6 becomes
			// 13), then clamped to 0..m.
			int num_sel = (int)Math.round(this.xAxis.getDouble(me.getX()));
			if(num_sel < 0)
			{
				num_sel = 0;
			}
			else if(num_sel > this.ascPValTestResults.size())
			{
				num_sel = this.ascPValTestResults.size();
			}
			
			setSelectedNumSelectedPVals(num_sel, true);
		}
	}


	public void mousePressed(MouseEvent me)
	{
		// start dragging the x axis selection if the axes exist
		if(this.xAxis != null && this.yAxis != null)
		{
			this.currentDragObject = xAxis;
		}
		// Handling the press as a drag lets a single click move the selection line, not only a
		// drag.
		mouseDragged(me);
		repaint();
	}


	public void mouseReleased(MouseEvent me)
	{
		// Ends the drag, so later drags only act after a new press.
		this.currentDragObject = null;
	}


	public void mouseClicked(MouseEvent me)
	{
		// nothing to do
	}


	public void mouseEntered(MouseEvent me)
	{
		// nothing to do
	}


	public void mouseExited(MouseEvent me)
	{
		// nothing to do
	}


	public void mouseMoved(MouseEvent me)
	{
		// no-op
	}


	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		// Commands are compared by reference. This works because every menu item and the combo box
		// are given these same constant instances as their action commands.
		if(cmd == CHANGE_GRAPHSTYLE_CMD)
		{
			// defend against an empty selection by defaulting to fractional errors
            graphStyle = (String)graphStyleCombo.getSelectedItem();
            if(graphStyle == null)
			{
	            graphStyle = GRAPHSTYLE_FRACTIONAL_ERRORS;
                graphStyleCombo.setSelectedItem(GRAPHSTYLE_FRACTIONAL_ERRORS);
			}
			// Rebuilds both curves, the y range and the table headers for the new style from the
			// current results.
			setData(this.ascPValTestResults, numUnaffected);
		}
		else if(cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD ||
				cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD ||
				cmd == LAUNCH_PROTEINLIB_FOR_SELECTED_SPOTS_CMD)
		{
			// if no spots are selected, prompt the user to do that...
			if(this.selectedNumSelected == 0)
			{
				complainNoSpotsSelected();
				return;
			}

			String libtablename;
			if(cmd == LAUNCH_GENELIB_FOR_SELECTED_SPOTS_CMD)
			{
				libtablename = LibraryTableAction.GENE_LIB;
			}
			else if(cmd == LAUNCH_PATHWAYLIB_FOR_SELECTED_SPOTS_CMD)
			{
				libtablename = LibraryTableAction.PATHWAY_LIB;
			}
			else
			{
				libtablename = LibraryTableAction.PROTEIN_LIB;
			}

			// gather up the locus ids from the selected spot ids
			// (may be fewer because not all spots will have locus ids)
			Set<String> gene_ids = new HashSet<String>((int)(0.75 * this.selectedNumSelected));
			// tests are ordered in increasing order of p-value
			for(int i = this.selectedNumSelected - 1; i >= 0; --i)
			{
				ISignificanceTestResult test = (ISignificanceTestResult)this.ascPValTestResults.get(i);
				if(test.getTestId() instanceof SpotGeneIds)
				{
					Long locus_id = ((SpotGeneIds)test.getTestId()).getLocusId();
					if(locus_id != null)
					{
						gene_ids.add(locus_id.toString());
					}
				}
			}
			// if we found any locus ids, search for them in the requested library table
			if(gene_ids.size() > 0)
			{
				LibraryTableAction ps =
					new LibraryTableAction(false,
								   ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
								   libtablename, false);
				ps.doSearch("LOCUSID", gene_ids);
			}
		}
		else if(cmd == SELECT_SAME_SPOTS_IN_OTHER_VIEWS_CMD)
		{
			// if no spots are selected, prompt the user to do that...
			Set<Long> sel_spot_ids = getSelectedSpotIds();
			if(sel_spot_ids.size() == 0)
			{
				complainNoSpotsSelected();
				return;
			}
			ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(sel_spot_ids, null, ErrorsVsSelectedPlot.this);
		}
		else if(cmd == SAVE_IMAGE_CMD)
		{
			Utils.saveComponentAsImage(this);
		}
		else if(cmd == EXPORT_SELECTED_TESTS_TO_FILE_CMD)
		{
			try
			{
				JFileChooser file_dlg = 
					new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
				file_dlg.setDialogTitle("Export to File");

				// add an options panel to get the user's choice of delimeter, col names,
				// and whether names are first row
				JPanel options_panel = new JPanel();
				options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
				final JCheckBox col_names_as_first_row_chk = 
					new JCheckBox("Write Col Names As First Row");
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

				if(file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					if(sel_file != null)
					{
						// Remembers the chosen folder for the next file dialog.
						ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
					}
					SignificanceTestResults.writeTestResultsToFile(getSelectedTestResults(), 
							testResultAttrNames, sel_file, null);
				}
			}
			catch(IOException ioe)
			{
				JOptionPane.showMessageDialog(ErrorsVsSelectedPlot.this,
											  "There was an error exporting the data:\n" +
											  ioe.getMessage(),
											  "Error Exporting Data", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(cmd == CREATE_SIGNIFICANT_GENE_LIST_CMD)
		{
			// show a dialog to get the gene list name, etc., and create the gene list.
			SignificanceTestResults.promptCreateSignificantGeneListAsync(getSelectedTestResults(), 
					sourceExpIdsByName);
		}
		else if(cmd == LAUNCH_HCA_CMD)
		{
			try
			{
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
				List<ISignificanceTestResult> sel_test_results = getSelectedTestResults();
				if(sel_test_results.isEmpty())
				{
					complainNoSpotsSelected();
					return;
				}
				// A non-null flag array on the first result sends a panel to the parameter dialog,
				// otherwise null. A false result from it stops here before the data file is
				// written.
				if(sel_test_results.get(0).getInputDataFlags() != null)
				{
					if(!AppFrame.setParameters(new JPanel(), AppFrame.NameOfMethod.HCA_BY_TTEST))
					{
						return;
					}
				}
				else
				{
					if(!AppFrame.setParameters(null, AppFrame.NameOfMethod.HCA_BY_TTEST))
					{
						return;
					}					
				}
				SignificanceTestResults.OutputColInfo output_col_info =
					SignificanceTestResults.writeTestInputDataToFile(sel_test_results, testInputDataColNames, 
						tmp_file, null);
				ArrayTrackDesk.getSharedInstance().doHCA(tmp_file, output_col_info.row_label_col_num,
						output_col_info.data_col_nums, testInputDataColNames);
			}
			catch(IOException ioe)
			{
				JOptionPane.showMessageDialog(this,
						"Error writing data to temporary file:\n" + ioe.getMessage(),
						"Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	// implement ChangeListener interface
	public void stateChanged(ChangeEvent ce)
	{
		// The source must be a PValuePlot; any other source throws ClassCastException. The curves
		// are then rebuilt with the rounded estimate, so 1234.6 becomes 1235.
		PValuePlot pval_plot = (PValuePlot)ce.getSource();
		// update the # of differential spots estimate from the pval plot change
		setData(this.ascPValTestResults, (int)Math.round(pval_plot.estimateUnaffected()));
	}
	
	//------------------------------------------

	/**
	 * Adds a change listener that is called when the spot selection changes.
	 */
	public void addChangeListener(ChangeListener cl)
	{
		this.changeListeners.add(cl);
	}

	/**
	 * Fires a change event to all registered listeners.
	 */
	protected void firePlotChanged()
	{
		ChangeEvent ce = new ChangeEvent(this); 
		// Called on every change of the count, including each step of a mouse drag. Listeners run
		// in registration order and share one event.
		for(Iterator cl_it = this.changeListeners.iterator(); cl_it.hasNext(); )
		{
			((ChangeListener)cl_it.next()).stateChanged(ce);
		}
	}

	//------------------------------------------

	protected void complainNoSpotsSelected()
	{
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
									  "For this function you must first select some spots.");
	}
	
	//------------------------------------------

	// shows error rate estimates as a function of the # selected items (within ascPValTestResults)
	class ErrorsTableModel extends AbstractTableModel
	{
		/**
		 * These shadow the enclosing nFmt and pctFmt, so table cells use these settings, not the
		 * 4-digit limit set in the constructor.
		 */
		NumberFormat nFmt = NumberFormat.getInstance();
		NumberFormat pctFmt = NumberFormat.getPercentInstance();

		// column indices
		public static final int NUM_COLS = 4;
		public static final int NUM_SELECTED_CIX = 0;
		public static final int MAX_SELECTED_PVAL_CIX = 1;
		public static final int FALSE_POS_CIX = 2;
		public static final int FALSE_NEG_CIX = 3;
		
		public ErrorsTableModel()
		{
			pctFmt.setMaximumFractionDigits(3);
		}
		
		// AbstractTableModel implementation

		public int getRowCount()
		{
			// row number is num selected, so max is total rows in data table
			return((ErrorsVsSelectedPlot.this.falsePosDataSet != null) ? 
					ErrorsVsSelectedPlot.this.falsePosDataSet.dataPoints() : 0);
		}


		public int getColumnCount()
		{
			return(NUM_COLS);
		}


		public String getColumnName(int cix)
		{
			switch(cix)
			{
				case NUM_SELECTED_CIX:	return("# Selected");
				case MAX_SELECTED_PVAL_CIX: return("Max P");
				// Header names depend on graphStyle. setData fires a structure change so the
				// header is read again after a style switch.
				case FALSE_POS_CIX: return(graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS ? 
						"False Disc Rate" : "False Pos");
				case FALSE_NEG_CIX: return(graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS ? 
						"False Non-Disc Rate" : "False Neg");
				default: throw(new IllegalArgumentException("Unrecognized column"));
			}
		}


		public Object getValueAt(int rix, int cix)
		{
			// ranks are 1-based
			int k = rix + 1;
			switch(cix)
			{
				case NUM_SELECTED_CIX:
				{
					return(String.valueOf(k));
				}
				case MAX_SELECTED_PVAL_CIX:
				{
					return(nFmt.format(pValForRank(k)));
				}
				case FALSE_POS_CIX:
				{
					// Row rix is the point for count rix + 1, stored at index rix, and element [1]
					// is its y value.
					double false_pos = ErrorsVsSelectedPlot.this.falsePosDataSet.getPoint(k - 1)[1];
					return((graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? 
							pctFmt.format(false_pos) : nFmt.format(false_pos));
				}
				case FALSE_NEG_CIX:
				{
					double false_neg = ErrorsVsSelectedPlot.this.falseNegDataSet.getPoint(k - 1)[1];
					return((graphStyle == GRAPHSTYLE_FRACTIONAL_ERRORS) ? 
							pctFmt.format(false_neg) : nFmt.format(false_neg));
				}
			}
			throw(new IllegalArgumentException("Unrecognized column"));
		}
		
		
		public Class<?> getColumnClass(int cix)
		{
			// Every cell is a formatted string, so all columns render as text.
			return(String.class);
		}
	}
}
