/*
 * Shows one gene's measured values across the hybridizations of chosen experiments as a bar chart,
 * with the database result table below it, inside a desktop internal frame. The Draw button, or a
 * convenience constructor, turns a gene id into spot ids, checks them against the experiments and
 * calls setData, which sets WHERE filters on the raw or normalized TableEdit and launches its
 * query. When that query finishes, a listener turns each data row into a GeneBarButton, hands the
 * bars to the chart panel and indexes them by (spot id, data id), so table selection, row headers
 * and colour grouping can find them. Per-hybridization colour groups live in hybColorMap and can
 * be saved to, or deleted from, a per-user table.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.viewers.ArrayDataScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.VirtualArrayImage;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntPair;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * The frame is its own ActionListener, so every button and menu item given an action command below
 * is handled in actionPerformed; the no-argument constructor also adds the frame to the shared
 * desktop and shows it.
 */
public class GeneBarChartInternalFrame extends JInternalFrame implements
		ActionListener {
	/**
	 * Instruction text naming the three numbered steps of the left panel that must be done before
	 * drawing.
	 */
	final static String ShowStepsMessage = "Please go through the following steps on the left panel before clicking 'Draw Barchart':\n"
			+ "(1) Specify Type of Gene ID\n"
			+ "(2) Enter Gene ID\n"
			+ "(3) Select Exp & Data Type\n";
	/**
	 * Upper-cased login name read once at construction; it is concatenated into the
	 * User_Prefs_Group_Hyb join of every base SELECT and is the userid for loading, saving and
	 * deleting colour groups, so it must be set before the SQL strings are built.
	 */
	String userNameUpper;
	/**
	 * Spot ids of the current gene; LOAD_CHART reuses them while the gene text is unchanged, and
	 * Chip Lib. and getSpotSelectionArray read them.
	 */
	long[] spotIds;
	JTabbedPane jtp;
	/**
	 * expName is the title of the first selected experiment and the key into expMap whenever
	 * colour groups are loaded, saved or cleared; the query-finished listener unboxes
	 * expMap.get(expName), so it must name a loaded experiment before any query completes.
	 */
	String geneId, geneIdType, expName;;
	/**
	 * Either "raw" or "normalized", naming the table that currently sits in the split pane;
	 * setData compares the requested type against it before swapping components and updates it
	 * only at the very end.
	 */
	String dataType = "";
	/**
	 * Optional hybridization ids; when non-null, getWhereSql adds an h.hybid IN restriction to the
	 * query.
	 */
	ArrayList hybIdList;
	/**
	 * resultSpd and tableScroller point at whichever of the raw or normalized table and scroller
	 * is currently shown; resultSpd stays null until setData or the Log2/Flip listener runs.
	 */
	TableEdit resultSpd;
	TableEditScroller tableScroller;
	TableEdit rawResultSpd;
	TableEditScroller rawTableScroller;

	TableEdit normResultSpd;
	TableEditScroller normTableScroller;

	/**
	 * Header name to TableColumn maps, rebuilt by buildSpdScroller every time a scroller of that
	 * type is made; callers take getModelIndex from them so they can read cells straight from the
	 * table model.
	 */
	HashMap rawColMap, normColMap;
	/**
	 * Eight base SELECTs: raw and normalized, each plain, log2, flipped ratio, or log2 with
	 * flipped ratio. Each ends after its FROM list, so the WHERE body comes from TableEdit
	 * filters, and only the normalized ones contain NORMID, which buildSpdScroller uses to tell
	 * them apart.
	 */
	String rawSql, normSql, logRawSql, logNormSql, flipRawSql, flipNormSql,
			flipLogRawSql, flipLogNormSql;
	String[] labels;
	double[] values;
	long[] hybids;
	String[] fold_labels;
	double[] fold_values;
	/**
	 * Set to true once the search button moved into a table's upper-left corner is pressed.
	 */
	boolean searchButtonClicked = false;
	
	/**
	 * Experiment title to Long expid for the experiments this user may read; a title missing from
	 * it means the experiment is not readable, and two experiments with the same title leave only
	 * the later expid.
	 */
	HashMap expMap;
	
	/**
	 * Set by setDataIdList; afterwards setData restricts its query to the given dataset ids,
	 * converting the list to the other data type on demand.
	 */
	boolean setDataIdList = false;
	int rawDataIdListType, normDataIdListType;

	/**
	 * Raw dataset ids (ARRAYRAWDATAID) and normalized ids (NORMID); either may be derived from the
	 * other through switchTypeForDataIdList and is then cached here.
	 */
	ArrayList rawDataIdList, normDataIdList;
	JButton plotButton;
	JRadioButton gname_ck, acc_ck, uni_ck, loc_ck, clon_ck, spot_ck, raw_ck,
			norm_ck;
	JCheckBox log_ck, flip_ck;
	JTextArea postArea;
	JTextField geneField;
	JComboBox normMethodCombo;
	JList expList;
	/**
	 * Column whose value becomes a bar's height: INTENSITY1 for one-channel arrays, RATIO for
	 * two-channel arrays, chosen by setData's channel check before each query.
	 */
	String dataColName;

	JColorChooser colorChooser;
	/**
	 * Colour last accepted in the grouping dialog; null until the user first assigns a group.
	 */
	Color highliteColor;
	GeneBarChartPanel chartPanel;
	JSplitPane splitPane;
	boolean mouse_released = true;
	Color stdColor = new Color(204, 204, 204);
	/**
	 * Bars currently drawn by chartPanel, replaced every time a query with data rows finishes.
	 */
	GeneBarButton[] buttonBars;
	boolean expNameChanged = false;

	/**
	 * Hybridization id to IntPair(RGB, group id). It is loaded from the database by the first
	 * finished query while null, reset to an empty map when the first selected experiment changes
	 * or colours are cleared, and filled from bar colours when a group is assigned.
	 */
	HashMap<Long, IntPair> hybColorMap;
	/**
	 * Recreated empty by each setData and filled by the row header producer with the bar colour
	 * shown for each (spot id, data id) row.
	 */
	HashMap<Pair<String, String>, Color> rowHeaderColorMap;
	/**
	 * Keys are (spot id string, data id string); table cells are turned into strings with toString
	 * before lookup, so both sides must stay string pairs for bars to be found.
	 */
	Map<Pair<String, String>, GeneBarButton> buttonBarsMap;
	
	/**
	 * Builds the whole frame: search panel, the eight SQL variants, raw and normalized tables, the
	 * chart tab with its buttons and the split panes, then registers, activates and shows itself
	 * on the desktop. The other constructors call this first and then fill in the search panel.
	 */
	public GeneBarChartInternalFrame() {
		super("Gene Expression Bar Chart Across Different Arrays", true, true,
				true, true);

		// Read before the SQL strings below, because every one of them embeds this name.
		this.userNameUpper = ArrayTrackDesk.getSharedInstance()
				.getUserNameUpper();
		this.highliteColor = null;

		JPanel search_panel = this.buildSearchPanel();
		search_panel.setMinimumSize(new Dimension(100, 500));

		// The chart panel gets this frame so it can read data type, highlight colour and column
		// maps back from it.
		this.chartPanel = new GeneBarChartPanel(this);

		// RATIO is NULL when INTENSITY2 is 0 or NULL, so no division by zero reaches the database;
		// the LEFT OUTER JOIN on User_Prefs_Group_Hyb adds the user's saved group id per
		// hybridization without dropping hybridizations that have none.
		this.rawSql = "SELECT u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, h.labelname1, samp1.samplename as \"SAMPLE1\", r.INTENSITY1, "
				+ "h.labelname2, samp2.samplename as \"SAMPLE2\", r.INTENSITY2, "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(r.intensity1/r.intensity2, 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, a.ARRAYRAWDATAID, h.HYBID "
				+ "FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, rawintensity r, spot s ";

		// Normalized variant: reads the intensity table through normalization n and adds
		// NORMMETHOD, NORMID and NORMDESCR; the NORMID text is what marks it as normalized in
		// buildSpdScroller.
		this.normSql = "SELECT u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, n.NORMMETHOD, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "r.INTENSITY1, h.labelname2, samp2.samplename as \"SAMPLE2\", r.INTENSITY2, "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, "
				+ "(ROUND(r.intensity1/r.intensity2, 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID, n.NORMID, n.NORMDESCR "
				+ "FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, normalization n, "
				+ "intensity r, spot s ";

		// Log2 variant: an intensity of 0 stays 0 instead of taking LOG of zero, and the ratio is
		// log2 of intensity1/intensity2, so 400 and 100 give 2.0.
		this.logRawSql = "SELECT  u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", s.genename, "
				+ "s.locusid, h.HYBNAME, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "DECODE(r.INTENSITY1, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY1),2)) as \"INTENSITY1\", "
				+ "h.labelname2, samp2.samplename as \"SAMPLE2\", "
				+ "DECODE(r.INTENSITY2, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY2),2)) as \"INTENSITY2\", "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(LOG(2, r.intensity1/r.intensity2), 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID FROM hybridization h "
				+ "LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, rawintensity r, spot s ";

		// Log2 variant of the normalized query, with the same zero handling as the raw log2 query.
		this.logNormSql = "SELECT  u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, n.NORMMETHOD, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "DECODE(r.INTENSITY1, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY1),2)) as \"INTENSITY1\", "
				+ "h.labelname2, samp2.samplename as \"SAMPLE2\", "
				+ "DECODE(r.INTENSITY2, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY2),2)) as \"INTENSITY2\", "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(LOG(2, r.intensity1/r.intensity2), 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID, n.NORMID, n.NORMDESCR "
				+ " FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, normalization n, "
				+ "intensity r, spot s ";

		// Flipped variant: the ratio is intensity2/intensity1, so 400 and 100 give 0.25 instead of
		// 4; intensities themselves are unchanged.
		this.flipRawSql = "SELECT u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "r.INTENSITY1, h.labelname2, samp2.samplename as \"SAMPLE2\", r.INTENSITY2, "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(r.intensity2/r.intensity1, 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, a.ARRAYRAWDATAID, h.HYBID "
				+ "FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, rawintensity r, spot s ";

		this.flipNormSql = "SELECT u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, n.NORMMETHOD, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "r.INTENSITY1, h.labelname2, samp2.samplename as \"SAMPLE2\", r.INTENSITY2, "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(r.intensity2/r.intensity1, 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID, n.NORMID, n.NORMDESCR "
				+ "FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, normalization n, "
				+ "intensity r, spot s ";

		// Flipped log2 variant: 400 and 100 give log2(0.25) = -2.0 rather than 2.0.
		this.flipLogRawSql = "SELECT  u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "DECODE(r.INTENSITY1, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY1),2)) as \"INTENSITY1\", "
				+ "h.labelname2, samp2.samplename as \"SAMPLE2\", "
				+ "DECODE(r.INTENSITY2, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY2),2)) as \"INTENSITY2\", "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(LOG(2, r.intensity2/r.intensity1), 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID FROM hybridization h "
				+ "LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, rawintensity r, spot s ";

		this.flipLogNormSql = "SELECT  u.grpid, s.SPOTID, s.GEN_ID_MFR, s.genebankacc as \"GENBANK\", "
				+ "s.genename, s.locusid, h.HYBNAME, n.NORMMETHOD, h.labelname1, samp1.samplename as \"SAMPLE1\", "
				+ "DECODE(r.INTENSITY1, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY1),2)) as \"INTENSITY1\", "
				+ "h.labelname2, samp2.samplename as \"SAMPLE2\", "
				+ "DECODE(r.INTENSITY2, 0, 0, NULL, NULL, ROUND(LOG(2,r.INTENSITY2),2)) as \"INTENSITY2\", "
				+ "DECODE(r.intensity2, 0, NULL, NULL, NULL, (ROUND(LOG(2, r.intensity2/r.intensity1), 2))) as \"RATIO\", "
				+ "r.FLAG, r.NOTES, s.POS_DESCR_MFR, a.DESCRIPTION, h.ARRAYTYPENAME, "
				+ "a.ARRAYRAWDATAID, h.HYBID, n.NORMID, n.NORMDESCR  "
				+ "FROM hybridization h LEFT OUTER JOIN Sample samp1 ON (samp1.sampleid = h.sampleid1) "
				+ "LEFT OUTER JOIN Sample samp2 ON (samp2.sampleid = h.sampleid2) "
				+ "LEFT OUTER JOIN User_Prefs_Group_Hyb u on (h.hybid = u.hybid and u.userid = '"
				+ userNameUpper + "'), "
				+ "image i, arrayrawdata a, normalization n, "
				+ "intensity r, spot s ";

		// Both scrollers are built without running a query; only the raw one is placed in the
		// split pane at first.
		this.rawTableScroller = this.buildSpdScroller(this.rawSql, false);
		this.rawResultSpd = this.rawTableScroller.getTable();
		this.normTableScroller = this.buildSpdScroller(this.normSql, false);
		this.normResultSpd = this.normTableScroller.getTable();

		// Row headers show the row number, the matching bar's colour and a group icon; producers
		// must be reattached whenever scrollers are rebuilt, as the checkbox listener does.
		rawTableScroller.setRowHeaderProducer(createRowHeaderProducer());
		normTableScroller.setRowHeaderProducer(createRowHeaderProducer());

		JPanel chart_p = new JPanel();
		chart_p.setLayout(new BorderLayout());

		this.plotButton = new JButton("Scatterplot");
		plotButton
				.setToolTipText("Displays scatterplot for the selected data set with this gene marked.");
		plotButton.setActionCommand("PlotButton");
		plotButton.addActionListener(this);

		JButton imageButton = new JButton("Virtual Array Viewer");
		imageButton
				.setToolTipText("Opens the virtual array image viewer for the selected data set with this gene marked.");
		imageButton.setActionCommand("ImageButton");
		imageButton.addActionListener(this);

		JButton chipButton = new JButton("Chip Lib.");
		chipButton
				.setToolTipText("Displays gene information for the query gene.");
		chipButton.setActionCommand("ChipLib");
		chipButton.addActionListener(this);

		JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
		HelpAction help = new HelpAction("About BarChart");
		helpButton.setActionCommand("barchart");
		helpButton.addActionListener(help);

		// The Color/Grouping button toggles a popup of three commands that are all handled by
		// actionPerformed.
		JButton color_btn = new JButton("Color/Grouping");

		final JPopupMenu color_popup = new JPopupMenu("Color/Grouping");
		// Shows the popup below the button's horizontal centre when hidden and hides it when
		// visible.
		color_btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (!color_popup.isVisible()) {
					color_popup.show(color_btn, color_btn.getWidth() / 2,
							color_btn.getHeight());
				} else {
					color_popup.setVisible(false);
				}
			}
		});

		JMenuItem color_select_mi = new JMenuItem("Assign Group by Color",
				ImageIcons.getColorIcon());
		color_select_mi.setActionCommand("ColorButton");
		color_select_mi.addActionListener(this);
		color_popup.add(color_select_mi);

		JMenuItem color_save_mi = new JMenuItem("Save Group by Color",
				ImageIcons.getColorIcon());
		color_save_mi.setActionCommand("SaveColorButton");
		color_save_mi.addActionListener(this);
		color_popup.add(color_save_mi);

		JMenuItem color_clear_mi = new JMenuItem("Clear Color & Group",
				ImageIcons.getClearColorIcon());
		color_clear_mi.setActionCommand("ClearColorButton");
		color_clear_mi.addActionListener(this);
		color_popup.add(color_clear_mi);

		// Shared by the Log2 and Flip checkboxes: rebuilds both tables from the SQL pair matching
		// the two boxes, carries filters 1 and 3 over from the table of the currently selected
		// data type, puts the new table in the split pane and reruns its query.
		ItemListener ck_listener = new ItemListener() {

			public void itemStateChanged(ItemEvent ie) {

				// Filters are read before rebuilding, because buildSpdScroller creates fresh
				// tables without filters; slot 1 is the experiment/spot WHERE body and slot 3 the
				// optional dataset id list.
				String f_1 = GeneBarChartInternalFrame.this.raw_ck.isSelected() ? GeneBarChartInternalFrame.this.rawResultSpd
						.getFilter(1)
						: GeneBarChartInternalFrame.this.normResultSpd
								.getFilter(1);
				String d_1 = GeneBarChartInternalFrame.this.raw_ck.isSelected() ? GeneBarChartInternalFrame.this.rawResultSpd
						.getFilterDescription(1)
						: GeneBarChartInternalFrame.this.normResultSpd
								.getFilterDescription(1);
				String f_3 = GeneBarChartInternalFrame.this.raw_ck.isSelected() ? GeneBarChartInternalFrame.this.rawResultSpd
						.getFilter(3)
						: GeneBarChartInternalFrame.this.normResultSpd
								.getFilter(3);
				String d_3 = GeneBarChartInternalFrame.this.raw_ck.isSelected() ? GeneBarChartInternalFrame.this.rawResultSpd
						.getFilterDescription(3)
						: GeneBarChartInternalFrame.this.normResultSpd
								.getFilterDescription(3);
				String raw_sql = GeneBarChartInternalFrame.this.rawSql, norm_sql = GeneBarChartInternalFrame.this.normSql;
				// Both boxes pick the flip-log pair, either box alone picks its own pair, and
				// neither keeps the plain pair assigned above.
				if (GeneBarChartInternalFrame.this.log_ck.isSelected()
						&& GeneBarChartInternalFrame.this.flip_ck.isSelected()) {
					raw_sql = GeneBarChartInternalFrame.this.flipLogRawSql;
					norm_sql = GeneBarChartInternalFrame.this.flipLogNormSql;
				} else if (GeneBarChartInternalFrame.this.log_ck.isSelected()) {
					raw_sql = GeneBarChartInternalFrame.this.logRawSql;
					norm_sql = GeneBarChartInternalFrame.this.logNormSql;
				} else if (GeneBarChartInternalFrame.this.flip_ck.isSelected()) {
					raw_sql = GeneBarChartInternalFrame.this.flipRawSql;
					norm_sql = GeneBarChartInternalFrame.this.flipNormSql;
				}

				// Each rebuild also replaces rawColMap and normColMap, since the column layout
				// differs between variants.
				GeneBarChartInternalFrame.this.rawTableScroller = GeneBarChartInternalFrame.this
						.buildSpdScroller(raw_sql, false);
				GeneBarChartInternalFrame.this.rawResultSpd = GeneBarChartInternalFrame.this.rawTableScroller
						.getTable();
				GeneBarChartInternalFrame.this.normTableScroller = GeneBarChartInternalFrame.this
						.buildSpdScroller(norm_sql, false);
				GeneBarChartInternalFrame.this.normResultSpd = GeneBarChartInternalFrame.this.normTableScroller
						.getTable();
				
				GeneBarChartInternalFrame.this.rawTableScroller
					.setRowHeaderProducer(createRowHeaderProducer());
				GeneBarChartInternalFrame.this.normTableScroller
					.setRowHeaderProducer(createRowHeaderProducer());
				
				GeneBarChartInternalFrame.this.splitPane
						.remove(GeneBarChartInternalFrame.this.raw_ck
								.isSelected() ? GeneBarChartInternalFrame.this.rawTableScroller
								: GeneBarChartInternalFrame.this.normTableScroller);
				// setBottomComponent replaces whatever table was at the bottom; the divider goes
				// back to 250 pixels, the same position the constructor uses.
				GeneBarChartInternalFrame.this.splitPane
						.setBottomComponent(GeneBarChartInternalFrame.this.raw_ck
								.isSelected() ? GeneBarChartInternalFrame.this.rawTableScroller
								: GeneBarChartInternalFrame.this.normTableScroller);
				GeneBarChartInternalFrame.this.splitPane.setDividerLocation(250);
				// resultSpd and tableScroller must follow the shown table, because the colour,
				// plot and clear actions all read selection from resultSpd.
				GeneBarChartInternalFrame.this.resultSpd = GeneBarChartInternalFrame.this.raw_ck
						.isSelected() ? GeneBarChartInternalFrame.this.rawResultSpd
						: GeneBarChartInternalFrame.this.normResultSpd;
				GeneBarChartInternalFrame.this.tableScroller = GeneBarChartInternalFrame.this.raw_ck
						.isSelected() ? GeneBarChartInternalFrame.this.rawTableScroller
						: GeneBarChartInternalFrame.this.normTableScroller;
				// Launching the query fires the new table's queryFinished listener, which rebuilds
				// the bars from the re-scaled values.
				GeneBarChartInternalFrame.this.resultSpd.setFilter(1, f_1, d_1);
				GeneBarChartInternalFrame.this.resultSpd.setFilter(3, f_3, d_3);
				GeneBarChartInternalFrame.this.resultSpd.launchQuery();

			}
		};

		this.log_ck = new JCheckBox("Log2", false);
		this.log_ck.addItemListener(ck_listener);

		// Flip only affects the two-channel ratio; setData disables this box when the data has one
		// channel.
		this.flip_ck = new JCheckBox("FlipFold(2ch only)", false);
		this.flip_ck.addItemListener(ck_listener);

		JPanel button_panel_top = new JPanel();
		button_panel_top.setLayout(new FlowLayout(FlowLayout.LEFT));
		button_panel_top.add(this.log_ck);
		button_panel_top.add(this.flip_ck);
		button_panel_top.add(color_btn);
		button_panel_top.add(this.plotButton);
		button_panel_top.add(imageButton);
		button_panel_top.add(chipButton);
		button_panel_top.add(helpButton);

		chart_p.add(button_panel_top, BorderLayout.NORTH);

		chart_p.add(this.chartPanel, BorderLayout.CENTER);
		this.jtp = new JTabbedPane();
		this.jtp.addTab("Gene_RAW", chart_p);

		// Initial layout puts the chart tabs on top and the raw table at the bottom, which is why
		// dataType starts as "raw".
		this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.jtp,
				this.rawTableScroller);
		this.splitPane.setOneTouchExpandable(true);
		this.splitPane.setDividerLocation(250);
		this.dataType = "raw";
		// Left null so actions that need a current table return early until the first draw.
		this.resultSpd = null;

		JSplitPane sg_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				search_panel, this.splitPane);
		sg_splitPane.setOneTouchExpandable(true);
		sg_splitPane.setDividerLocation(200);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(sg_splitPane, BorderLayout.CENTER);

		// The frame places itself on the shared desktop and brings the desk to the front, so
		// callers only have to construct it.
		ArrayTrackDesk.getSharedInstance().getDesktopPane().add(this);
		ArrayTrackDesk.getSharedInstance().getDesktopPane()
				.getDesktopManager().activateFrame(this);
		ArrayTrackDesk.getSharedInstance().toFront();

		this.pack();
		this.setVisible(true);
	}

	/**
	 * Preselects the gene and every experiment with hybridizations on the given array type;
	 * nothing is drawn until the user presses Draw.
	 */
	public GeneBarChartInternalFrame(String gene_id_type, String gene_id,
			String array_type) {
		this();
		this.geneId = gene_id;
		this.geneIdType = gene_id_type;
		this.setGeneData(gene_id_type, gene_id);
		// UNIQUE works as DISTINCT here, so each experiment id comes back once.
		String sql = "select unique(expid) from hybridization where arraytypename = ?";
		long[] expids = null;
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().prepareStatement(sql);
			stmt.setString(1, array_type);
			ResultSet rs = stmt.executeQuery();
			List<Long> ids = new ArrayList<Long>();
			while (rs.next()) {
				ids.add(new Long(rs.getLong(1)));
			}
			rs.close();
			stmt.close();
			// expids stays null when no experiment uses the array type, and then no experiment is
			// selected.
			if (ids.size() > 0) {
				expids = new long[ids.size()];
				for (int i = 0; i < ids.size(); i++) {
					expids[i] = ids.get(i).longValue();
				}
			}
		} catch (SQLException sqle) {
			System.out.println("error when load exp ids for array type "
					+ sqle.getMessage());
		}
		if (expids != null)
			this.selectExpList(expids);
	}

	/**
	 * Preselects the gene and one experiment by title and then asks the user to press Draw
	 * BarChart.
	 */
	public GeneBarChartInternalFrame(String gene_id_type, String gene_id,
			String array_name, String exp_name) {
		this();
		this.geneId = gene_id;
		this.geneIdType = gene_id_type;
		this.expName = exp_name;
		this.setGeneData(gene_id_type, gene_id);
		this.selectExpList(this.expName);
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Please click Draw BarChart button");
	}

	/**
	 * Draws straight away for a single spot: the gene id type is the first non-null identifier in
	 * the order accession, gene name, locus id, manufacturer id, spot id. For example, with no
	 * GENEBANKACC and a GENENAME value, the type becomes GENENAME and that value is the gene id.
	 */
	public GeneBarChartInternalFrame(SpotGeneIds spot_gene_ids, long spotid,
			String exp_name, String data_type, ArrayList hybid_list) {
		this();

		final String acc = "GENEBANKACC";
		final String name = "GENENAME";
		final String locus = "LOCUSID";
		final String mfrid = "GEN_ID_MFR";
		final String spot = "SPOTID";
		Object acc_o = spot_gene_ids.get(acc);
		Object name_o = spot_gene_ids.get(name);
		Object locus_o = spot_gene_ids.get(locus);
		Object mfrid_o = spot_gene_ids.get(mfrid);
		Object spotid_o = spot_gene_ids.get(spot);
		String gene_id = null;
		String gene_id_type = null;
		if (acc_o != null) {
			gene_id_type = acc;
			gene_id = acc_o.toString();
		} else if (name_o != null) {
			gene_id_type = name;
			gene_id = name_o.toString();
		} else if (locus_o != null) {
			gene_id_type = locus;
			gene_id = locus_o.toString();
		} else if (mfrid_o != null) {
			gene_id_type = mfrid;
			gene_id = mfrid_o.toString();
		} else if (spotid_o != null) {
			gene_id_type = spot;
			gene_id = spotid_o.toString();
		}

		this.geneId = gene_id;
		this.geneIdType = gene_id_type;

		this.expName = exp_name;
		this.hybIdList = hybid_list;
		this.setGeneData(gene_id_type, gene_id);

		// Index 0 is the "--Select--" placeholder, meaning no normalization method filter.
		this.normMethodCombo.setSelectedIndex(0);

		// Any data_type other than "raw" selects Normalized Data, which also enables the method
		// combo through its item listener.
		if (data_type.equals("raw")) {
			this.raw_ck.setSelected(true);
		} else {
			this.norm_ck.setSelected(true);
		}

		// disable editable
		this.geneField.setEnabled(false);

		// A title missing from expMap is not readable by this user; the frame stays open with
		// nothing drawn.
		if (this.expMap.get(exp_name) == null) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Exp " + exp_name + " is not authorized to read");
			return;
		}
		// Selecting the experiment and then disabling the list locks the chart to this experiment.
		this.expList.setSelectedValue(exp_name, true);
		// disable editable
		this.expList.setEnabled(false);
		// Only this one experiment and spot are queried; setData receives a null method, so
		// normalized data is not filtered by method.
		long expid = ((Long) this.expMap.get(exp_name)).longValue();
		long[] expids = new long[1];
		expids[0] = expid;
		this.spotIds = new long[1];
		this.spotIds[0] = spotid;

		this.setData(data_type, null, expids, this.spotIds, gene_id + " @ "
				+ exp_name);
	}

	/**
	 * Same flow as the SpotGeneIds constructor, but the caller gives the gene id type and id
	 * directly.
	 */
	public GeneBarChartInternalFrame(String gene_id_type, String gene_id,
			long spotid, String exp_name, String data_type, ArrayList hybid_list) {

		this();
		this.geneId = gene_id;
		this.geneIdType = gene_id_type;
		this.expName = exp_name;
		this.hybIdList = hybid_list;
		this.setGeneData(gene_id_type, gene_id);

		this.normMethodCombo.setSelectedIndex(0);

		if (data_type.equals("raw")) {
			this.raw_ck.setSelected(true);
		} else {
			this.norm_ck.setSelected(true);
		}

		// disable editable
		this.geneField.setEnabled(false);

		if (this.expMap.get(exp_name) == null) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Exp " + exp_name + " is not authorized to read");
			return;
		}
		this.expList.setSelectedValue(exp_name, true);
		// disable editable
		this.expList.setEnabled(false);
		long expid = ((Long) this.expMap.get(exp_name)).longValue();
		long[] expids = new long[1];
		expids[0] = expid;
		this.spotIds = new long[1];
		this.spotIds[0] = spotid;

		this.setData(data_type, null, expids, this.spotIds, gene_id + " @ "
				+ exp_name);
	}

	/**
	 * Same as the constructor above with no hybridization restriction.
	 */
	public GeneBarChartInternalFrame(String gene_id_type, String gene_id,
			long spotid, String exp_name, String data_type) {

		this(gene_id_type, gene_id, spotid, exp_name, data_type, null);
	}

	/**
	 * Points the raw or normalized table at the given experiments and spots and launches its
	 * query; the bars appear only when that query's listener fires. Beforehand it checks the
	 * arrays' channel count, which decides the bar column and whether Scatterplot and Flip are
	 * enabled.
	 */
	public void setData(String data_type, String method, long[] expids,
			long[] spotids, String chart_descr) {
		
		// Cleared on every draw so row header colours are collected afresh for the new rows.
		rowHeaderColorMap = new HashMap<Pair<String, String>, Color>();
		
		// getWhereSql returns null when expids or spotids is null or empty.
		String filter = this.getWhereSql(data_type, expids, spotids,
				this.hybIdList);

		// Builds "7,9" from {7, 9} by prefixing each id with a comma and dropping the first
		// character.
		String in_expids = "";
		for (int i = 0; i < expids.length; i++) {
			in_expids += "," + expids[i];
		}
		if (in_expids.length() > 0) {
			in_expids = in_expids.substring(1);
		}
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.createStatement();
			// One row per distinct channel count across the experiments' array types.
			ResultSet rs = stmt
					.executeQuery("select unique(a.channels) from hybridization h, arraytype a "
							+ " where h.expid in ("
							+ in_expids
							+ ") and h.arraytypename=a.arraytypename");
			int channels = 1;
			int count = 0;
			while (rs.next()) {
				count++;
				// A second row means the experiments mix one- and two-channel arrays; the draw
				// stops there with a message and no query is launched.
				if (count > 1) {
					JOptionPane
							.showMessageDialog(ArrayTrackDesk
									.getSharedInstance(),
									"Data set has mixed channel numbers (both one and two)");
					return;
				}
				// Scatterplots are offered only for two-channel data.
				channels = rs.getInt(1);
				if (channels == 2) {
					this.plotButton.setEnabled(true);
				} else {
					this.plotButton.setEnabled(false);
				}
			}
			// If no row comes back, channels stays 1, so Flip is disabled and bars use INTENSITY1.
			if (channels == 1)
				this.flip_ck.setEnabled(false);
			else
				this.flip_ck.setEnabled(true);
			rs.close();
			stmt.close();
			// An SQL failure in this block is swallowed, leaving dataColName at its previous
			// value.
			this.dataColName = (channels == 1) ? "INTENSITY1" : "RATIO";

		} catch (SQLException e) {
		}

		String data_ids = "";
		if (data_type.equals("raw")) {
			// When only the other type's id list was given, it is converted once through the
			// normalization table and cached in this type's field.
			if (this.setDataIdList) {
				if (this.rawDataIdList == null) {
					this.rawDataIdList = this.switchTypeForDataIdList(
							this.normDataIdListType, this.normDataIdList);
				}
				if (this.rawDataIdList != null) {
					data_ids = Utils.getInSql("", this.rawDataIdList);
				}
			}
			// Filter slot 1 holds the experiment/spot WHERE body and slot 3 the optional dataset
			// id list; the third argument is each filter's description text.
			this.rawResultSpd.setFilter(1, filter, "raw datasets of "
					+ expids.length + " experiments, for " + spotids.length
					+ " spots");
			if (data_ids.length() > 0)
				this.rawResultSpd.setFilter(3, "a.arrayrawdataid in ("
						+ data_ids + ")", "raw data id : " + data_ids);
			this.rawResultSpd.launchQuery();
			this.jtp.setTitleAt(0, chart_descr + " Raw Data");
			// Tables are swapped only when the type changes; dataType is updated last so this test
			// still sees the previous type.
			if (this.dataType.equals("normalized")) {
				this.splitPane.remove(this.normTableScroller);
				this.splitPane.setBottomComponent(this.rawTableScroller);
				this.splitPane.setDividerLocation(250);
			}
			this.resultSpd = this.rawResultSpd;
			this.tableScroller = this.rawTableScroller;
		} else {
			// Normalized branch, mirroring the raw one but filtering on n.normid and adding a
			// method filter in slot 2.
			if (this.setDataIdList) {
				if (this.normDataIdList == null) {
					this.normDataIdList = this.switchTypeForDataIdList(
							this.rawDataIdListType, this.rawDataIdList);
				}
				if (this.normDataIdList != null) {
					data_ids = Utils.getInSql("", this.normDataIdList);
				}
			}
			this.normResultSpd.setFilter(1, filter, "normd datasets of "
					+ expids.length + " experiments, for " + spotids.length
					+ " spots");
			if (data_ids.length() > 0)
				this.normResultSpd.setFilter(3, " n.normid in (" + data_ids
						+ ")", "normalized data id : " + data_ids);
			// Slot 2 always gets a value for normalized queries: "1=1" with no method, otherwise
			// NORMMETHOD equal to the name with single quotes doubled, so a'b becomes 'a''b'.
			if (method == null)
				this.normResultSpd.setFilter(2, "1=1",
						"no filter (no norm method was specified)");
			else
				this.normResultSpd.setFilter(2, "NORMMETHOD='"
						+ method.replace("'", "''") + "'",
						"norm method is " + method);
			this.normResultSpd.launchQuery();
			this.jtp.setTitleAt(0, chart_descr + " Normalized Data");
			if (this.dataType.equals("raw")) {
				this.splitPane.remove(this.rawTableScroller);
				this.splitPane.setBottomComponent(this.normTableScroller);
				this.splitPane.setDividerLocation(250);
			}
			this.resultSpd = this.normResultSpd;
			this.tableScroller = this.normTableScroller;
		}

		this.revalidate();
		this.repaint();
		// Set only after the swap decisions above, which compare against the old value.
		this.dataType = data_type;
	}

	/**
	 * Builds the left panel in three numbered steps (id type, gene id, experiments and data type)
	 * plus the Draw button. It also loads the experiment list and normalization methods, so it
	 * needs a database connection and must run before anything reads expMap.
	 */
	protected JPanel buildSearchPanel() {
		JLabel sidLabel = new JLabel("Specify Type of Gene ID:",
				ImageIcons.getCircle1Icon(), SwingConstants.LEFT);

		this.gname_ck = new JRadioButton("GeneName");
		this.acc_ck = new JRadioButton("GenBankAcc");
		this.uni_ck = new JRadioButton("UnigeneID");
		this.loc_ck = new JRadioButton("LocusID");
		this.clon_ck = new JRadioButton("GEN_ID_MFR");
		this.spot_ck = new JRadioButton("SpotID");

		// One ButtonGroup makes the six id types exclusive; none is selected at first, so
		// getGeneIdType can return null.
		ButtonGroup group = new ButtonGroup();
		group.add(this.gname_ck);
		group.add(this.acc_ck);
		group.add(this.uni_ck);
		group.add(this.loc_ck);
		group.add(this.clon_ck);
		group.add(this.spot_ck);

		JPanel sidCheckPanel = new JPanel();
		sidCheckPanel.setLayout(new BoxLayout(sidCheckPanel, BoxLayout.Y_AXIS));
		sidCheckPanel.add(this.gname_ck);
		sidCheckPanel.add(this.acc_ck);
		sidCheckPanel.add(this.uni_ck);
		sidCheckPanel.add(this.loc_ck);
		sidCheckPanel.add(this.clon_ck);
		sidCheckPanel.add(this.spot_ck);

		JLabel enterLabel = new JLabel("Enter Gene ID:",
				ImageIcons.getCircle2Icon(), SwingConstants.LEFT);

		JPanel gene_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.geneField = new JTextField(10);
		gene_p.add(this.geneField);

		JLabel exp_label = new JLabel("Select Exp & Data Type:",
				ImageIcons.getCircle3Icon(), SwingConstants.LEFT);

		this.expList = new JList();
		JScrollPane exp_scroll = new JScrollPane(this.expList);
		exp_scroll.setPreferredSize(new Dimension(200, 100));
		// Fills expList and expMap right away, so constructors can select experiments directly
		// after this().
		GeneBarChartInternalFrame.this.loadExpToList();

		JPanel exp_combo_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		exp_combo_p.add(exp_scroll);

		// The placeholder is added first so index 0 always means no method; the combo is enabled
		// only while Normalized Data is chosen.
		this.normMethodCombo = new JComboBox();
		this.normMethodCombo.addItem("--Select--");
		this.loadNormMethodToCombo(this.normMethodCombo);
		this.normMethodCombo.setEnabled(false);
		this.normMethodCombo.setPreferredSize(new Dimension(200, 25));
		JPanel method_combo_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		method_combo_p.add(this.normMethodCombo);

		this.raw_ck = new JRadioButton("Raw Data", true);
		this.norm_ck = new JRadioButton("Normalized Data");
		// Choosing Normalized enables the method combo; choosing Raw resets it to the placeholder
		// and disables it.
		this.norm_ck.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ie) {
				if (GeneBarChartInternalFrame.this.norm_ck.isSelected()) {
					GeneBarChartInternalFrame.this.normMethodCombo
							.setEnabled(true);
				} else {
					GeneBarChartInternalFrame.this.normMethodCombo
							.setSelectedIndex(0);
					GeneBarChartInternalFrame.this.normMethodCombo
							.setEnabled(false);
				}
			}
		});

		JPanel raw_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		raw_p.add(this.raw_ck);

		JPanel norm_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		norm_p.add(this.norm_ck);

		ButtonGroup group2 = new ButtonGroup();
		group2.add(this.raw_ck);
		group2.add(this.norm_ck);

		JPanel datatype_panel = new JPanel();
		datatype_panel.setLayout(new BoxLayout(datatype_panel, BoxLayout.Y_AXIS));
		datatype_panel.add(exp_combo_p);
		datatype_panel.add(raw_p);
		datatype_panel.add(norm_p);
		datatype_panel.add(method_combo_p);

		// LOAD_CHART is the command actionPerformed treats as drawing the chart.
		JButton draw_button = new JButton("Draw Barchart");
		draw_button.setBackground(Color.pink);

		draw_button.setActionCommand("LOAD_CHART");
		draw_button.addActionListener(this);
		draw_button.setMaximumSize(new Dimension(200, 25));

		JPanel sp = new JPanel();
		sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));

		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(sidLabel);
		sp.add(p1);

		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(sidCheckPanel);
		sp.add(p2);

		JPanel p3 = new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.LEFT));
		p3.add(enterLabel);
		sp.add(p3);

		sp.add(gene_p);

		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.LEFT));
		p4.add(exp_label);
		sp.add(p4);

		sp.add(datatype_panel);

		JPanel p5 = new JPanel();
		p5.setLayout(new FlowLayout(FlowLayout.LEFT));
		p5.add(draw_button);
		sp.add(p5);

		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(sp, BorderLayout.CENTER);

		return searchPanel;
	}

	/**
	 * Builds the WHERE body for setData: experiments, optional hybridizations, the join chain
	 * hybridization, image, arrayrawdata, (normalization,) intensity table, spot, and the spots.
	 * For expids {7, 9} and spotids {42} the raw form starts " h.expid IN (7, 9) " and contains
	 * "r.spotid IN (42)". Returns null if either array is null or empty.
	 */
	protected String getWhereSql(String data_type, long[] expids,
			long[] spotids, ArrayList hybid_list) {
		if (expids == null || expids.length < 1 || spotids == null
				|| spotids.length < 1)
			return null;
		String spotid_inlist = "";
		for (int i = 0; i < spotids.length; i++) {
			spotid_inlist += ", " + spotids[i];
		}
		// substring(2) drops the leading ", " added by the loop; this relies on the non-empty
		// check above.
		spotid_inlist = spotid_inlist.substring(2);
		String expid_inlist = "";
		for (int i = 0; i < expids.length; i++) {
			expid_inlist += ", " + expids[i];
		}
		expid_inlist = expid_inlist.substring(2);
		// The hybridization restriction starts with AND so it can sit between the expid test and
		// the joins.
		String hybid_inlist = "";
		if (hybid_list != null) {
		    hybid_inlist = " AND h.hybid IN (" + Utils.getInSql("", hybid_list) + ") ";
		}
		String filter = "";
		// Raw data joins rawintensity directly on arrayrawdataid; normalized data goes through
		// normalization n and joins intensity on normid, matching the aliases of the base SQL.
		if (data_type.equals("raw")) {
			filter = " h.expid IN (" + expid_inlist + ") "
				+ hybid_inlist
				+ " AND   h.hybid = i.hybid "
				+ " AND   i.imageid = a.imageid "
				+ " AND   a.arrayrawdataid = r.arrayrawdataid "
				+ " AND   r.spotid IN (" + spotid_inlist + ") "
				+ " AND   r.spotid = s.spotid ";
		} else {
			filter = " h.expid IN (" + expid_inlist + ") "
				+ hybid_inlist
				+ " AND   h.hybid = i.hybid "
				+ " AND   i.imageid = a.imageid "
				+ " AND   a.arrayrawdataid = n.arrayrawdataid "
				+ " AND   n.normid = r.normid " + " AND   r.spotid IN ("
				+ spotid_inlist + ") " + " AND   r.spotid = s.spotid ";
		}

		return filter;
	}

	/**
	 * Creates a TableEdit for the given base SQL through the desk's table manager, moves its
	 * search button into the corner, builds its column map, and attaches selection highlighting
	 * and the bar-building query listener. The data type comes from whether the SQL contains
	 * NORMID, and each call overwrites rawColMap or normColMap for that type.
	 */
	protected TableEditScroller buildSpdScroller(String sql_name,
			boolean launch_query) {

		final String data_type = sql_name.indexOf("NORMID") == -1 ? "raw"
				: "normalized";

		// Managing-window display is switched off only around addQuery and turned back on right
		// after.
		ArrayTrackDesk.getSharedInstance().tblMgr.setManagingWindowDisplay(
				false);
		final TableEditScroller tableScroller = ArrayTrackDesk
				.getSharedInstance().tblMgr.addQuery(sql_name, "select");
		ArrayTrackDesk.getSharedInstance().tblMgr.setManagingWindowDisplay(true);

		final TableEdit te = tableScroller.getTable();

		// In temporary-connection mode the table is given the desk's connection as its permanent
		// one.
		try {
			if (ArrayTrackDesk.getSharedInstance()
					.getUseTemporaryConnectionsOnly()) {
				te.getConnectAbility().setPermanentConnection(
						ArrayTrackDesk.getSharedInstance().getConnection());
			}
		} catch (SQLException sqle) {
			System.out.println("connection errors:" + sqle.getMessage());
		}

		// Up to 5000 rows per page, with total records counted.
		te.setPageSize(5000);
		te.setShouldCountTotalRecordsInResultSet(true);

		// The toolbar's first component is cast to JButton as the search button; it flags
		// searchButtonClicked and is moved into the scroll pane's upper-left corner.
		JButton search_button = (JButton) te.getToolBar().getComponentAtIndex(
				0);
		search_button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent me) {
				GeneBarChartInternalFrame.this.searchButtonClicked = true;
			}
		});
		tableScroller.getScrollPane().setCorner(
				ScrollPaneConstants.UPPER_LEFT_CORNER, search_button);
		// Column maps are kept per data type so listeners read the right column indexes.
		if (data_type.equals("raw")) {
			this.rawColMap = Utils.getAllHeaderColMap(te);
		} else {
			this.normColMap = Utils.getAllHeaderColMap(te);
		}

		// On every selection change, restores each bar's previous background and then paints the
		// bars of the selected data rows pink, found through (spot id, data id) in buttonBarsMap.
		te.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent e) {
						if ((GeneBarChartInternalFrame.this.buttonBars == null)
								|| (GeneBarChartInternalFrame.this.buttonBars.length < 0)) {
							return;
						}
						for (int i = 0; i < GeneBarChartInternalFrame.this.buttonBars.length; i++) {
							GeneBarChartInternalFrame.this.buttonBars[i]
									.setPreviousBackground();
						}
						// The data id column is ARRAYRAWDATAID for raw and NORMID for normalized,
						// matching what the query listener stores in each bar.
						int dataid_col_ix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
								.get("ARRAYRAWDATAID")).getModelIndex()
								: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
										.get("NORMID")).getModelIndex();

						int spotid_col_ix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
								.get("SPOTID")).getModelIndex()
								: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
										.get("SPOTID")).getModelIndex();
						int[] sel_rows_ix = te.getSelectedRows();
						for (int ix = 0; ix < sel_rows_ix.length; ix++) {
							// Query-by-example and other non-data rows are skipped.
							if (te.isDataRow(sel_rows_ix[ix])) {
								Object o = te.getModel().getValueAt(
										sel_rows_ix[ix], dataid_col_ix);
								String spotid_str = te.getModel().getValueAt(
										sel_rows_ix[ix], spotid_col_ix)
										.toString();
								// Rows with a null data id have no bar to highlight.
								if (o != null) {
									GeneBarButton gb = GeneBarChartInternalFrame.this.buttonBarsMap
											.get(Pair.make(spotid_str, o.toString()));
									if (gb != null) {
										gb.setBarBackground(Color.pink);
									}
								}
							}
						}
					}
				});

		// Only queryFinished does any work; the other callbacks are empty.
		te.addQueryListener(new QueryListener() {
			public void queryStarted(QueryEvent qe) {
			}

			public void queryInterrupted(QueryEvent qe) {
			}

			public void queryFailed(QueryEvent qe) {
			}

			public void recordCountingFinished(QueryEvent qe) {
			}

			// Runs after every query of this table: loads saved colour groups when hybColorMap is
			// null, turns each data row into a GeneBarButton, and rebuilds buttonBars and
			// buttonBarsMap from what chartPanel holds. expName must be a key of expMap here,
			// otherwise the unboxing throws NullPointerException.
			public void queryFinished(QueryEvent qe) {
				long exp_id = ((Long) GeneBarChartInternalFrame.this.expMap
						.get(GeneBarChartInternalFrame.this.expName))
						.longValue();

				// getColorMapFromDB never returns null, so after the first finished query
				// hybColorMap stays non-null and is not reloaded until something resets it to
				// null.
				if (GeneBarChartInternalFrame.this.hybColorMap == null) {
					GeneBarChartInternalFrame.this.hybColorMap = GeneBarChartInternalFrame.this
							.getColorMapFromDB(exp_id,
									GeneBarChartInternalFrame.this.userNameUpper);

				}
				
				int f_ix = te.getFirstDataRowIndex(); 
				int l_ix = te.getLastDataRowIndex();
				
				// With no data rows the previous bars, map and tabs are left as they were.
				if (f_ix == -1 || l_ix == -1)
				    return;
				    
				// For example, first data row 2 and last data row 11 give 10 bars.
				int num = l_ix - f_ix + 1;
				ArrayList button_bar_list = new ArrayList(num);

				int data_id_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("ARRAYRAWDATAID")).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get("NORMID")).getModelIndex();

				int spot_id_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("SPOTID")).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get("SPOTID")).getModelIndex();

				int hyb_name_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("HYBNAME")).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get("HYBNAME")).getModelIndex();

				int loc_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("DESCRIPTION")).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get("DESCRIPTION")).getModelIndex();

				// dataColName picks INTENSITY1 or RATIO and was set by setData's channel check
				// before the query was launched.
				int data_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get(dataColName)).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get(dataColName)).getModelIndex();

				int hyb_id_cix = data_type.equals("raw") ? ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("HYBID")).getModelIndex()
						: ((TableColumn) GeneBarChartInternalFrame.this.normColMap
								.get("HYBID")).getModelIndex();

				long hyb_id = -1, data_id = -1, spot_id = -1;
				String hyb_name = "", loc = "";
				double data = 0.0D;

				// Each row must have non-null, numeric HYBID, SPOTID and data id cells; they are
				// parsed from their string forms.
				for (int j = f_ix; j <= l_ix; j++) {
					hyb_name = "";
					loc = "";
					String s = null;

					hyb_name = te.getModel().getValueAt(j, hyb_name_cix)
							.toString();

					Object o = te.getModel().getValueAt(j, loc_cix);
					if (o != null)
						loc = o.toString();

					hyb_id = (new Long(te.getModel().getValueAt(j, hyb_id_cix)
							.toString())).longValue();

					spot_id = (new Long(te.getModel().getValueAt(j, spot_id_cix)
							.toString())).longValue();

					data_id = (new Long(te.getModel().getValueAt(j, data_id_cix)
							.toString())).longValue();

					o = te.getModel().getValueAt(j, data_cix);

					GeneBarButton gb;

					// A null value draws a zero-height bar with no saved colour; only non-null
					// values take the hybridization's saved colour and group.
					if (o != null) {
						data = (new Double(o.toString())).doubleValue();
						gb = new GeneBarButton(hyb_id, hyb_name, loc, data_type, data_id, data, spot_id);
						if (GeneBarChartInternalFrame.this.hybColorMap != null) {
							Object oo = GeneBarChartInternalFrame.this.hybColorMap
									.get(new Long(hyb_id));
							if (oo != null) {
								// IntPair.first is the RGB value and second the group id, in the
								// order getColorMapFromDB reads u.rgb and u.grpid.
								int color = ((IntPair) oo).first;
								int grp_id = ((IntPair) oo).second;
								gb.setBarBackground(new Color(color));
								gb.setGrpId(grp_id);
							}
						}
					} else {
						gb = new GeneBarButton(hyb_id, hyb_name, loc, data_type, data_id, 0.0D, spot_id);
					}
					button_bar_list.add(gb);
				}

				GeneBarChartInternalFrame.this.chartPanel.setData(button_bar_list);
				// hybColorMap is non-null after the load above, so the Standard Deviation tab is
				// rebuilt on each finished query with data rows, replacing any earlier second tab.
				if (GeneBarChartInternalFrame.this.hybColorMap != null) {
					ArrayList<SDBarButton> sd_bar_list = GeneBarChartInternalFrame.this
							.createSDBarList(button_bar_list);
					GeneBarChartPanel sd_chart_panel = new GeneBarChartPanel(
							GeneBarChartInternalFrame.this);
					sd_chart_panel.setData(sd_bar_list);
					// Only index 1 is ever removed, because the chart tab is always at index 0.
					if (GeneBarChartInternalFrame.this.jtp.getTabCount() == 2) {
						GeneBarChartInternalFrame.this.jtp.remove(1);
					}
					GeneBarChartInternalFrame.this.jtp.addTab(
							"Standard Deviation", sd_chart_panel);
				}
				// Bars are taken back from the chart panel after setData, and the lookup map is
				// rebuilt from them on every query.
				GeneBarChartInternalFrame.this.buttonBars = ((GeneBarButton[])GeneBarChartInternalFrame.this.chartPanel.getButtonBars());
				
				GeneBarChartInternalFrame.this.buttonBarsMap = 
						new HashMap<Pair<String, String>, GeneBarButton>();
				for (int i = 0; i < GeneBarChartInternalFrame.this.buttonBars.length; i++) {
					GeneBarChartInternalFrame.this.buttonBarsMap.put(
							Pair.make(GeneBarChartInternalFrame.this
									.buttonBars[i].getSpotId(), 
									GeneBarChartInternalFrame.this.buttonBars[i]
									        .getDataId()),
							GeneBarChartInternalFrame.this.buttonBars[i]);
				}
			}
		});

		// new int[1] is {0}, so results are ordered by model column 0, which is u.grpid in every
		// base SQL.
		te.setOrderByColumns(new int[1], new boolean[] { true });
		// Every call in this class passes false, so the first query runs only when setData or the
		// checkbox listener launches it.
		if (launch_query) {
			te.launchQuery();
			te.setPageSize(5000);
		}

		te.revalidate();
		te.repaint();

		return tableScroller;
	}

	/**
	 * Sorts bars in place by the packed ARGB int of their background; equal colours compare as 0
	 * and Collections.sort is stable, so bars of one colour end up adjacent and keep their order.
	 */
	protected void sortBarList(ArrayList button_list) {
		Comparator<GeneBarButton> cmpr = new Comparator<GeneBarButton>() {
			public int compare(GeneBarButton button1, GeneBarButton button2) {
				return (button1.getBackground().getRGB() > button2
						.getBackground().getRGB()) ? 1
						: ((button1.getBackground().getRGB() < button2
								.getBackground().getRGB()) ? -1 : 0);
			}

			// Comparator equality is object identity.
			@Override
			public boolean equals(Object b2) {
				if (this == b2)
					return true;
				return false;
			}

		};
		Collections.sort(button_list, cmpr);
	}

	/**
	 * Makes one SDBarButton per distinct bar colour, in order of first appearance, holding the
	 * mean of that colour's values and the sample standard deviation with n − 1. For values 1, 2
	 * and 3 the mean is 2 and sd is sqrt(2 / 2) = 1; a colour with a single bar gives 0 / 0, which
	 * is NaN.
	 */
	protected ArrayList<SDBarButton> createSDBarList(
			ArrayList<GeneBarButton> button_bar_list) {
		// The set answers membership quickly and the list keeps first-seen order.
		Set<Integer> color_set = new HashSet<Integer>();
		ArrayList color_list = new ArrayList();
		for (int i = 0; i < button_bar_list.size(); i++) {
			int rgb = button_bar_list.get(i).getBackground().getRGB();
			if (!color_set.contains(new Integer(rgb))) {
				color_set.add(rgb);
				color_list.add(rgb);
			}
		}

		ArrayList sd_bar_list = new ArrayList(color_set.size());
		for (Iterator it = color_list.iterator(); it.hasNext();) {
			int grp_color = ((Integer) it.next()).intValue();

			ArrayList hyb_al = new ArrayList();
			ArrayList data_al = new ArrayList();
			double sum = 0.0D;
			int num = 0;
			for (int i = 0; i < button_bar_list.size(); i++) {
				GeneBarButton gb_button = button_bar_list.get(i);
				int rgb = gb_button.getBackground().getRGB();
				if (grp_color == rgb) {
					hyb_al.add(gb_button.getHybName());
					data_al.add(new Double(gb_button.getData()));
					sum += gb_button.getData();
					num++;
				}
			}
			// num is at least 1, because every colour in color_list came from some bar.
			double data = sum / num;
			double sd = 0.0D;
			for (int j = 0; j < data_al.size(); j++) {
				double d = ((Double) data_al.get(j)).doubleValue();
				sd += (d - data) * (d - data);
			}
			sd = Math.sqrt(sd / (num - 1));
			// The button carries the hybridization names of its group, the frame's current data
			// type, the mean and sd, and is painted in the group colour.
			SDBarButton sd_button = new SDBarButton(hyb_al,
					GeneBarChartInternalFrame.this.dataType, data, sd);
			sd_button.setBarBackground(new Color(grp_color));
			sd_bar_list.add(sd_button);
		}
		return sd_bar_list;
	}

	/**
	 * Fills a combo and replaces expMap with readable experiments sorted by title; the
	 * readable-ids subquery has one placeholder, bound to the user name.
	 */
	protected void loadExpToCombo(JComboBox combo) {
		this.expMap = new HashMap(50);
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().prepareStatement(
							"SELECT expid, exptitle FROM Exp WHERE expid IN ("
							+ ArrayTrackDesk.getSharedInstance()
									.getUserParameterizedReadableExpIdsQuery()
							+ ") "
							+ "ORDER BY exptitle");
			stmt.setString(1, ArrayTrackDesk.getSharedInstance()
					.getUserNameUpper());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				long expid = rs.getLong(1);
				String s = rs.getString(2);
				combo.addItem(s);
				this.expMap.put(s, new Long(expid));
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load exp name 1 "
					+ sqle.getMessage());
		}

	}

	/**
	 * Replaces expMap and the list model with every experiment the user can read, sorted by title.
	 * If the query fails midway, the list still shows whatever rows were read before the error.
	 */
	protected void loadExpToList() {
		DefaultListModel list_model = new DefaultListModel();
		this.expMap = new HashMap(50);
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT expid, exptitle FROM Exp WHERE expid IN ("
							+ ArrayTrackDesk.getSharedInstance()
									.getReadableExpIdsQuery()
							+ ") "
							+ "ORDER BY exptitle");
			while (rs.next()) {
				long expid = rs.getLong(1);
				String s = rs.getString(2);
				list_model.addElement(s);
				// Duplicate titles appear twice in the list but keep only the later expid in
				// expMap.
				this.expMap.put(s, new Long(expid));
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load exp name 2 "
					+ sqle.getMessage());
		}
		this.expList.setModel(list_model);
	}

	/**
	 * Appends every normalization method name after the placeholder already in the combo.
	 */
	protected void loadNormMethodToCombo(JComboBox combo) {
		String query_str = "SELECT methodname FROM NORMMETHOD";
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(query_str);
			while (rs.next()) {
				String s = rs.getString(1);
				combo.addItem(s);
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load norm method "
					+ sqle.getMessage());
		}
	}

	/**
	 * Returns the column name for the checked id type, or null when none is checked; the
	 * ButtonGroup allows at most one, so the chain of overrides yields that one.
	 */
	protected String getGeneIdType() {
		String s = null;
		s = this.gname_ck.isSelected() ? "GENENAME" : s;
		s = this.acc_ck.isSelected() ? "GENEBANKACC" : s;
		s = this.uni_ck.isSelected() ? "UNIGENEID" : s;
		s = this.loc_ck.isSelected() ? "LOCUSID" : s;
		s = this.clon_ck.isSelected() ? "GEN_ID_MFR" : s;
		s = this.spot_ck.isSelected() ? "SPOTID" : s;
		if (s != null)
			s = s.toUpperCase();
		return s;
	}

	/**
	 * Splits postArea's text on spaces, colons, semicolons, tabs and newlines. Accessions are
	 * upper-cased, and locus or spot ids must parse as int, otherwise the whole result is null;
	 * for example "12;abc" with SpotID checked returns null.
	 */
	protected ArrayList getGeneList() {
		ArrayList al = new ArrayList(20);
		String s = this.postArea.getText();
		StringTokenizer tkr = new StringTokenizer(s, " :;\t\n");
		while (tkr.hasMoreTokens()) {
			String d = tkr.nextToken();
			if (this.acc_ck.isSelected()) {
				d = d.toUpperCase();
			} else if (this.loc_ck.isSelected()
					|| this.spot_ck.isSelected()) {
				try {
					Integer.parseInt(d);
				} catch (NumberFormatException nfe) {
					System.out
							.println("pasted data is not valid for the selected search key");
					return null;
				}
			}
			al.add(d);
		}
		return al;
	}

	/**
	 * Finds experiments whose hybridizations use an array type containing any of the given spots,
	 * by writing the spot ids into a scratch table and joining on it. Returns null when nothing is
	 * found or the query fails.
	 */
	public long[] getExpIds(long[] spot_ids) {
		long[] expids = null;
		ArrayList al = new ArrayList(10);
		
		String temp_table = "SCRATCH_NUM_GENEIDS";

		String sql = "";

		try {
			Connection conn = ArrayTrackDesk.getSharedInstance()
					.getConnection();
						
			// The scratch table takes the ids as strings.
			String[] vals = new String[spot_ids.length];
			for (int i = 0; i < spot_ids.length; i++)
				vals[i] = spot_ids[i] + "";
			
			conn.setAutoCommit(false);
			conn.commit();
			// The join below runs on the same connection that inserted the scratch rows.
			Utils.insertIntoTempTable(temp_table, vals, conn);
			
			sql = "select unique(h.expid) from hybridization h, spot s, "
					+ temp_table + " t "
					+ "where t.geneid = s.spotid and "
					+ "s.arraytypename = h.arraytypename ";
		
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				long exp_id = rs.getLong(1);
				al.add(exp_id);
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load exp name 3 "
					+ sqle.getMessage());
		}
		if( al.size() > 0 ) {
			expids = new long[al.size()];
			for (int i = 0; i < al.size(); i++) {
				expids[i] = ((Long) al.get(i)).longValue();
			}
			return expids;
		}
		return expids;
	}

	/**
	 * Looks up spot ids for a gene id in the given column, optionally limited to one array type;
	 * returns null for a blank id, no match or a failed query. gene_id_type is concatenated into
	 * the SQL as a column name, so it must be one of the fixed id column names.
	 */
	public long[] getSpotIds(String gene_id_type, String gene_id,
			String array_type) {
		long[] spotids = null;
		List<Long> sids = new ArrayList<Long>();
		gene_id = gene_id.trim();
		if (gene_id.length() == 0)
			return spotids;

		String sql = "SELECT spotid FROM Spot where ";
		// values bound to the placeholders, in order
		List<String> params = new ArrayList<String>();
		if (gene_id_type.equals("LOCUSID")) {
			sql += gene_id_type + " = ?";
			params.add(gene_id);
		} else if (gene_id_type.equals("GENENAME")) {
			// Gene names are tried as typed, all upper case and capitalized, so "tp53" matches
			// tp53, TP53 and Tp53.
			String h_gene = gene_id.toUpperCase();
			String m_gene = h_gene.substring(0, 1)
					+ gene_id.toLowerCase().substring(1);
			sql += gene_id_type + " IN (?, ?, ?) ";
			params.add(gene_id);
			params.add(h_gene);
			params.add(m_gene);
		} else {
			sql += gene_id_type + " = ?";
			params.add(gene_id);
		}
		// An empty or null array type leaves the lookup unrestricted, as getSpotSelectionArray
		// relies on.
		if (array_type != null && array_type.length() > 0) {
			sql += " AND arraytypename = ?";
			params.add(array_type);
		}
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
			for (int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				long spot_id = rs.getLong(1);
				sids.add(new Long(spot_id));
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("error when get spot ids  " + sqle.getMessage());
		}

		if (sids.size() > 0) {
			spotids = new long[sids.size()];
			for (int i = 0; i < sids.size(); i++) {
				spotids[i] = sids.get(i).longValue();
			}
			return spotids;
		} else {
			return spotids;
		}
	}

	/**
	 * Same lookup, restricted to any of several array types, with one placeholder per type bound
	 * via String.valueOf. Unlike the other overload it does not check for an empty id.
	 */
	public long[] getSpotIds(String gene_id_type, String gene_id,
			ArrayList array_type) {
		long start = System.currentTimeMillis();
		long[] spotids = null;
		ArrayList al = new ArrayList(10);
		gene_id = gene_id.trim();
		String sql = "SELECT spotid FROM Spot where ";
		// values bound to the placeholders, in order
		List<String> params = new ArrayList<String>();
		if (gene_id_type.equals("LOCUSID")) {
			sql += gene_id_type + " = ?";
			params.add(gene_id);
		} else if (gene_id_type.equals("GENENAME")) {
			String h_gene = gene_id.toUpperCase();
			String m_gene = h_gene.substring(0, 1)
					+ gene_id.toLowerCase().substring(1);
			sql += gene_id_type + " IN (?, ?, ?) ";
			params.add(gene_id);
			params.add(h_gene);
			params.add(m_gene);
		} else {
			sql += gene_id_type + " = ?";
			params.add(gene_id);
		}
		if (array_type != null && array_type.size() > 0) {
			String arrays = "";
			for (int i = 0; i < array_type.size(); i++) {
				arrays += ", ?";
				params.add(String.valueOf(array_type.get(i)));
			}
			// The loop builds ", ?, ?" for two types and substring(1) drops the first comma,
			// giving "in ( ?, ?)".
			arrays = arrays.substring(1);
			sql += " AND arraytypename in (" + arrays + ") ";
		}
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				long spot_id = rs.getLong(1);
				al.add(new Long(spot_id));
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("error when get spot ids 2 "
					+ sqle.getMessage());
		}

		if (al.size() > 0) {
			spotids = new long[al.size()];
			for (int i = 0; i < al.size(); i++) {
				spotids[i] = ((Long) al.get(i)).longValue();
			}
		}
		long end = System.currentTimeMillis();
		long time = end - start;
		return spotids;
	}

	public String getDataType() {
		return this.dataType;
	}

	public GeneBarChartPanel getGeneBarChartPanel() {
		return this.chartPanel;
	}

	public GeneBarButton[] getButtonBars() {
		return this.buttonBars;
	}

	public Color getHighLiteColor() {
		return this.highliteColor;
	}

	public HashMap getRawColMap() {
		return this.rawColMap;
	}

	public HashMap getNormColMap() {
		return this.normColMap;
	}

	/**
	 * Dispatches on the action command of the buttons, menu items and Draw button this frame
	 * registers; a command with no branch does nothing.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae == null)
			return;

		String action = ae.getActionCommand();
		
		if (action.equals("CLEAR")) {
			Object[] comp = ((Object[]) this.expList.getSelectedValues());
			for (int i = 0; i < comp.length; i++) {
				String s1 = (String) comp[i];
			}
			return;
		} else if (action.equals("ColorButton")) {

			// Assign Group by Color needs at least one selected data row; it asks for a colour and
			// a group number, colours the bars of the selected rows, records the groups in
			// hybColorMap and offers to save them.
			int[] sel_rows_ix = this.resultSpd.getSelectedRows();
			boolean isOK = false;
			for (int ix = 0; ix < sel_rows_ix.length; ix++) {
				if (this.resultSpd.isDataRow(sel_rows_ix[ix])) {
					isOK = true;
					break;
				}
			}
			if (!isOK) {
				JOptionPane
						.showMessageDialog(
								this,
								"Pleas group samples by high lighting following table "
										+ "or high lighting bars in graphic.",
								"For your information",
								JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The chooser is created once with pink preselected and keeps its last colour between
			// uses.
			if (this.colorChooser == null) {
				this.colorChooser = new JColorChooser(Color.pink);
			}

			int answer = JOptionPane.showConfirmDialog(this, this.colorChooser,
					"Color Chooser", JOptionPane.OK_CANCEL_OPTION);
			if (answer != JOptionPane.OK_OPTION)
				return;

			// The default group number is one more than the count of distinct (colour, group)
			// pairs; a map {1→(red,1), 2→(red,1), 3→(blue,2)} holds 2 pairs, so the default is 3,
			// and with no map it is 1.
			int grp_id = this.hybColorMap == null ? 1 : this
					.getColorNum(this.hybColorMap) + 1;

			JTextField grp_field = new JTextField(10);
			grp_field.setText(grp_id + "");
			JPanel grp_panel = new JPanel();
			grp_panel.add(new JLabel("Assign group number: "));
			grp_panel.add(grp_field);
			answer = JOptionPane.showConfirmDialog(this, grp_panel,
					"Assign Group", JOptionPane.OK_CANCEL_OPTION);
			if (answer != JOptionPane.OK_OPTION)
				return;
			// The text must parse as an integer, otherwise new Integer throws
			// NumberFormatException.
			String id_s = grp_field.getText();
			if (id_s != null)
				grp_id = new Integer(id_s.trim()).intValue();
			this.highliteColor = this.colorChooser.getColor();

			// Nothing can be coloured before a finished query has built buttonBarsMap.
			if ((this.buttonBarsMap == null) || (this.buttonBarsMap.size() < 1))
				return;

			int dataid_col_ix, spotid_col_ix;
			if (GeneBarChartInternalFrame.this.dataType.equals("raw")) {
				dataid_col_ix = ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("ARRAYRAWDATAID")).getModelIndex();
				spotid_col_ix = ((TableColumn) GeneBarChartInternalFrame.this.rawColMap
						.get("SPOTID")).getModelIndex();
			} else {
				dataid_col_ix = ((TableColumn) GeneBarChartInternalFrame.this.normColMap
						.get("NORMID")).getModelIndex();
				spotid_col_ix = ((TableColumn) GeneBarChartInternalFrame.this.normColMap
						.get("SPOTID")).getModelIndex();
			}
			// Selected rows are mapped to bars by (spot id, data id), as in the selection
			// listener.
			for (int ix = 0; ix < sel_rows_ix.length; ix++) {
				if (this.resultSpd.isDataRow(sel_rows_ix[ix])) {
					Object o = this.resultSpd.getModel().getValueAt(
							sel_rows_ix[ix], dataid_col_ix);
					String spotid_str = this.resultSpd.getModel().getValueAt(
							sel_rows_ix[ix], spotid_col_ix).toString();
					if (o != null) {
						GeneBarButton gb = GeneBarChartInternalFrame.this.buttonBarsMap
								.get(Pair.make(spotid_str, o.toString()));
						if (gb != null) {
							gb.setBarBackground(this.highliteColor);
							gb.setGrpId(grp_id);
						}
					}
				}
			}
			this.tableScroller.revalidate();
			this.tableScroller.repaint();
			// Groups are recorded only with a current experiment, because they are saved per
			// experiment.
			if ((this.buttonBarsMap == null) || (this.buttonBarsMap.size() < 1)
					|| (this.expName == null))
				return;
			if (this.hybColorMap == null)
				this.hybColorMap = new HashMap();
			for (Iterator it = GeneBarChartInternalFrame.this.buttonBarsMap
					.values().iterator(); it.hasNext();) {
				GeneBarButton gb = (GeneBarButton) it.next();
				int r = gb.getBackground().getRGB();
				// Pink is the selection highlight and light grey the cleared colour, so bars in
				// either colour are not recorded; a group given exactly Color.pink, the chooser's
				// default, is therefore left out.
				if (!((r == Color.pink.getRGB()) || (r == Color.lightGray
						.getRGB()))) {
					Integer rgb = new Integer(r);
					long hyb_id = gb.getHybId();
					int g_id = gb.getGrpId();
					this.hybColorMap.put(hyb_id, new IntPair(rgb.intValue(),
							g_id));
				}
			}

			answer = JOptionPane
					.showConfirmDialog(this,
							"Would you like to save grouped colors for future using?",
							"Save Grouped Colors", JOptionPane.YES_NO_OPTION);
			// YES_OPTION and OK_OPTION are both 0, so Yes saves and No returns.
			if (answer != JOptionPane.OK_OPTION)
				return;
			this.saveGroupedColors();

		} else if (action.equals("ClearColorButton")) {

			// Clear Color & Group resets the current experiment's grouping: hybColorMap is
			// emptied, every bar turns light grey with group -1, the selection is cleared, the
			// user's saved rows are deleted, the SD tab is removed and the query reruns.
			if (this.expName == null) {
				return;
			}

			long exp_id = ((Long) this.expMap.get(this.expName)).longValue();
			// Anonymous users get a refusal message, since saved groups are stored by user name.
			if (this.userNameUpper.equals("ANONYMOUS")) {
				JOptionPane
						.showMessageDialog(this,
								"Can't use this function outside FDA firewall");
				return;
			}
			// The map is emptied, not nulled, so the rerun query does not reload the groups just
			// deleted.
			this.hybColorMap = new HashMap(); 

			if( this.buttonBars == null || this.buttonBars.length < 1 ) {
			    return;
			}
					
			for (int i = 0; i < this.buttonBars.length; i++) {

				this.buttonBars[i].setBarBackground(Color.lightGray);
				this.buttonBars[i].setGrpId(-1);
			}
			// The selection model is cast to DefaultListSelectionModel to clear it.
			DefaultListSelectionModel dls = (DefaultListSelectionModel) this.resultSpd
					.getSelectionModel();
			dls.clearSelection();
			GeneBarChartInternalFrame.this.deleteColorMapToDB(exp_id,
					this.userNameUpper);

			if (this.jtp.getTabCount() == 2)
				this.jtp.remove(1);

			// The rerun rebuilds the bars, and because hybColorMap is non-null it adds the
			// Standard Deviation tab again.
			this.resultSpd.launchQuery();

		} else if (action.equals("SaveColorButton")) {
			this.saveGroupedColors();
		} else if (action.equals("LOAD_EXP")) {

		} else if (action.equals("ChipLib")) {
			// Opens the chip library table and searches it by this gene's spot ids as strings;
			// ps.actionPerformed(null) runs before the spot id check.
			ChipLibraryTableAction ps = new ChipLibraryTableAction(false,
					ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
					false);
			ps.actionPerformed(null);
			if(spotIds == null || spotIds.length < 1) {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(), "No gene records specified or found in database");
				return;
			}
			
			Set spotid_set = new HashSet();
			for(int i = 0; i < spotIds.length; i++) {
				spotid_set.add(spotIds[i] + "");
			}
			ps.doSearch("SPOTID", spotid_set);

		} else if (action.equals("PlotButton") || action.equals("ImageButton")) {
			// Collects a DbDataSetId for each selected data row (type 0 for raw ids, 1 for
			// normalized ids), loads those datasets asynchronously, then opens scatterplots or
			// virtual array images with this gene's spots marked.
			if (this.resultSpd == null)
				return;
			int num = this.resultSpd.getSelectedRowCount();
			// With no selection a message is shown, but execution goes on and stops at the empty
			// id list below.
			if (num < 1)
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Please select a record from the table");

			int dataid_col_ix, dataid_type;

			ArrayList sel_dataset_ids = new ArrayList();

			if (this.dataType.equals("raw")) {
				dataid_col_ix = ((TableColumn) this.rawColMap
						.get("ARRAYRAWDATAID")).getModelIndex();
				dataid_type = 0;
			} else {
				dataid_col_ix = ((TableColumn) this.normColMap
						.get("NORMID")).getModelIndex();
				dataid_type = 1;
			}
			int[] sel_rows_ix = this.resultSpd.getSelectedRows();
			for (int ix = 0; ix < sel_rows_ix.length; ix++) {
				if (this.resultSpd.isDataRow(sel_rows_ix[ix])) {
					Object o1 = this.resultSpd.getModel().getValueAt(
							sel_rows_ix[ix], dataid_col_ix);
					if (o1 != null) {
						long id = Long.parseLong(o1.toString());
						sel_dataset_ids.add(new DbDataSetId(id, dataid_type));
					}
				}
			}
			// Rows without a data id add nothing, so an empty list ends the action silently.
			if (sel_dataset_ids.size() < 1)
				return;

			DatabaseDataSelections db_data_sels = new DatabaseDataSelections(
					sel_dataset_ids);

			if (db_data_sels.numDataSets() == 0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk
						.getSharedInstance(),

				"First choose one or more datasets from the data table !",
						"Choose Data Sets", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			db_data_sels.loadArrayDatasAsync(new DataSetsLoadingListener() {
				public void dataLoadingFinished(Object src,
						ArrayData[] array_datas) {
					// The first dataset's array type is used to mark spots in every opened view.
					if ((array_datas != null) && (array_datas.length > 0)) {
						ArrayTypeData array_type_data = array_datas[0]
								.arrayTypeData();
						if (array_type_data == null) {
							System.out.println("arraytype data is null");
						}
						if (action == "PlotButton") {
							List plot_list = ArrayTrackDesk.getSharedInstance()
									.showScatterPlotsForData(array_datas,
											"scatterplot");
							for (int i = 0; i < plot_list.size(); i++) {
								ArrayDataScatterPlot splot = (ArrayDataScatterPlot) plot_list
										.get(i);
								// Each plot gets its own selection array, built by comparing every
								// spot of the array type with this gene's spot ids.
								splot.setSelectedArrayDataIndexes(GeneBarChartInternalFrame.this
										.getSpotSelectionArray(array_type_data));
							}
						} else if (action == "ImageButton") {
							List image_list = ArrayTrackDesk
									.getSharedInstance()
									.showVirtualArrayImagesForData(array_datas);

							for (int i = 0; i < image_list.size(); i++) {
								VirtualArrayImage vai = (VirtualArrayImage) image_list
										.get(i);
								vai
										.setSelectedArrayDataIndexes(GeneBarChartInternalFrame.this
												.getSpotSelectionArray(array_type_data));
							}
						}
					}
				}
			}, "Loading data...");

		} else if (action.equals("HelpButton")) {

		} else if (action.equals("LOAD_CHART")) {
			// Draw Barchart reads the selected experiments and their array types, the gene id type
			// and text, resolves spot ids, checks that the gene exists in those experiments and
			// calls setData.
			Object[] comp = ((Object[]) this.expList.getSelectedValues());
			if (comp == null || comp.length < 1) {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Specify Experiment");
				return;
			}

			ArrayList expid_al = new ArrayList();
			String exp_names = "";
			for (int i = 0; i < comp.length; i++) {
				String mi = (String) comp[i];
				// The first selected experiment becomes expName; switching to a different one
				// starts an empty, non-null colour map, so the query listener does not load groups
				// saved for the new experiment.
				if (i == 0) {
					if (this.expName != null && !this.expName.equals(mi)) {
						this.expNameChanged = true;
						this.hybColorMap = new HashMap();
					}
					this.expName = mi;
				}
				// Titles come from the list model, so each should be a key of expMap.
				Long exp_id = (Long) this.expMap.get(mi);
				expid_al.add(exp_id);
				exp_names += "; " + mi;
			}
			String exp_in = "";
			long[] expids = new long[expid_al.size()];
			for (int i = 0; i < expid_al.size(); i++) {
				expids[i] = ((Long) expid_al.get(i)).longValue();
				exp_in += ", " + expids[i];
			}
			// Strips the leading comma only: ", 7, 9" becomes " 7, 9".
			if (exp_in.length() > 1)
				exp_in = exp_in.substring(1);

			ArrayList array_list = null;
			array_list = Utils.getArrayListFromSql(
					"select unique(arraytypename) from hybridization where expid in ("
							+ exp_in + ")", 5);

			// The gene id type is checked after the array types are queried, so that query runs
			// even when the draw then stops here.
			String gene_id_type = this.getGeneIdType();
			if (gene_id_type == null) {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(), "Specify Gene Type");
				return;
			}
			String gene_id = this.geneField.getText();
			if (gene_id == null) {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(), "Specify Gene");
				return;
			}
			// Spot ids are reused when some exist and the text equals the last gene id or no gene
			// was recorded; changing only the id type with the same text reuses the old spots.
			if (this.spotIds != null
					&& (this.geneId == null || gene_id.equals(this.geneId))) {
				System.out.println("using previous spotIds");
			} else {

				this.spotIds = this
						.getSpotIds(gene_id_type, gene_id, array_list);

				if (this.spotIds == null) {
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"No records found in database");
					return;
				}
			}
			// Recorded only after a successful lookup or reuse, so the next draw compares against
			// this gene.
			this.geneIdType = gene_id_type;
			this.geneId = gene_id;
			// Stops when the gene is absent from every experiment or the user declines to
			// continue.
			if (!this.validateSelectedExp(this.spotIds, expids))
				return;

			// The placeholder means no method filter.
			String method = this.normMethodCombo.getSelectedItem().toString();
			if (method.equals("--Select--"))
				method = null;
			// exp_names starts with "; ", so substring(2) turns "; A; B" into "A; B" for the tab
			// title.
			if (this.raw_ck.isSelected()) {
				this.setData("raw", null, expids, this.spotIds, gene_id
						+ " @ " + exp_names.substring(2));
			} else {
				this.setData("normalized", method, expids, this.spotIds,
						gene_id + " @ " + exp_names.substring(2));
			}
		}
	}

	/**
	 * Saves hybColorMap for the current experiment when no more than one experiment is selected
	 * and the user is not anonymous, then rebuilds the Standard Deviation tab from the current
	 * bars and reruns the query.
	 */
	void saveGroupedColors() {
		Object[] comp = ((Object[]) this.expList.getSelectedValues());
		// Groups are stored per experiment, so a multi-experiment selection is refused.
		if (comp == null || comp.length > 1) {
			JOptionPane
					.showMessageDialog(this,
							"Grouping function can't be used for crossing experiments.");
			return;
		}

		if (this.expName == null) {
			return;
		}

		long exp_id = ((Long) this.expMap.get(this.expName)).longValue();
		if (this.userNameUpper.equals("ANONYMOUS")) {
			JOptionPane.showMessageDialog(this,
					"Can't use this function outside FDA firewall");
			return;
		}

		// saveColorMapToDB asks before overwriting groups saved earlier for this experiment.
		if (this.hybColorMap != null) {
			this.saveColorMapToDB(exp_id, this.userNameUpper, this.hybColorMap);
		}

		if (this.jtp.getTabCount() == 2)
			this.jtp.remove(1);

		// buttonBars must exist, meaning a query has finished with data rows.
		ArrayList button_bar_list = new ArrayList();
		for (int i = 0; i < this.buttonBars.length; i++) {
			button_bar_list.add(this.buttonBars[i]);
		}
		ArrayList<SDBarButton> sd_bar_list = GeneBarChartInternalFrame.this
				.createSDBarList(button_bar_list);
		GeneBarChartPanel sd_chart_panel = new GeneBarChartPanel(
				GeneBarChartInternalFrame.this);
		sd_chart_panel.setData(sd_bar_list);
		this.jtp.addTab("Standard Deviation", sd_chart_panel);

		// The rerun redraws bars and lets the query listener rebuild the tab from the saved map.
		this.resultSpd.launchQuery();
	}

	/**
	 * Returns one flag per spot of the array type, true where the spot id is one of this gene's
	 * spot ids; when none are cached it looks them up with no array type restriction. The cost is
	 * spots times gene spots comparisons.
	 */
	public boolean[] getSpotSelectionArray(ArrayTypeData array_data) {
		boolean[] is_spot_selected = new boolean[array_data.numSpots()];
		if (this.spotIds == null) {
			this.spotIds = this.getSpotIds(this.geneIdType, this.geneId, "");
		}

		// The inner loop keeps scanning after a match; the flag only changes from false to true.
		for (int ix = array_data.numSpots() - 1; ix >= 0; ix--) {
			long spot_id = array_data.spotId(ix);
			int i = 0;
			while (i < this.spotIds.length) {
				if (this.spotIds[i] == spot_id)
					is_spot_selected[ix] = true;
				i++;
			}
		}
		return is_spot_selected;
	}

	/**
	 * Returns true when the experiments use exactly one array type; otherwise it lists each
	 * experiment title with its array types and asks, where Yes continues (YES_OPTION equals
	 * OK_OPTION) and No or Cancel stop. An SQL failure returns false.
	 */
	public boolean continueAfterCheckArrayType(long[] expids) {
		boolean go = false;
		String expid_inlist = "";
		for (int i = 0; i < expids.length; i++) {
			expid_inlist += ", " + expids[i];
		}
		expid_inlist = expid_inlist.substring(2);
		// count(unique(...)) counts distinct array types, so two experiments on the same array
		// give 1.
		String sql = "select count(unique(arraytypename)) from hybridization where "
				+ "expid IN(" + expid_inlist + ")";
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				int count = rs.getInt(1);
				if (count == 1) {
					go = true;
				}
			}
			rs.close();
			if (!go) {
				sql = "select unique(h.arraytypename), e.EXPTITLE from hybridization h, exp e where e.expid IN("
						+ expid_inlist + ") and h.expid = e.expid";
				JPanel msg_panel = new JPanel();
				msg_panel.setLayout(new BoxLayout(msg_panel, BoxLayout.Y_AXIS));
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					JLabel jl = new JLabel(rs.getString(2) + " : "
							+ rs.getString(1));
					msg_panel.add(jl);
				}
				stmt.close();
				msg_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
				msg_panel.add(new JLabel("Continue drawing bar chart?"));

				int answer = JOptionPane.showConfirmDialog(
						ArrayTrackDesk.getSharedInstance(), msg_panel,
						"Different Array Type", JOptionPane.YES_NO_CANCEL_OPTION);
				if (answer == JOptionPane.OK_OPTION)
					go = true;
			}

			return go;
		} catch (SQLException sqle) {
			System.out
					.println("error when check arraytypes for selected exp"
							+ sqle.getMessage());
		}
		return go;

	}

	/**
	 * Lists, via MINUS, the titles of chosen experiments that have no hybridization on any array
	 * type carrying one of the spots. If every experiment is listed it returns false without a
	 * dialog, if only some are it asks whether to continue, and if none are it returns true; an
	 * SQL failure returns true.
	 */
	public boolean validateSelectedExp(long[] spotids, long[] expids) {
		boolean valid = true;
		String spotid_inlist = "";
		for (int i = 0; i < spotids.length; i++) {
			spotid_inlist += ", " + spotids[i];
		}
		spotid_inlist = spotid_inlist.substring(2);
		String expid_inlist = "";
		for (int i = 0; i < expids.length; i++) {
			expid_inlist += ", " + expids[i];
		}
		expid_inlist = expid_inlist.substring(2);
		// MINUS removes titles where the gene was found, leaving those where it was not.
		String sql = " select exptitle from exp e where e.expid in ("
				+ expid_inlist + ")" + " MINUS "
				+ " select unique(e.exptitle) " + "from exp e, hybridization h "
				+ "where e.expid = h.expid "
				+ "and h.arraytypename in( select s.arraytypename from spot s "
				+ "where s.spotid in (" + spotid_inlist + ")) ";

		try {
			JPanel msg_panel = new JPanel();
			msg_panel.setLayout(new BoxLayout(msg_panel, BoxLayout.Y_AXIS));
			Statement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			int not_found = 0;
			while (rs.next()) {
				not_found++;
				JLabel jl = new JLabel(
						"the specified gene is not found in "
								+ rs.getString(1));
				msg_panel.add(jl);
			}
			stmt.close();
			msg_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
			// For example, 3 chosen experiments with 3 titles returned means the gene is in none
			// of them; 1 of 3 returned triggers the dialog.
			if (expids.length == not_found) {
				valid = false;
			} else if (expids.length > not_found && not_found > 0) {
				msg_panel.add(new JLabel("Continue drawing bar chart?"));
				int answer = JOptionPane.showConfirmDialog(
						ArrayTrackDesk.getSharedInstance(), msg_panel,
						"Message", JOptionPane.OK_CANCEL_OPTION);
				if (answer == JOptionPane.OK_OPTION) {
					valid = true;
					return valid;
				} else {
					valid = false;
				}
			}
			return valid;
		} catch (SQLException sqle) {
			System.out
					.println("error when validate selected exp"
							+ sqle.getMessage());
		}
		return valid;

	}

	/**
	 * True when every query-by-example row of the current table is empty; resultSpd must already
	 * be set.
	 */
	public boolean isQbeRowEmpty() {
		boolean empty = true;
		DatabaseTableModel dbmodel = this.resultSpd.getModel();
		int num_qbe_rows = dbmodel.getNumberOfQbeRows();
		for (int rix = 0; rix < num_qbe_rows; rix++) {
			if (!this.resultSpd.isRowEmpty(rix)) {
				empty = false;
			}
		}
		return empty;
	}

	/**
	 * Checks the radio button for the id type, compared case-insensitively, and fills the gene
	 * field; an unknown type leaves the earlier radio selection as it was.
	 */
	public void setGeneData(String gene_id_type, String gene_id) {
		if (gene_id_type.toUpperCase().equals("GENENAME")) {
			this.gname_ck.setSelected(true);
		} else if (gene_id_type.toUpperCase().equals("GENEBANKACC")) {
			this.acc_ck.setSelected(true);
		} else if (gene_id_type.toUpperCase().equals("UNIGENEID")) {
			this.uni_ck.setSelected(true);
		} else if (gene_id_type.toUpperCase().equals("LOCUSID")) {
			this.loc_ck.setSelected(true);
		} else if (gene_id_type.toUpperCase().equals("GEN_ID_MFR")) {
			this.clon_ck.setSelected(true);
		} else if (gene_id_type.toUpperCase().equals("SPOTID")) {
			this.spot_ck.setSelected(true);
		}
		this.geneField.setText(gene_id);
	}

	/**
	 * Type 0 means raw dataset ids and 1 normalized ids; any other value only sets the flag. The
	 * experiment list is locked because the ids already decide the datasets.
	 */
	public void setDataIdList(int data_type, ArrayList ids) {
		this.setDataIdList = true;
		if (data_type == 0) {
			this.rawDataIdListType = data_type;
			this.rawDataIdList = ids;
		} else if (data_type == 1) {
			this.normDataIdListType = data_type;
			this.normDataIdList = ids;
		}
		this.expList.setEnabled(false);
	}

	/**
	 * Maps ids of one type to the other through the normalization table: raw ids (0) become their
	 * normids, normalized ids (1) their arrayrawdataids. Returns null for empty input or an
	 * unknown type.
	 */
	public ArrayList switchTypeForDataIdList(int data_type, ArrayList data_list) {
		if (data_list == null || data_list.size() < 1)
			return null;
		String ids = Utils.getInSql("", data_list);
		String sql = "";
		if (data_type == 0) {
			sql = "select normid from normalization where arrayrawdataid in ("
					+ ids + ")";
		} else if (data_type == 1) {
			sql = "select arrayrawdataid from normalization where normid in ("
					+ ids + ")";
		}
		// sql stays empty when the type matched neither branch.
		if (sql.length() > 1)
			return Utils.getArrayListFromSql(sql, 100);
		else
			return null;
	}

	/**
	 * 1 selects Normalized Data; any other value selects Raw Data.
	 */
	public void selectDataType(int data_type) {
		if (data_type == 1) {
			this.norm_ck.setSelected(true);
		} else
			this.raw_ck.setSelected(true);
	}

	public void selectExpList(String expname) {
		this.expList.setSelectedValue(expname, true);
	}

	/**
	 * Copies the set into an array in iteration order and selects through the String[] overload.
	 */
	public void selectExpList(Set<String> expnames) {
		if (expnames == null || expnames.size() < 1)
			return;
		String[] exp_names = new String[expnames.size()];
		Iterator it = expnames.iterator();
		for (int i = 0; it.hasNext(); i++) {
			String mi = (String) it.next();
			exp_names[i] = mi;
		}
		selectExpList(exp_names);
	}

	/**
	 * Selects every list entry whose title is in expnames and scrolls the first selected index
	 * into view; entries not in the list are ignored.
	 */
	public void selectExpList(String[] expnames) {
		if (expnames == null || expnames.length < 1)
			return;
		ListModel lm = this.expList.getModel();
		ArrayList al = new ArrayList(10);
		for (int m = 0; m < lm.getSize(); m++) {
			String key = (String) lm.getElementAt(m);
			for (int i = 0; i < expnames.length; i++) {
				if (expnames[i].equals(key)) {
					al.add(new Integer(m));
					// Adding 1000 ends the inner loop after the first match for any array of up to
					// 1001 names, so each entry is added once.
					i += 1000;
				}
			}
		}
		if (al.size() > 0) {
			int[] indices = new int[al.size()];
			for (int j = 0; j < al.size(); j++) {
				indices[j] = ((Integer) al.get(j)).intValue();
			}
			this.expList.setSelectedIndices(indices);
			this.expList.ensureIndexIsVisible(indices[0]);
		}
	}

	/**
	 * Matches list entries to expids through expMap, so every title in the model must be a key of
	 * expMap.
	 */
	public void selectExpList(long[] expids) {
		if (expids == null || expids.length < 1)
			return;
		ListModel lm = this.expList.getModel();
		ArrayList al = new ArrayList(10);
		for (int m = 0; m < lm.getSize(); m++) {
			String key = (String) lm.getElementAt(m);
			long value = ((Long) this.expMap.get(key)).longValue();
			for (int i = 0; i < expids.length; i++) {
				if (expids[i] == value) {
					al.add(new Integer(m));
					i += 1000;
				}
			}
		}
		if (al.size() > 0) {
			int[] indices = new int[al.size()];
			for (int j = 0; j < al.size(); j++) {
				indices[j] = ((Integer) al.get(j)).intValue();
			}
			this.expList.setSelectedIndices(indices);
			this.expList.ensureIndexIsVisible(indices[0]);
		}
	}

	/**
	 * expids.get(i) == value unboxes the Long, because value is a primitive long, so the
	 * comparison is numeric.
	 */
	public void selectExpList(List<Long> expids) {
		if (expids == null || expids.size() < 1)
			return;
		ListModel lm = this.expList.getModel();
		ArrayList al = new ArrayList(10);
		for (int m = 0; m < lm.getSize(); m++) {
			String key = (String) lm.getElementAt(m);
			long value = ((Long) this.expMap.get(key)).longValue();
			for (int i = 0; i < expids.size(); i++) {
				if (expids.get(i) == value) {
					al.add(new Integer(m));
					i += 1000;
				}
			}
		}
		if (al.size() > 0) {
			int[] indices = new int[al.size()];
			for (int j = 0; j < al.size(); j++) {
				indices[j] = ((Integer) al.get(j)).intValue();
			}
			this.expList.setSelectedIndices(indices);
			this.expList.ensureIndexIsVisible(indices[0]);
		}
	}

	/**
	 * Reads the user's saved (rgb, grpid) for each hybridization of the experiment; returns an
	 * empty map when nothing is saved or the query fails, never null.
	 */
	public HashMap getColorMapFromDB(long expid, String user_name) {
		String val = null;
		HashMap<Long, IntPair> hc_map = new HashMap<Long, IntPair>();
		try {
			String query_str = " select u.hybid, u.rgb, u.grpid  from user_prefs_group_hyb u, hybridization h "
					+ " where h.expid = ?"
					+ " and u.hybid = h.hybid"
					+ " and u.userid = ?";
			System.out.println(query_str);
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance()
					.getConnection().prepareStatement(query_str);
			stmt.setLong(1, expid);
			// Saved rows use the upper-cased user name as userid.
			stmt.setString(2, user_name.toUpperCase());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				hc_map.put(new Long(rs.getLong(1)), new IntPair(rs
						.getInt(2), rs.getInt(3)));
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load exp name 1 "
					+ sqle.getMessage());
		}
		return hc_map;
	}

	/**
	 * Inserts one row per hybridization on a new connection, committed as one transaction. If the
	 * user already has rows for the experiment it asks first: Yes deletes them through
	 * deleteColorMapToDB, which commits on its own connection, and inserts again; No keeps the old
	 * rows and inserts nothing.
	 */
	public void saveColorMapToDB(long expid, String user_name,
			HashMap<Long, IntPair> hyb_color_map) {
		try {
			String insert_sql = "insert into user_prefs_group_hyb (userid, hybid, rgb, grpid) "
					+ "values (?, ?, ?, ? ) ";
			System.out.println(insert_sql);

			Connection conn = ArrayTrackDesk.getSharedInstance()
					.getNewConnection();
			conn.setAutoCommit(false);

			PreparedStatement pstmt = conn.prepareStatement(insert_sql);
			// The userid is bound once and reused for every insert; parameters 2 to 4 are rebound
			// per hybridization.
			pstmt.setString(1, user_name.toUpperCase());
			String query_str = " select * from user_prefs_group_hyb u, hybridization h "
					+ " where h.expid = ?"
					+ " and u.hybid = h.hybid "
					+ " and u.userid = ?";
			PreparedStatement stmt = conn.prepareStatement(query_str);
			stmt.setLong(1, expid);
			stmt.setString(2, user_name.toUpperCase());
			ResultSet rs = stmt.executeQuery();
			// Any existing row for this user and experiment counts as an earlier save.
			if (!rs.next()) {
				for (Iterator it = hyb_color_map.keySet().iterator(); it
						.hasNext();) {

					long hyb_id = ((Long) it.next()).longValue();
					IntPair ip = (IntPair) hyb_color_map.get(hyb_id);
					pstmt.setLong(2, hyb_id);
					pstmt.setInt(3, ip.first);
					pstmt.setInt(4, ip.second);
					pstmt.executeUpdate();
				}
				System.out.println("color grouping info is saved");

			} else {
				int answer = JOptionPane
						.showConfirmDialog(
								this,
								"Grouping infomation has been saved before. Do you like to overwrite? ",
								"Overwrite", JOptionPane.YES_NO_OPTION);
				// YES_OPTION equals OK_OPTION, so Yes overwrites.
				if (answer == JOptionPane.OK_OPTION) {
					deleteColorMapToDB(expid, this.userNameUpper);
					for (Iterator it = hyb_color_map.keySet().iterator(); it
							.hasNext();) {

						long hyb_id = ((Long) it.next()).longValue();
						IntPair ip = (IntPair) hyb_color_map.get(hyb_id);
						pstmt.setLong(2, hyb_id);
						pstmt.setInt(3, ip.first);
						pstmt.setInt(4, ip.second);
						pstmt.executeUpdate();
					}

				}
			}
			rs.close();
			stmt.close();
			pstmt.close();

			// The inserts become visible only at this commit.
			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			JOptionPane
					.showMessageDialog(this, "Save color failed. SQL exception:"
							+ sqle.getMessage());
			System.out.println("error when save user_prefs_group_hyb "
					+ sqle.getMessage());
		}
	}

	/**
	 * Deletes all of the user's group rows whose hybridization belongs to the experiment, on a new
	 * connection committed at once; a failure shows a message.
	 */
	public void deleteColorMapToDB(long expid, String user_name) {

		try {
			Connection conn = ArrayTrackDesk.getSharedInstance()
					.getNewConnection();
			conn.setAutoCommit(false);
			// The EXISTS subquery limits the delete to this experiment's hybridizations, leaving
			// the user's groups for other experiments.
			String delete_sql = " delete from user_prefs_group_hyb u "
					+ " where u.userid = ?"
					+ " and exists (select h.expid from hybridization h where u.hybid = h.hybid and h.expid = ?)";
			PreparedStatement stmt = conn.prepareStatement(delete_sql);
			stmt.setString(1, user_name.toUpperCase());
			stmt.setLong(2, expid);
			stmt.executeUpdate();
			stmt.close();

			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			JOptionPane.showMessageDialog(
					ArrayTrackDesk.getSharedInstance(),
					"Remove color failed. SQL exception:" + sqle.getMessage());
			System.out.println("error when delete user_prefs_group_hyb "
					+ sqle.getMessage());
		}
	}

	/**
	 * Counts distinct (rgb, group) pairs by their IntPair equals and hashCode; hybridizations
	 * sharing a colour and group count once.
	 */
	protected int getColorNum(HashMap<Long, IntPair> hyb_color_map) {
		Set set = new HashSet();
		for (Iterator it = hyb_color_map.values().iterator(); it.hasNext();)
			set.add((IntPair) it.next());
		return set.size();
	}

	/**
	 * Inverts a pair-to-hybridization-set map into hybridization id to pair; an id listed under
	 * two pairs keeps whichever pair iteration reaches last.
	 */
	protected HashMap translateColorMap(HashMap<IntPair, Set> color_map) {
		HashMap map = new HashMap();
		for (Iterator it = color_map.keySet().iterator(); it.hasNext();) {
			IntPair ip = (IntPair) it.next();
			Set<Long> hybid_set = color_map.get(ip);
			for (Long l : hybid_set) {
				long hyb_id = l;
				map.put(hyb_id, ip);
			}
		}
		return map;
	}

	/**
	 * Any dataType other than "normalized" gives the raw scroller.
	 */
	public TableEditScroller getTableScroller() {
		return this.dataType.equals("normalized") ? this.normTableScroller
				: this.rawTableScroller;
	}

	/**
	 * Returns the HYBID of a data row of the shown table, or -1 for query-by-example and other
	 * non-data rows.
	 */
	public long getHybIdForRow(int rix) {
		TableEdit te = this.getTableScroller().getTable();
		if (!te.isDataRow(rix)) {
			return -1;
		}
		int spotid_col_ix = ((TableColumn) this.rawColMap
				.get("SPOTID")).getModelIndex();
		int hyb_id_cix = this.dataType.equals("raw") ? ((TableColumn) this.rawColMap
				.get("HYBID")).getModelIndex()
				: ((TableColumn) this.normColMap
						.get("HYBID")).getModelIndex();
		long hyb_id = (new Long(te.getModel().getValueAt(rix, hyb_id_cix)
				.toString())).longValue();
		return hyb_id;
	}
	
	/**
	 * Performs the same HYBID lookup as getHybIdForRow, returning -1 for non-data rows.
	 */
	public long gForRow(int rix) {
		TableEdit te = this.getTableScroller().getTable();
		if (!te.isDataRow(rix)) {
			return -1;
		}
		int spotid_col_ix = ((TableColumn) this.rawColMap
				.get("SPOTID")).getModelIndex();
		int hyb_id_cix = this.dataType.equals("raw") ? ((TableColumn) this.rawColMap
				.get("HYBID")).getModelIndex()
				: ((TableColumn) this.normColMap
						.get("HYBID")).getModelIndex();
		long hyb_id = (new Long(te.getModel().getValueAt(rix, hyb_id_cix)
				.toString())).longValue();
		return hyb_id;
	}
	
	/**
	 * Row headers for data rows show the row index as text and, when a matching bar exists, that
	 * bar's background and, for group ids of 0 or more, a digit icon; each such colour is also
	 * recorded in rowHeaderColorMap.
	 */
	public TableEditScroller.RowHeaderProducer createRowHeaderProducer() {
		TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer() {
			public TableEditScroller.RowHeader getHeaderForRow(int rix) {
				long hyb_id = getHybIdForRow(rix);
				
				// -1 marks a non-data row, which gets no header.
				if (hyb_id != -1) {
				    TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
				    hdr.text = String.valueOf(rix);
				    TableEdit te = getTableScroller().getTable();
					int[] sel_rows_ix = te.getSelectedDataRowIndexes().toArray();
				    if (te.isDataRow(rix)) {
				    	int dataid_col_ix = dataType.equals("raw") ? ((TableColumn) rawColMap
								.get("ARRAYRAWDATAID")).getModelIndex()
								: ((TableColumn) normColMap
										.get("NORMID")).getModelIndex();

					    int spotid_col_ix = dataType.equals("raw") ? ((TableColumn) rawColMap
								.get("SPOTID")).getModelIndex()
								: ((TableColumn) normColMap
										.get("SPOTID")).getModelIndex();
					    Object o = te.getModel().getValueAt(rix, dataid_col_ix);
						String spotid_str = te.getModel().getValueAt(rix, spotid_col_ix).toString();
						// A null data id leaves the header with only its row number.
						if (o != null) {
							GeneBarButton gb = GeneBarChartInternalFrame.this.buttonBarsMap
									.get(Pair.make(spotid_str, o.toString()));
							    if( gb != null ) {
								   Color bt_color = gb.getBackground();
								   hdr.background = bt_color;
								   int grp_id = gb.getGrpId();
								   // Cleared bars carry group -1, so they show colour but no icon.
								   if (grp_id >= 0)
								     hdr.icon = ImageIcons.getMultipleDigitIcon(grp_id);
								   // Checked for null because the producer can run before the
								   // first setData creates the map.
								   if(rowHeaderColorMap != null)
								     rowHeaderColorMap.put(Pair.make(spotid_str, o.toString()), bt_color);
							    }
							}
				    }
					return hdr;
				}
				
				// Non-data rows get a null header.
				return null;
			}
			
		};
		
		return hdr_prod;
	}
}
