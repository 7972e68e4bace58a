/*
 * Computes two-channel spot quality-control statistics from an ArrayData, grades each one against
 * a threshold typed into the panel, and shows the results beside a scatter plot and a
 * rank-intensity plot. loadDataAsync fetches the archived data blob on a worker thread and parses
 * it through FileDataLoadingTask. It then calls setDataSource on the event thread, which loads the
 * experiment id, the label check, the notes and the thresholds, followed by setDataSubset, which
 * runs doCalculations, updateCalculationsDisplay and both plot updates in that order. The static
 * methods compare database intensities with file intensities by standardized spot coordinates and,
 * when the channel order is certain, write pixel statistics back to RawIntensity. Thresholds are
 * persisted to Exp_prefs and the QC status to ArrayRawData.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.viewers.ArrayDataScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.RankIntensityPlotPanel;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.StringUtilities;
import NCTR.util.math.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel which displays channels scatter plot, and calculations and comparisons
 * that are used as quality control measures during analysis.  This panel
 * is mostly self-contained and requires just an ArrayData object to be passed
 * to it (in a call to setDataSource()) the actual contents of which it can
 * draw on to calculate the QC stats.<P>
 *
 * In general calling setDataSource() is followed by a setDataSubset() call.
 * setDataSubset() triggers the calculations and displays them in the panel.
 * <P>
 *
 * The panel can optionally check the original file data against the database
 * data (see setCheckFileDataVsDatabaseData()) to verify the label/channel
 * assignments.  writeSpotPixelFieldsToDatabase() can be used to "scrub"
 * database RawIntensity table entries with spot pixel stats taken from the
 * original data file.<P>
 */
public class QCPanel extends JPanel implements ActionListener, Printable
{
	/**
	 * Data source set by setDataSource. Every calculation, display update and plot reads it, so
	 * nothing except the constructor may run before it is set.
	 */
	ArrayData arrayData;
	/**
	 * Identifies the ArrayRawData row this panel shows. loadDataAsync sets it before its worker
	 * starts and setDataSource sets it again. saveStatus updates this row and the launch commands
	 * reload it.
	 */
	long arrayRawDataId;
	/**
	 * Experiment id, or -1 when no experiment was found. With -1, setDataSource loads no
	 * thresholds and saveThresholdsForExp refuses to save.
	 */
	long expId;
	/**
	 * Per-spot exclusion flags indexed like arrayData; null means no spot is excluded. This is the
	 * very array given to setDataSubset, and the scatter-plot include commands overwrite it in
	 * place.
	 */
	boolean[] isSpotExcluded;
	/**
	 * Per-channel results: element 0 is channel 1 and element 1 is channel 2. doCalculations
	 * stores NaN for a channel whose source columns are missing.
	 */
	float[] medianSignalToBackgroundRatio;
	/**
	 * Pass/fail results parallel to the value arrays. A null element means no result, because the
	 * threshold was blank or unparsable or the value was not finite, and setPassFailLabel then
	 * shows N/A.
	 */
	Boolean[] medianSignalToBackgroundRatioPasses;
	float[] meanOfMedianBackground;
	Boolean[] meanOfMedianBackgroundPasses;
	float[] medianSignalToNoiseRatio;
	Boolean[] medianSignalToNoiseRatioPasses;
	float[] medianPctPixelsOverBgPlusBSD;
	Boolean[] medianPctPixelsOverBgPlusBSDPasses;
	float[] meanOfChannelPixelVariations;
	Boolean[] meanOfChannelPixelVariationsPasses;
	float[] meanOfBackgroundPixelVariations;
	Boolean[] meanOfBackgroundPixelVariationsPasses;
	float[] pctSpotsWithSaturatedPixels;
	Boolean[] pctSpotsWithSaturatedPixelsPasses;
	/**
	 * Count of non-excluded spots whose flag equals FLAGVAL_NOT_FOUND, or -1 when the data carry
	 * no flags, as countFlagValue returns it.
	 */
	int notFoundSpotCount;
	Boolean pctNotFoundSpotsPasses;
	/**
	 * Count of non-excluded spots flagged FLAGVAL_BAD. It is stored as returned by countFlagValue,
	 * including its -1.
	 */
	int badSpotCount;
	Boolean pctBadSpotsPasses;
	// count of spots that are neither flagged nor excluded
	int unflaggedNonExcludedSpotCount;

	/**
	 * Read only by setDataSource, which runs the label/column check when this is true and the raw
	 * data id is known.
	 */
	boolean checkFileDataVsDatabaseData; //def:false

	/**
	 * Cached by getToolBar so the buttons are created only once.
	 */
	JToolBar toolBar;
	/**
	 * Shows "Loading..." while data loads, then the file description or the error text chosen by
	 * the loader.
	 */
	JLabel statusLabel;
	/**
	 * Holds the current scatter plot. updateScatterPlot empties it and adds a new plot each time;
	 * until then a filler reserves the default plot size.
	 */
	JPanel scatterPlotPanel;
	/**
	 * The current small scatter plot. actionPerformed reads its selected spot indexes for the two
	 * include commands.
	 */
	ArrayDataScatterPlot scatterPlot;
	RankIntensityPlotPanel rankIntensityPlotPanel;
	JPanel contentPanel;
	/**
	 * Value and result labels, one per channel, created in createStatsPanel.
	 * updateCalculationsDisplay overwrites their text after every calculation.
	 */
	JLabel[] medianSignalToBackgroundRatioLabel;
	JLabel[] medianSignalToBackgroundRatioResultsLabel;
	JLabel[] meanOfMedianBackgroundLabel;
	JLabel[] meanOfMedianBackgroundResultsLabel;
	JLabel[] medianSignalToNoiseRatioLabel;
	JLabel[] medianSignalToNoiseRatioResultsLabel;
	JLabel[] medianPctPixelsOverBgPlusBSDLabel;
	JLabel[] medianPctPixelsOverBgPlusBSDResultsLabel;
	JLabel[] meanOfChannelPixelVariationsLabel;
	JLabel[] meanOfChannelPixelVariationsResultsLabel;
	JLabel[] meanOfBackgroundPixelVariationsLabel;
	JLabel[] meanOfBackgroundPixelVariationsResultsLabel;
	JLabel[] pctSpotsWithSaturatedPixelsLabel;
	JLabel[] pctSpotsWithSaturatedPixelsResultsLabel;
	JLabel pctNotFoundSpotsLabel;
	JLabel pctNotFoundSpotsResultsLabel;
	JLabel pctBadSpotsLabel;
	JLabel pctBadSpotsResultsLabel;
	/**
	 * Database label names, reordered to match the file's channels, written by
	 * updateLabelColumnAssignmentsStatus; "<None>" when no order was found.
	 */
	JLabel[] channelMatchedLabelNameLabel;
	JLabel channelMatchedLabelNameResultsLabel;
	/**
	 * Column headers "Ch 1" and "Ch 2". setDataSource replaces them with the data's label names
	 * when those are non-null.
	 */
	JLabel channel1LabelLabel;
	JLabel channel2LabelLabel;
	/**
	 * Maps each PREFKEY_* string to its threshold text field. Its key set decides which thresholds
	 * setThresholds fills, saveThresholdsForExp writes and doPassFailCalculations reads.
	 */
	Map prefKeyToThresholdText;

	// Saving status stuff
	JButton saveStatusButton;
	/**
	 * The four choices share one ButtonGroup. saveStatus turns the selection into "Pass", "Fail",
	 * "Review" or an empty string for None.
	 */
	JRadioButton acceptRb;
	JRadioButton failRb;
	JRadioButton reviewRb;
	JRadioButton noStatusRb;
	/**
	 * Read-only fields showing who last saved the status and on what date. They are filled from
	 * the database and refreshed by saveStatus.
	 */
	JTextField whoSavedStatusText;
	JTextField whenSavedStatusText;
	JTextField whyStatusText;
	/**
	 * Read-only note areas filled by updateNotesAndStatus from the hybridization and sample rows.
	 */
	JTextArea hybTextArea;
	JTextArea rnaTextArea;
	JTextArea labelTextArea;

	/**
	 * These strings are the prefname values of Exp_prefs rows and also the keys of
	 * prefKeyToThresholdText, so loading and saving line up by name.
	 */
	public static final String PREFKEY_THRESHOLD_MED_SIG_BG_RATIO =
		"medianSignalToBackgroundRatioThreshold";
	public static final String PREFKEY_THRESHOLD_MEAN_MED_BG =
		"meanOfMedianBackgroundThreshold";
	public static final String PREFKEY_THRESHOLD_MED_SIG_NOISE_RATIO =
		"medianSignalToNoiseRatioThreshold";
	public static final String PREFKEY_THRESHOLD_MED_PCT_PIX_OVER_BG_PLUS_BSD =
		"medianPctPixelsOverBgPlusBSDThreshold";
	public static final String PREFKEY_THRESHOLD_MEAN_CH_PIX_VAR =
		"meanOfChannelPixelVariationsThreshold";
	public static final String PREFKEY_THRESHOLD_MEAN_BG_PIX_VAR =
		"meanOfBackgroundPixelVariationsThreshold";
	public static final String PREFKEY_THRESHOLD_PCT_SPOTS_W_SAT_PIX =
		"pctSpotsWithSaturatedPixelsThreshold";
	public static final String PREFKEY_THRESHOLD_PCT_NOT_FOUND_SPOTS =
		"pctNotFoundSpotsThreshold";
	public static final String PREFKEY_THRESHOLD_PCT_BAD_SPOTS =
		"pctBadSpotsThreshold";

	static final String QUALITY_CONTROL_USER_NAME = "QUALITY_CONTROL";

	/**
	 * Action commands. actionPerformed compares them with ==, so an event only matches when it
	 * carries the same String constant that was set with setActionCommand in this class.
	 */
	static final String SAVE_THRESHOLDS_CMD = "savethresholds";
	static final String SAVE_STATUS_AND_NOTES_CMD = "saveQCstatus";
	static final String INCLUDE_ONLY_SCATTERPLOT_SELECTIONS_CMD =
		"includeonlysplotsels";
	static final String INCLUDE_ALL_BUT_SCATTERPLOT_SELECTIONS_CMD =
		"includeallbutsplotsels";
	static final String INCLUDE_ALL_SPOTS_CMD = "includeallspots";
	static final String RECALCULATE_PASS_FAIL_CMD = "recalcpassfail";
	static final String LAUNCH_VA_VIEWER_CMD = "launchva";
	static final String LAUNCH_FULL_SCATTERPLOT_CMD = "launchfullsplot";
	static final String LAUNCH_FULL_RANKINTENSITY_CMD = "launchfullri";
	static final String SAVE_AS_IMAGE_CMD = "saveasimage";

	/**
	 * Flag values counted by countFlagValue. The per-spot statistic loops keep only spots whose
	 * flag is zero or more, so both of these are left out of the statistics.
	 */
	static final int FLAGVAL_BAD = -100;
	static final int FLAGVAL_NOT_FOUND = -50;
	/**
	 * Sizes every per-channel array and bounds the channel loops.
	 */
	static final int NUM_CHANNELS = 2;

	/**
	 * Multipliers applied to a parsed threshold. PERCENT turns a typed percent into a fraction, so
	 * "7" becomes 0.07. UNIT leaves the value unchanged.
	 */
	static final float PERCENT = 0.01f;
	static final float UNIT = 1f;

	/**
	 * Initial text of every value and result label, shown until the first calculation replaces it.
	 */
	static final String NA = "  N/A  ";
	static final String PASS_TEXT = "  PASS  ";
	static final String FAIL_TEXT = "  FAIL  ";

	/**
	 * Text colors for PASS and FAIL. Each is darkened twice so it stays readable on the default
	 * background.
	 */
	static final Color PASS_COLOR = Color.GREEN.darker().darker();
	static final Color FAIL_COLOR = Color.RED.darker().darker();
	final Dimension DEFAULT_PLOT_SIZE = new Dimension(250, 250);

	static final String AMBIGUOUS_BOTH_LABELS_MATCH = "<AMBIGUOUS>";

	/**
	 * Category value that selects this panel's rows in Exp_prefs for both reading and deleting.
	 */
	static final String PREF_CATEGORY = "QC";

	/**
	 * Builds the plots row, the statistics grid, the notes and the status controls.
	 * createStatsPanel creates prefKeyToThresholdText and every result label, and
	 * createStatusPanel creates saveStatusButton, so both must run before any data method.
	 * createStatsPanel also asks ArrayTrackDesk's shared instance for the user name.
	 */
	public QCPanel()
	{
		setLayout(new BorderLayout());

		JPanel top_panel = new JPanel(new BorderLayout());
		// label which gets text during data loading
		top_panel.add(statusLabel = new JLabel(), BorderLayout.NORTH);
		// scatter and rank intensity plots panel
		JPanel tools_panel = new JPanel( new FlowLayout() );
		top_panel.add(tools_panel, BorderLayout.CENTER);

		scatterPlotPanel = new JPanel(new BorderLayout());
		scatterPlotPanel.setBorder(new LineBorder(Color.blue));
		scatterPlotPanel.setBackground(Color.WHITE);
		// The filler keeps the plot area at its default size until updateScatterPlot replaces it
		// through removeAll.
		scatterPlotPanel.add(new Box.Filler(DEFAULT_PLOT_SIZE, DEFAULT_PLOT_SIZE,
			DEFAULT_PLOT_SIZE));
		tools_panel.add(scatterPlotPanel);

		rankIntensityPlotPanel = new RankIntensityPlotPanel();
		// Statistics are hidden so the small plot shows only the curve.
		rankIntensityPlotPanel.setStatsVisible(false);
		rankIntensityPlotPanel.setPreferredSize(DEFAULT_PLOT_SIZE);
		rankIntensityPlotPanel.setBorder(new LineBorder(Color.blue));
		tools_panel.add(rankIntensityPlotPanel);

		JPanel center_panel = new JPanel();
		center_panel.setLayout(new BoxLayout(center_panel, BoxLayout.Y_AXIS));
		center_panel.add(createStatsPanel());
		center_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
		center_panel.add(createNotesPanel());
		center_panel.add(createStatusPanel());

		contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(top_panel, BorderLayout.NORTH);
		contentPanel.add(center_panel, BorderLayout.CENTER);
		// contentPanel sits inside the scroll pane. SAVE_AS_IMAGE_CMD captures contentPanel, so
		// the image contains the whole content rather than just the visible part.
		add(new JScrollPane(contentPanel), BorderLayout.CENTER);
	}

	/**
	 * Returns a JToolBar with buttons for various plot actions.  Note that a
	 * tool bar should only be built if actually wanted, and it should only be
	 * built once per panel instance.
	 */
	public JToolBar buildToolBar()
	{
		// Every button routes its command to actionPerformed. A second call would create a second,
		// independent set of buttons, which is why getToolBar caches the result.
		JToolBar tool_bar = new JToolBar();
		JButton save_as_img_btn = new JButton("Save as image");
		save_as_img_btn.setActionCommand(SAVE_AS_IMAGE_CMD);
		save_as_img_btn.addActionListener(this);
		tool_bar.add(save_as_img_btn);

		JButton vaimg_launch_btn = new JButton("Launch array viewer");
		vaimg_launch_btn.setActionCommand(LAUNCH_VA_VIEWER_CMD);
		vaimg_launch_btn.addActionListener(this);
		tool_bar.add(vaimg_launch_btn);

		JButton full_splot_launch_btn = new JButton("Launch Scatter Plot");
		full_splot_launch_btn.setActionCommand(LAUNCH_FULL_SCATTERPLOT_CMD);
		full_splot_launch_btn.addActionListener(this);
		tool_bar.add(full_splot_launch_btn);

		JButton full_riplot_launch_btn = new JButton("Launch Rank Intensity Plot");
		full_riplot_launch_btn.setActionCommand(LAUNCH_FULL_RANKINTENSITY_CMD);
		full_riplot_launch_btn.addActionListener(this);
		tool_bar.add(full_riplot_launch_btn);
		return tool_bar;
	}

	/**
	 * Returns a JToolBar with buttons for various plot actions.  Note that a
	 * tool bar will only be built if one had not been built yet.
	 */
	public JToolBar getToolBar()
	{
		// Built lazily on the first request and reused on every later call.
		if (toolBar == null)
			toolBar = buildToolBar();
		return toolBar;
	}

	/**
	 * Setting this true causes the panel to check the data in the file with
	 * the data in the database when setDataSource() is called to see if what
	 * was loaded and what's in the file don't seem to match in terms of
	 * label1/label2 vs. cy3/cy5 assignments.  This only applies to gpr's.
	 */
	public void setCheckFileDataVsDatabaseData(boolean check)
	{ checkFileDataVsDatabaseData = check; }

	/**
	 * Sets the data source and loads the experiment's notes, status and
	 * thresholds; setDataSubset() must also be called once to trigger the
	 * calculations and results' display. This method doesn't update the plots.
	 * @param array_raw_data_id Array raw data id for this data set.
	 */
	protected void setDataSource(ArrayData adata, long array_raw_data_id)
		throws SQLException
	{
		// Steps in order: store the data and id, look up the experiment, optionally check the
		// label/column agreement, load notes and status, load thresholds, then rename the channel
		// headers. It does no calculation; setDataSubset does that.
		arrayData = adata;
		arrayRawDataId = array_raw_data_id;
		// Uses the shared connection; an SQLException from this lookup propagates to the caller
		// before any later step runs.
		expId = getExpIdForRawDataSet(arrayRawDataId, ArrayTrackDesk.getSharedInstance().getConnection());
		// The label check needs the file's channel column identifiers and a database row, so it
		// runs only when requested and when the id is not -1.
		if (arrayRawDataId != -1 && checkFileDataVsDatabaseData)
			updateLabelColumnAssignmentsStatus(arrayRawDataId);
		updateNotesAndStatus(arrayRawDataId, expId);
		// When no experiment is found, the threshold fields keep whatever values they already
		// held.
		if (expId != -1)
			setThresholds(getThresholdValuesForExp(expId));
		if (arrayData.labelName(1) != null)
			channel1LabelLabel.setText(arrayData.labelName(1));
		if (arrayData.labelName(2) != null)
			channel2LabelLabel.setText(arrayData.labelName(2));
	}

	/**
	 * Sets a subset of the overall data that this panel should consider when
	 * trying to make its calculations, however the array data passed in with
	 * setDataSource() is still the overall data source and not filtered in
	 * any way.  Non-excluded spots that are flagged are still left out of
	 * the calculations.  Whether spots are excluded from these QC
	 * calculations is indicated by setting the corresponding element of the
	 * isSpotExcluded array to true.  If null is passed in, the
	 * "isSpotExcluded" setting is reset to "nothing excluded".
	 */
	public void setDataSubset(boolean[] is_spot_excluded)
	{
		// The order matters: the calculations must finish before the display reads their arrays,
		// and both plots receive the same exclusion array.
		isSpotExcluded = is_spot_excluded;
		doCalculations();
		updateCalculationsDisplay();
		updateScatterPlot();
		updateNormalizedRankIntensityPlot();
	}

	/**
	 * Loads the original data file archived for the array indicated by
	 * array_raw_data_id and writes its spot pixel fields (pixel count,
	 * background sd, etc.) to the database's RawIntensity table for that
	 * array, if the file data matches the database data.
	 */
	public static void writeSpotPixelFieldsToDatabase(long array_raw_data_id)
	{
		DbDataSetId db_dataset_id = new DbDataSetId(array_raw_data_id, 0);

		Statement stmt = null;
		try
		{
			Connection conn =
				ArrayTrackDesk.getSharedInstance().getNewConnection();
			stmt = conn.createStatement();
			// Joins ArrayRawData to Image and Hybridization to fetch the archived file blob, the
			// hybridization name, the original file name and the description. Only the first row
			// is used.
			ResultSet rs = stmt.executeQuery("SELECT ard.rawdata, h.hybname, ard.rawdatafilename, ard.description\n" +
				"FROM ArrayRawData ard, Hybridization h, Image img\n" +
				"WHERE ard.arrayrawdataid = " + array_raw_data_id + " AND " +
				"ard.imageid = img.imageid AND img.hybid = h.hybid");
			ArrayData array_data_ = null;
			String status_text_;
			if (!rs.next())
			{
				status_text_ = "No data set found for raw data id: " + array_raw_data_id;
			}
			else
			{
				// The blob is written to a temporary file so the text-file column detection and
				// the loader can read it.
				File tmp_file =
					ArrayTrackDesk.getSharedInstance().createTempFile("blob");
				FileUtilities.writeBlobToFile(rs.getBlob(1), tmp_file, false);
				String hyb_name = rs.getString(2);
				String orig_raw_data_filename = rs.getString(3);
				String loc_in_img = rs.getString(4);
				status_text_ = "Data from file " + orig_raw_data_filename + " " +
					loc_in_img + " ( hyb: " + hyb_name + " )";
				rs.close();
				FileColumnSelections col_sels =
					getQCColumnSelectionsForFile(tmp_file, conn);
				// Continues only when column selections were found and the original name is null
				// or ends in .gpr after trimming and lowercasing; for example "Array7.GPR "
				// qualifies.
				if (col_sels != null
					&& (orig_raw_data_filename == null ||
					orig_raw_data_filename.trim().toLowerCase().endsWith(".gpr")))
				{
					// The channel column headings are read from the header line at the selected
					// indexes and handed to the loader along with the selections.
					String ch1_col_hdg =
						Utils.getValueAtIndexFromDelimitedLine(col_sels.channel1Cix,
						col_sels.columnHeadersLine, col_sels.fieldDelimiters);
					String ch2_col_hdg =
						Utils.getValueAtIndexFromDelimitedLine(col_sels.channel2Cix,
						col_sels.columnHeadersLine, col_sels.fieldDelimiters);
					FileDataLoadingTask data_loader =
						new FileDataLoadingTask(col_sels, status_text_, ch1_col_hdg, ch2_col_hdg,
						db_dataset_id, null);
					// doWork runs synchronously on the calling thread. On success, arrayData()
					// supplies the parsed data.
					data_loader.doWork();
					if (data_loader.errorMessage() != null)
					{
						status_text_ =
							"Error loading " + status_text_ + " data : " +
							data_loader.errorMessage();
					}
					else
						array_data_ = data_loader.arrayData();
				}
				else
				{
					Utils.postDialog("Scrubbing spot pixel stats is currently only supported for Genepix (\".gpr\") files.",
						"File Format Not Supported For Quality Control", JOptionPane.INFORMATION_MESSAGE);
					status_text_ =
						"Format of original data file \"" + orig_raw_data_filename +
						"\" not supported for Q.C.";
				}
			}
			final ArrayData array_data = array_data_;

			if (array_data != null)
			{
				try
				{
					// Passing true asks for the pixel fields to be written when the channel order
					// is certain. The returned label names are not used here.
					matchDatabaseDataToArrayDataChannels(array_raw_data_id, array_data, true);
				} catch (SQLException se)
				{
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"There was an error setting the data source:\n" + se.getMessage(),
						"Error Setting Data Source", JOptionPane.ERROR_MESSAGE);
				}
			} else
				System.err.println("ERROR: ArrayData not loaded, nothing done");
			stmt.close();
		} catch (final Exception e)
		{
			e.printStackTrace();
			Utils.postDialog("There was an unexpected error while trying to load the data: " +
				e.getMessage(),
				"Error Loading Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads data asynchronously while updating a status line, then calls
	 * setDataSource() and setDataSubset(null) if it was successful in
	 * getting the data.
	 */
	public void loadDataAsync(final long array_raw_data_id,
		final ActionListener completion_al)
	{
		// Set on the calling thread, which is expected to be the event thread, before the worker
		// starts.
		statusLabel.setText( "Loading..." );
		statusLabel.revalidate();

		arrayRawDataId = array_raw_data_id;
		final DbDataSetId db_dataset_id = new DbDataSetId(array_raw_data_id, 0);
		// The database query and file parsing run on this worker so the UI stays responsive. Every
		// widget update is deferred to invokeLater below.
		Thread t = new Thread()
		{
			public void run()
			{
				Statement stmt = null;
				try
				{
					Connection conn =
						ArrayTrackDesk.getSharedInstance().getNewConnection();
					stmt = conn.createStatement();
					// Same query and same .gpr gate as writeSpotPixelFieldsToDatabase, but the
					// result feeds this panel instead of a database write.
					ResultSet rs = stmt.executeQuery("SELECT ard.rawdata, h.hybname, ard.rawdatafilename, ard.description\n" +
						"FROM ArrayRawData ard, Hybridization h, Image img\n" +
						"WHERE ard.arrayrawdataid = " + array_raw_data_id + " AND " +
						"ard.imageid = img.imageid AND img.hybid = h.hybid");
					ArrayData array_data_ = null;
					String status_text_;
					if (!rs.next())
					{
						status_text_ =
							"No data set found for raw data id: " + array_raw_data_id;
					}
					else
					{
						File tmp_file =
							ArrayTrackDesk.getSharedInstance().createTempFile("_blob");
						FileUtilities.writeBlobToFile(rs.getBlob(1),
							tmp_file, false);
						String hyb_name = rs.getString(2);
						String orig_raw_data_filename = rs.getString(3);
						String loc_in_img = rs.getString(4);
						status_text_ = "Data from file " + orig_raw_data_filename + " " +
							loc_in_img + " ( hyb: " + hyb_name + " )";
						rs.close();
						FileColumnSelections col_sels =
							QCPanel.getQCColumnSelectionsForFile(tmp_file, conn);
						if (col_sels != null
							&& (orig_raw_data_filename == null ||
							orig_raw_data_filename.trim().toLowerCase().endsWith(
							".gpr")))
						{
							String ch1_col_hdg =
								Utils.getValueAtIndexFromDelimitedLine(col_sels.channel1Cix,
								col_sels.columnHeadersLine, col_sels.fieldDelimiters);
							String ch2_col_hdg =
								Utils.getValueAtIndexFromDelimitedLine(col_sels.channel2Cix,
								col_sels.columnHeadersLine, col_sels.fieldDelimiters);
							FileDataLoadingTask data_loader =
								new FileDataLoadingTask(col_sels, status_text_, ch1_col_hdg, ch2_col_hdg,
								db_dataset_id, null);
							data_loader.doWork();
							if (data_loader.errorMessage() != null)
							{
								status_text_ = "Error loading " + status_text_ + " data : " +
									data_loader.errorMessage();
							}
							else
								array_data_ = data_loader.arrayData();
						}
						else
						{
							Utils.postDialog("Quality control is currently only supported for Genepix (\".gpr\") files.",
								"File Format Not Supported For Quality Control", JOptionPane.INFORMATION_MESSAGE);
							status_text_ = "Format of original data file \"" +
								orig_raw_data_filename + "\" not supported for Q.C.";
						}
					}
					// Copied into final locals so the event-thread Runnable can capture them.
					final String status_text = status_text_;
					final ArrayData array_data = array_data_;

					// All widget work happens on the event thread. The status text is shown
					// whether or not loading succeeded.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							statusLabel.setText(status_text);
							statusLabel.revalidate();

							if (array_data != null)
							{
								try
								{
									// setDataSource must precede setDataSubset(null), which grades
									// and draws with nothing excluded. The completion listener is
									// notified only when both succeed, with this panel as source
									// and a null command.
									setDataSource(array_data, array_raw_data_id);
									setDataSubset(null);
									if (completion_al != null)
									{
										completion_al.actionPerformed(
											new ActionEvent(QCPanel.this,
											ActionEvent.ACTION_PERFORMED, null));
									}

								} catch (SQLException se)
								{
									// Resetting the id makes saveThresholdsForExp refuse to save
									// thresholds for an experiment that failed to load.
									expId = -1;
									JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
										"There was an error setting the data source:\n" + se.getMessage(),
										"Error Setting Data Source", JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}); // End SwingUtilities.invokeLater()
				} catch (Exception e)
				{
					e.printStackTrace();
					Utils.postDialog("There was an unexpected error while trying to load the data: " +
						e.getMessage(),
						"Error Loading Data", JOptionPane.ERROR_MESSAGE);
				} finally
				{
					// Runs on the worker as soon as the UI update is queued, not after that update
					// has run.
					try
					{
						if (stmt != null)
							stmt.close();
					} catch (SQLException se)
					{
						System.err.println(se);
					}
				}
			} // End run()
		};
		t.start();
	}

	public void setThresholds(Map threshold_vals)
	{
		// Walks the panel's keys, not the map's keys, so map entries without a text field are
		// ignored.
		Iterator prefkey_it = prefKeyToThresholdText.keySet().iterator();
		while (prefkey_it.hasNext())
		{
			String threshold_keyname = (String)prefkey_it.next();
			ThresholdValue tval = (threshold_vals != null) ?
				(ThresholdValue)threshold_vals.get(threshold_keyname) : null;
			JTextField threshold_textfield =
				(JTextField)prefKeyToThresholdText.get(threshold_keyname);
			// A missing key or a null numeric value leaves the field empty, which
			// doPassFailCalculations later grades as N/A. A null map clears every field.
			threshold_textfield.setText((tval != null && tval.nVal != null) ?
				tval.nVal.toString() : "");
		}
	}

	/**
	 * Returns a map of threshold preference key to threshold value for a
	 * given experiment id, only for QC-category thresholds.  The key corresponds
	 * to the preferences key, and values are in the form of ThresholdValue
	 * objects, numeric and string values.
	 */
	public Map getThresholdValuesForExp(long exp_id)
	{
		// Builds a preference-name to ThresholdValue map from this experiment's QC rows in
		// Exp_prefs.
		HashMap thresh_defs = new HashMap();
		Statement stmt = null;
		try
		{
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("SELECT prefname, prefvalnum, prefvalstr FROM Exp_prefs " +
				"WHERE category = '" + PREF_CATEGORY + "' AND expid = " + exp_id);
			while (rs.next())
			{
				String pref = rs.getString(1);
				BigDecimal bd_val = rs.getBigDecimal(2);
				String str_val = rs.getString(3);
				thresh_defs.put(pref, new ThresholdValue(bd_val, str_val));
			}
			// Defaults apply only when the experiment has no QC rows at all. If some rows exist,
			// missing thresholds stay absent and their fields are left blank.
			if (thresh_defs.size() == 0)
			{
				// Insert some defaults here, but don't insert in db, just here.
				thresh_defs.put(PREFKEY_THRESHOLD_MEAN_BG_PIX_VAR,
					new ThresholdValue(new BigDecimal(".5"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_MEAN_CH_PIX_VAR,
					new ThresholdValue(new BigDecimal(".5"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_MEAN_MED_BG,
					new ThresholdValue(new BigDecimal("500"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_MED_PCT_PIX_OVER_BG_PLUS_BSD,
					new ThresholdValue(new BigDecimal("90"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_MED_SIG_BG_RATIO,
					new ThresholdValue(new BigDecimal("3"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_MED_SIG_NOISE_RATIO,
					new ThresholdValue(new BigDecimal("3"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_PCT_BAD_SPOTS,
					new ThresholdValue(new BigDecimal("7"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_PCT_NOT_FOUND_SPOTS,
					new ThresholdValue(new BigDecimal("7"), null));
				thresh_defs.put(PREFKEY_THRESHOLD_PCT_SPOTS_W_SAT_PIX,
					new ThresholdValue(new BigDecimal(".1"), null));
			}
		} catch (SQLException se)
		{
			System.err.println("Couldn't load threshold defaults for exp " + exp_id + ": " + se.getMessage());
			// Returning null makes setThresholds clear every threshold field.
			return null;
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			} catch (SQLException se)
			{
				System.err.println(se);
			}
		}
		return thresh_defs;
	}

	/**
	 * Inserts threshold values that are entered on this panel into the
	 * Exp_prefs table for the currently set experiment id.  Any previous
	 * threshold values will be removed and new ones inserted.  Note that
	 * if any of the values on the panel can't be interpreted as a number
	 * a message is displayed and no values are saved.
	 */
	protected void saveThresholdsForExp() throws SQLException
	{
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement ins_pstmt = null;
		// Without an experiment there is no key for the Exp_prefs rows, so nothing is written.
		if (expId == -1)
		{
			System.err.println("Exp id for threshold values is not set, cannot save");
			return;
		}
		String threshold_str = null;

		try
		{
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			// With autocommit off, the delete and all inserts form one transaction, so a bad value
			// rolls back everything and the old thresholds stay.
			conn.setAutoCommit(false);

			// The experiment id and category are built into the SQL text; only the preference name
			// and the numeric value are bound per row.
			String insert_template = "INSERT INTO Exp_prefs (expid, category, prefname, prefvalnum) " +
				"VALUES(" + expId + ",'" + PREF_CATEGORY + "',?,?)";
			ins_pstmt = conn.prepareStatement(insert_template);

			// Delete all previous QC thresholds for the experiment
			stmt = conn.createStatement();
			stmt.executeUpdate("DELETE FROM Exp_prefs WHERE category = '" + PREF_CATEGORY + "' AND expid = " + expId);
			Iterator prefkey_it = prefKeyToThresholdText.keySet().iterator();
			while (prefkey_it.hasNext())
			{
				String threshold_keyname = (String)prefkey_it.next();
				JTextField threshold_textfield =
					(JTextField)prefKeyToThresholdText.get(threshold_keyname);
				// Kept outside the loop so the error dialog can quote the exact text that failed
				// to parse.
				threshold_str = threshold_textfield.getText().trim();
				ins_pstmt.setString(1, threshold_keyname);
				// An empty field is stored as a NULL value. Text such as "3x" makes the BigDecimal
				// constructor throw NumberFormatException, which triggers the rollback below.
				ins_pstmt.setBigDecimal(2, (threshold_str.length() > 0 ? new
					BigDecimal(threshold_str) : null));
				ins_pstmt.executeUpdate();
			}
			conn.commit();
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"New threshold values were saved for the experiment.",
				"New Thresholds Saved",
				JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable t)
		{
			try
			{
				if (conn != null)
					conn.rollback();
			} catch (SQLException se)
			{
				System.err.println("While trying to rollback() saving of thresholds: " + se.getMessage());
			}
			String msg, title;
			// A NumberFormatException gets a dialog naming the bad value; any other failure gets a
			// generic dialog. Both follow the rollback.
			if (t instanceof NumberFormatException)
			{
				msg = "The value \"" + threshold_str + "\" couln't be understood as a number.\n" +
					"Please correct that value and try again.";
				title = "Invalid Number";
			}
			else
			{
				msg = "There was an unexpected error, no changes were made.\n" +
					"The specific error was:\n" + t + ", " + t.getMessage();
				title = "Unexpected Error - No Changes";
			}
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), msg, title,
				JOptionPane.ERROR_MESSAGE);
		} finally
		{
			// An SQLException from these close calls propagates to actionPerformed, which shows
			// its own error dialog.
			if (stmt != null)
				stmt.close();
			if (ins_pstmt != null)
				ins_pstmt.close();
			if (conn != null)
				conn.close();
		}
	}

	public void doCalculations()
	{
		// Each getter may return null when the file lacked that column, and each statistic below
		// checks its inputs and yields NaN for that channel.
		float[] c1 = arrayData.channelArray(1);
		float[] c2 = arrayData.channelArray(2);
		float[] c1sd = arrayData.channelPixelSDArray(1);
		float[] c2sd = arrayData.channelPixelSDArray(2);
		float[] c1mean = arrayData.channelPixelMeanArray(1);
		float[] c2mean = arrayData.channelPixelMeanArray(2);
		float[] b1 = arrayData.backgroundArray(1);
		float[] b2 = arrayData.backgroundArray(2);
		float[] b1sd = arrayData.backgroundPixelSDArray(1);
		float[] b2sd = arrayData.backgroundPixelSDArray(2);
		float[] b1mean = arrayData.backgroundPixelMeanArray(1);
		float[] b2mean = arrayData.backgroundPixelMeanArray(2);

		// The counts come first because unflaggedNonExcludedSpotCount is the list capacity in
		// calculateMedianSignalToNoiseRatio and the divisor for the saturation fractions.
		notFoundSpotCount = countFlagValue(FLAGVAL_NOT_FOUND);

		badSpotCount = countFlagValue(FLAGVAL_BAD);

		unflaggedNonExcludedSpotCount =
			Utils.countUnflaggedSpots(arrayData, isSpotExcluded);
		medianSignalToBackgroundRatio = new float[NUM_CHANNELS];
		// Signal-to-background medians come from Utils with the current exclusions, and only when
		// both the signal and background columns exist.
		medianSignalToBackgroundRatio[0] =
			(c1 != null && b1 != null) ?
			Utils.calculateMedianSignalToBackgroundRatio(c1, b1, arrayData, isSpotExcluded, true) : Float.NaN;
		medianSignalToBackgroundRatio[1] =
			(c2 != null && b2 != null) ?
			Utils.calculateMedianSignalToBackgroundRatio(c2, b2, arrayData, isSpotExcluded, true) : Float.NaN;

		meanOfMedianBackground = new float[NUM_CHANNELS];
		meanOfMedianBackground[0] = (b1 != null) ?
			Utils.calculateMean(b1, isSpotExcluded, true, arrayData) : Float.NaN;
		meanOfMedianBackground[1] = (b2 != null) ?
			Utils.calculateMean(b2, isSpotExcluded, true, arrayData) : Float.NaN;

		medianSignalToNoiseRatio = new float[NUM_CHANNELS];
		// The background pixel standard deviation serves as the noise; see
		// calculateMedianSignalToNoiseRatio for the per-spot formula.
		medianSignalToNoiseRatio[0] =
			(c1 != null && b1 != null && b1sd != null) ?
			calculateMedianSignalToNoiseRatio(c1, b1, b1sd) : Float.NaN;
		medianSignalToNoiseRatio[1] =
			(c2 != null && b2 != null && b2sd != null) ?
			calculateMedianSignalToNoiseRatio(c2, b2, b2sd) : Float.NaN;

		medianPctPixelsOverBgPlusBSD = new float[NUM_CHANNELS];
		float[] pct1 = arrayData.percentPixelsOverBackgroundPlusBSDArray(1);
		float[] pct2 = arrayData.percentPixelsOverBackgroundPlusBSDArray(2);
		// These medians are in percent units (0 to 100), which is why the display divides by 100
		// and the threshold uses UNIT.
		medianPctPixelsOverBgPlusBSD[0] =
			pct1 != null ?
			(float)Utils.calculateMedian(pct1, arrayData, isSpotExcluded, true) : Float.NaN;
		medianPctPixelsOverBgPlusBSD[1] =
			pct2 != null ?
			(float)Utils.calculateMedian(pct2, arrayData, isSpotExcluded, true) : Float.NaN;

		meanOfChannelPixelVariations = new float[NUM_CHANNELS];
		meanOfChannelPixelVariations[0] = (c1sd != null && c1mean != null) ?
			calculateMeanVariation(c1sd, c1mean) : Float.NaN;
		meanOfChannelPixelVariations[1] = (c2sd != null && c2mean != null) ?
			calculateMeanVariation(c2sd, c2mean) : Float.NaN;

		meanOfBackgroundPixelVariations = new float[NUM_CHANNELS];
		meanOfBackgroundPixelVariations[0] = (b1sd != null && b1mean != null) ?
			calculateMeanVariation(b1sd, b1mean) : Float.NaN;
		meanOfBackgroundPixelVariations[1] = (b2sd != null && b2mean != null) ?
			calculateMeanVariation(b2sd, b2mean) : Float.NaN;

		// fraction of unflagged, non-excluded spots having any saturated pixels
		pctSpotsWithSaturatedPixels = new float[NUM_CHANNELS];
		float[] sat_pixs1 =
			arrayData.percentSaturatedArray(1);
		float[] sat_pixs2 =
			arrayData.percentSaturatedArray(2);
		// Example: 3 qualifying spots with saturated pixels out of 2000 gives 0.0015. If the
		// divisor is zero, float division yields NaN or Infinity, which grades as N/A.
		pctSpotsWithSaturatedPixels[0] = (sat_pixs1 != null) ?
			(float)countNonZeroData(sat_pixs1) / unflaggedNonExcludedSpotCount :
			Float.NaN;
		pctSpotsWithSaturatedPixels[1] = (sat_pixs2 != null) ?
			(float)countNonZeroData(sat_pixs2) / unflaggedNonExcludedSpotCount :
			Float.NaN;
		// Grading runs last so that newly computed values are always judged against the current
		// threshold text.
		doPassFailCalculations();
	}

	/**
	 * Recalculates the pass/fail results against the threshold values
	 * currently entered in the panel.
	 */
	public void doPassFailCalculations()
	{
		// The numerator skips excluded spots, but the divisor is numSpots over all spots. Example:
		// 30 not found of 1000 gives 0.03, threshold "7" becomes 0.07, and 0.03 < 0.07 passes.
		pctNotFoundSpotsPasses = getPassFailStatus
			((float)notFoundSpotCount / arrayData.numSpots(),
				"<", getThresholdValueString(PREFKEY_THRESHOLD_PCT_NOT_FOUND_SPOTS),
				PERCENT);
		pctBadSpotsPasses = getPassFailStatus
			((float)badSpotCount / arrayData.numSpots(),
				"<", getThresholdValueString(PREFKEY_THRESHOLD_PCT_BAD_SPOTS),
				PERCENT);
		// Direction per statistic: the signal ratios and the pixel percent must exceed their
		// thresholds, while background, the variations, saturation and the spot counts must stay
		// below them.
		medianSignalToBackgroundRatioPasses = getPassFailStatus
			(medianSignalToBackgroundRatio, ">",
			getThresholdValueString(PREFKEY_THRESHOLD_MED_SIG_BG_RATIO), UNIT);
		meanOfMedianBackgroundPasses = getPassFailStatus
			(meanOfMedianBackground, "<",
			getThresholdValueString(PREFKEY_THRESHOLD_MEAN_MED_BG), UNIT);
		medianSignalToNoiseRatioPasses = getPassFailStatus
			(medianSignalToNoiseRatio, ">",
			getThresholdValueString(PREFKEY_THRESHOLD_MED_SIG_NOISE_RATIO), UNIT);
		// Compared directly in percent: a median of 92.5 against threshold "90" passes, and is
		// displayed as 92.5%.
		medianPctPixelsOverBgPlusBSDPasses = getPassFailStatus
			(medianPctPixelsOverBgPlusBSD, ">",
			getThresholdValueString(PREFKEY_THRESHOLD_MED_PCT_PIX_OVER_BG_PLUS_BSD),
			UNIT);
		meanOfChannelPixelVariationsPasses = getPassFailStatus
			(meanOfChannelPixelVariations, "<",
			getThresholdValueString(PREFKEY_THRESHOLD_MEAN_CH_PIX_VAR), UNIT);
		meanOfBackgroundPixelVariationsPasses = getPassFailStatus
			(meanOfBackgroundPixelVariations, "<",
			getThresholdValueString(PREFKEY_THRESHOLD_MEAN_BG_PIX_VAR), UNIT);
		// A fraction against a percent threshold: "0.1" becomes 0.001, so a fraction of 0.0015 is
		// not below it and fails.
		pctSpotsWithSaturatedPixelsPasses = getPassFailStatus
			(pctSpotsWithSaturatedPixels, "<",
			getThresholdValueString(PREFKEY_THRESHOLD_PCT_SPOTS_W_SAT_PIX), PERCENT);
	}

	public void updateCalculationsDisplay()
	{
		// Percent format with one or two decimals, so 0.025 shows as "2.5%". The plain format
		// always shows two decimals, so 3 shows as "3.00".
		NumberFormat pnfmt = NumberFormat.getPercentInstance();
		pnfmt.setMinimumFractionDigits(1);
		pnfmt.setMaximumFractionDigits(2);
		NumberFormat nfmt = NumberFormat.getInstance();
		nfmt.setMaximumFractionDigits(2);
		nfmt.setMinimumFractionDigits(2);

		for (int c = 0; c < NUM_CHANNELS; c++)
		{
			medianSignalToBackgroundRatioLabel[c].setText(nfmt.format(
				medianSignalToBackgroundRatio[c]));
			medianSignalToBackgroundRatioLabel[c].revalidate();
			setPassFailLabel(medianSignalToBackgroundRatioResultsLabel[c],
				medianSignalToBackgroundRatioPasses[c]);

			meanOfMedianBackgroundLabel[c].setText(nfmt.format(
				meanOfMedianBackground[c]));
			meanOfMedianBackgroundLabel[c].revalidate();
			setPassFailLabel(meanOfMedianBackgroundResultsLabel[c],
				meanOfMedianBackgroundPasses[c]);

			medianSignalToNoiseRatioLabel[c].setText(nfmt.format(
				medianSignalToNoiseRatio[c]));
			medianSignalToNoiseRatioLabel[c].revalidate();
			setPassFailLabel(medianSignalToNoiseRatioResultsLabel[c],
				medianSignalToNoiseRatioPasses[c]);

			// medianPctPixelsOverBgPlusBSD is in percent, not a "unit" value
			medianPctPixelsOverBgPlusBSDLabel[c].setText(pnfmt.format(
				medianPctPixelsOverBgPlusBSD[c] / 100.0F));
			medianPctPixelsOverBgPlusBSDLabel[c].revalidate();
			setPassFailLabel(medianPctPixelsOverBgPlusBSDResultsLabel[c],
				medianPctPixelsOverBgPlusBSDPasses[c]);

			meanOfChannelPixelVariationsLabel[c].setText(nfmt.format(
				meanOfChannelPixelVariations[c]));
			meanOfChannelPixelVariationsLabel[c].revalidate();
			setPassFailLabel(meanOfChannelPixelVariationsResultsLabel[c],
				meanOfChannelPixelVariationsPasses[c]);

			meanOfBackgroundPixelVariationsLabel[c].setText(nfmt.format(
				meanOfBackgroundPixelVariations[c]));
			meanOfBackgroundPixelVariationsLabel[c].revalidate();
			setPassFailLabel(meanOfBackgroundPixelVariationsResultsLabel[c],
				meanOfBackgroundPixelVariationsPasses[c]);

			// pctSpotsWithSaturatedPixels is a fraction, shown as a percent
			pctSpotsWithSaturatedPixelsLabel[c].setText(pnfmt.format(
				pctSpotsWithSaturatedPixels[c]));
			pctSpotsWithSaturatedPixelsLabel[c].revalidate();
			setPassFailLabel(pctSpotsWithSaturatedPixelsResultsLabel[c],
				pctSpotsWithSaturatedPixelsPasses[c]);
		}

		// Example: 25 not-found spots of 1000 shows "25/1000 ( 2.5% )".
		pctNotFoundSpotsLabel.setText(((notFoundSpotCount + "/" +
				arrayData.numSpots()) + " ( " +
				pnfmt.format((float)notFoundSpotCount / arrayData.numSpots()) + " )"));
		pctNotFoundSpotsLabel.revalidate();
		setPassFailLabel(pctNotFoundSpotsResultsLabel, pctNotFoundSpotsPasses);

		pctBadSpotsLabel.setText(((badSpotCount + "/" +
				arrayData.numSpots()) + " ( " +
				pnfmt.format((float)badSpotCount / arrayData.numSpots()) + " )"));
		pctBadSpotsLabel.revalidate();
		setPassFailLabel(pctBadSpotsResultsLabel, pctBadSpotsPasses);
	}

	public void updateScatterPlot()
	{
		// A new plot is built on every call, so the include items below are added once to each new
		// plot's menu rather than accumulating on one menu.
		scatterPlotPanel.removeAll();
		scatterPlot = new ArrayDataScatterPlot(arrayData, true, "scatterplot",
			isSpotExcluded, 8,
			8);
		scatterPlot.setStatsVisible(false);
		// The plot's default menu is removed first. The items below are added only if the plot
		// still returns a menu after that.
		scatterPlot.setPopupMenu(null);
		scatterPlotPanel.add(scatterPlot, BorderLayout.CENTER);
		scatterPlot.setPreferredSize(DEFAULT_PLOT_SIZE);
		scatterPlot.revalidate();

		// Add spot inclusion items to the scatter plot's popup menu.
		JPopupMenu splot_popup_menu = scatterPlot.getPopupMenu();
		if (splot_popup_menu != null)
		{
			// Each item sends one of the include commands handled in actionPerformed, which
			// rebuilds isSpotExcluded from the current selection.
			JMenuItem include_only_splot_sel_mi =
				new JMenuItem("include only selected spots");
			include_only_splot_sel_mi.addActionListener(this);
			include_only_splot_sel_mi.setActionCommand(INCLUDE_ONLY_SCATTERPLOT_SELECTIONS_CMD);
			splot_popup_menu.add(include_only_splot_sel_mi);

			JMenuItem include_all_but_splot_sel_mi =
				new JMenuItem("include all but selected spots");
			include_all_but_splot_sel_mi.addActionListener(this);
			include_all_but_splot_sel_mi.setActionCommand(INCLUDE_ALL_BUT_SCATTERPLOT_SELECTIONS_CMD);
			splot_popup_menu.add(include_all_but_splot_sel_mi);

			JMenuItem include_all_sel_mi = new JMenuItem("include all spots");
			include_all_sel_mi.addActionListener(this);
			include_all_sel_mi.setActionCommand(INCLUDE_ALL_SPOTS_CMD);
			splot_popup_menu.add(include_all_sel_mi);
		}
	}

	public void updateNormalizedRankIntensityPlot()
	{
		// A one-element array holding this panel's data, drawn with the same exclusions as the
		// scatter plot.
		rankIntensityPlotPanel.setData(new ArrayData[]
		{
			arrayData
		},
			isSpotExcluded, null);
	}

	/**
	 * Compares the label name assignments in the database for this data
	 * set against the column name assignments from the data file from which
	 * the data came.  Sets the results label to indicate whether there
	 * appear to be problems or not, and shows a message describing any
	 * problem found.  Note that the caller must ensure that this is
	 * only run on data sets like gpr's that actually have column names to
	 * refer to.
	 */
	protected void updateLabelColumnAssignmentsStatus(long array_raw_data_id)
	{
		System.out.println("updateLabelColumnAssignmentsStatus()");
		try
		{
			// Passing false checks without writing anything. The result holds labels ordered to
			// the file channels, or nulls plus a message in element 2.
			String[] label_names = matchDatabaseDataToArrayDataChannels(array_raw_data_id, arrayData, false);

			channelMatchedLabelNameLabel[0].setText(label_names[0] !=
				null ? label_names[0] : "<None>");
			channelMatchedLabelNameLabel[1].setText(label_names[1] !=
				null ? label_names[1] : "<None>");

			// The channel identifiers from the loaded file are compared against the database label
			// names.
			String[] orig_file_col_names =
			{
				arrayData.channelIdentifier(1),
				arrayData.channelIdentifier(2)
			};

			if (label_names[0] != null && label_names[1] != null)
			{
				// The direct order is tried first; on failure the label pair is swapped and tested
				// again to tell reversed labels apart from unrecognizable ones.
				if (labelNamesCorrespondWithColumnNames(label_names,
					orig_file_col_names))
				{
					setPassFailLabel(channelMatchedLabelNameResultsLabel, new Boolean(true));
				}
				else if (labelNamesCorrespondWithColumnNames(new String[]
					{
						label_names[1], label_names[0]
					}, orig_file_col_names))
				{
					// A match only after swapping means the database label order is the opposite
					// of the file's column order.
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"It appears that the labels are switched vs. what they\n" +
						"should be.  Please report this dataset to the\n" +
						"programming staff so they can be corrected.",
						"Label Values Are Probably Reversed",
						JOptionPane.WARNING_MESSAGE);
					setPassFailLabel(channelMatchedLabelNameResultsLabel, new Boolean(false));
				}
				else
				{
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The channel data column names in the archived file couldn't be matched against\n" +
						"the label names in the database, so it couldn't be verified whether the labels\n" +
						"were assigned correctly or not.\n" +
						"Please report this data set to the programming staff so it can be investigated.",
						"Column Name/Label Name Correspondence Not Recognized",
						JOptionPane.WARNING_MESSAGE);
					setPassFailLabel(channelMatchedLabelNameResultsLabel, new Boolean(false));
				}
			}
			else
			{
				// Null labels mean the data comparison failed; element 2 carries the itemized
				// mismatches, shown in a scrollable read-only area.
				String error_msg = label_names[2];
				JTextArea text_area = new JTextArea(20, 40);
				JScrollPane scroller = new JScrollPane(text_area);
				String msg =
					"The original file data doesn't match the database data\n" +
					"that was just inserted.\n" +
					"\n" +
					"Please report this data set to the programming staff so the\n" +
					"problem can be corrected.\n\n" +
					"The specific problems are as follows:\n" +
					error_msg;
				text_area.setText(msg);
				text_area.setEditable(false);
				// Scrolls to the top so the summary lines appear before the long spot lists.
				scroller.getVerticalScrollBar().setValue(0);
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), scroller,
					"Database Data Does Not Match Original File Data",
					JOptionPane.WARNING_MESSAGE);
				setPassFailLabel(channelMatchedLabelNameResultsLabel, new Boolean(false));
			}
		} catch (UnrecognizedLabelsException ule)
		{
			// Unrecognized labels give N/A rather than FAIL. For labels "Alexa" and "Cy5", the
			// message reads Label "Alexa" not recognized.
			setPassFailLabel(channelMatchedLabelNameResultsLabel, null);
			String maybe_s = (ule.unrecognizedLabels().size() > 1) ? "s" : "";
			StringBuilder labels_buf = new StringBuilder();
			Iterator it = ule.unrecognizedLabels().iterator();
			boolean first = true;
			while (it.hasNext())
			{
				if (!first)
					labels_buf.append(',');
				else
					first = false;
				labels_buf.append('"');
				labels_buf.append((String)it.next());
				labels_buf.append('"');
			}
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Label" + maybe_s + " " + labels_buf.toString() + " not recognized.\n" +
				"This only means that the label values couldn't be automatically verified\n" +
				"to match the file columns from which the data came.\n" +
				"Please report this to the programming staff so QC support for this type\n" +
				"of label can be added.\n" +
				"No other quality control functions are effected.",
				"Labels Not Recognized",
				JOptionPane.WARNING_MESSAGE);
		} catch (Throwable t)
		{
			// Any other failure is reported, and the rest of the panel stays usable.
			t.printStackTrace();
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Unexpected error while trying to check the label values vs the file columns:\n" +
				t.getMessage() + "\nThe quality control panel may still be used,\n" +
				"but please report this to the programming staff.",
				"Couldn't Check Label Values",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void updateNotesAndStatus(long array_raw_data_id, long exp_id)
	{
		// Set before the query so save rights follow the experiment even if loading the notes
		// fails.
		saveStatusButton.setEnabled(ArrayTrackDesk.getSharedInstance().
			canUserUpdate(exp_id));
		try
		{
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
				createStatement();
			// The sample table is joined twice, once for each of the hybridization's two samples,
			// for the combined RNA note line.
			ResultSet rs = stmt.executeQuery("SELECT  h.hybnotes, h.labelnotes, a.qcbywho, a.qcdate, a.qcstatus, a.qcnotes, " +
				" s1.samplename, s1.rnaextnotes, " +
				" s2.samplename, s2.rnaextnotes " +
				" FROM hybridization h, sample s1, sample s2, image i, arrayrawdata a " +
				" WHERE a.arrayrawdataid = " + array_raw_data_id +
				" and " +
				" a.imageid = i.imageid " +
				" and i.hybid = h.hybid " +
				" and h.sampleid1 = s1.sampleid " +
				" and h.sampleid2 = s2.sampleid ");

			// Only the first row is used. If there is none, every field keeps its previous
			// content.
			if (rs.next())
			{
				hybTextArea.setText(rs.getString(1));
				labelTextArea.setText(rs.getString(2));
				whoSavedStatusText.setText(rs.getString(3));
				java.util.Date qcd = rs.getDate(4);
				java.text.SimpleDateFormat sdf =
					new java.text.SimpleDateFormat("MM/dd/yyyy");
				// A NULL date leaves the previous date text in place.
				if (qcd != null)
				{
					whenSavedStatusText.setText(sdf.format(qcd));
				}
				// Matching ignores case, so "review" selects Review. Any other non-empty value is
				// logged and selects None, as an empty or NULL value does.
				String qcstatus = rs.getString(5);
				if (qcstatus != null && qcstatus.length() > 0)
				{
					if (qcstatus.toUpperCase().equals("PASS"))
					{
						acceptRb.setSelected(true);
					} else if (qcstatus.toUpperCase().equals("FAIL"))
					{
						failRb.setSelected(true);
					} else if (qcstatus.toUpperCase().equals("REVIEW"))
					{
						reviewRb.setSelected(true);
					} else
					{    // Set none
						System.err.println("Unexpected qc status from database in QCPanel: " +
							qcstatus);
						noStatusRb.setSelected(true);
					}
				} else
				{    // Set none
					noStatusRb.setSelected(true);
				}
				whyStatusText.setText(rs.getString(6));
				// Shows both samples as "name : notes" pairs separated by two spaces.
				rnaTextArea.setText(rs.getString(7) + " : " +
					rs.getString(8) + "  " + rs.getString(9) + " : " +
					rs.getString(10));
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle)
		{
			System.err.println("load qc notes execption " + sqle.getMessage());
		}
	}

	protected String getThresholdValueString(String pref_key)
	{
		// Returns the raw field text. The key must be one that createStatsPanel registered.
		return ( (JTextField)prefKeyToThresholdText.get(pref_key)).getText();
	}

	protected Boolean[] getPassFailStatus(float[] channel_vals, String
		comparator, String threshold_val, float threshold_coeff)
	{
		// Any exception, such as a blank or unparsable threshold, is swallowed and leaves every
		// element null. A non-finite channel value leaves only that element null.
		Boolean[] ret_val = new Boolean[NUM_CHANNELS];
		try
		{
			float thresh = Float.parseFloat(threshold_val.trim());
			// Example with PERCENT: "0.1" gives 0.001. With UNIT the parsed value is used
			// unchanged.
			if (threshold_coeff != UNIT)
				thresh = thresh * threshold_coeff;
			for (int ix = 0; ix < NUM_CHANNELS; ix++)
			{
				if (Common.isFiniteNum(channel_vals[ix]))
				{
					if (comparator.equals(">"))
						ret_val[ix] = new Boolean(channel_vals[ix] > thresh);
					else if (comparator.equals("<"))
						ret_val[ix] = new Boolean(channel_vals[ix] < thresh);
					else
						throw new IllegalArgumentException(
							"bad comparator passed to getPassFailStatus()");
				}
			}
		} catch (Exception e)
		{}
		return ret_val;
	}

	protected Boolean getPassFailStatus(float val, String
		comparator, String threshold_val, float threshold_coeff)
	{
		// Single-value form for the spot-count fractions. It has no finiteness test, so only a
		// threshold that fails to parse yields null.
		Boolean ret_val = null;
		try
		{
			float thresh = Float.parseFloat(threshold_val.trim());
			if (threshold_coeff != UNIT)
				thresh = thresh * threshold_coeff;
			if (comparator.equals(">"))
				ret_val = new Boolean(val > thresh);
			else if (comparator.equals("<"))
				ret_val = new Boolean(val < thresh);
			else
				throw new IllegalArgumentException(
					"bad comparator passed to getPassFailStatus()");
		} catch (Exception e)
		{}
		return ret_val;
	}

	/**
	 * Sets pass/fail label to green "PASS" or red "FAIL" for the passed in
	 * result, or if none was given, black "N/A".  Caller should revalidate()
	 * any containing hierarchy once done.
	 */
	protected void setPassFailLabel(JLabel label, Boolean b)
	{
		// A null result shows black N/A; otherwise green PASS or red FAIL. The label is not
		// revalidated here.
		Color color = null;
		String text = null;
		if (b == null)
		{    // No passfail value
			color = Color.black;
			text = " N/A ";
		} else
		if (b.booleanValue())
		{    // PASS
			text = PASS_TEXT;
			color = PASS_COLOR;
		} else
		{
			text = FAIL_TEXT;
			color = FAIL_COLOR;
		}

		label.setText(text);
		label.setForeground(color);
	}

	protected JPanel createStatsPanel()
	{
		// Created here so every threshold field can be registered under its preference key while
		// the rows are laid out.
		prefKeyToThresholdText = new HashMap();

		GridBagConstraints gbc = new GridBagConstraints();
		JPanel stats_panel = new JPanel(new GridBagLayout());

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// Headers row
		gbc.gridx = 20;
		gbc.gridy = 10;
		stats_panel.add(channel1LabelLabel = new JLabel("Ch 1"), gbc);
		gbc.gridx += 5;
		stats_panel.add(Box.createHorizontalStrut(20), gbc);
		gbc.gridx += 5;
		stats_panel.add(channel2LabelLabel = new JLabel("Ch 2"), gbc);
		gbc.gridx += 5;
		stats_panel.add(Box.createHorizontalStrut(30), gbc);
		gbc.gridx += 5;
		stats_panel.add(new JLabel("Threshold"), gbc);
		gbc.gridx++;
		// Users whose upper-cased name is ANONYMOUS get no Save button, so they cannot persist
		// thresholds.
		if (!ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("ANONYMOUS"))
		{
			JButton save_thresholds_btn = new JButton("Save");
			save_thresholds_btn.setToolTipText("Save these threshold values for the entire experiment");
			save_thresholds_btn.setActionCommand(SAVE_THRESHOLDS_CMD);
			save_thresholds_btn.addActionListener(this);
			stats_panel.add(save_thresholds_btn, gbc);
		}
		// The grid coordinates step in fives and tens to leave empty columns between groups.
		// GridBagLayout does not size empty columns, so the gaps only fix the order.
		gbc.gridx += 4;
		gbc.gridx += 5;
		gbc.gridwidth = 1;
		gbc.gridx += 5;
		stats_panel.add(new JLabel("Results"), gbc);
		gbc.gridx = 15;
		stats_panel.add(Box.createHorizontalStrut(20), gbc);

		gbc.gridx = 20;
		gbc.gridy = 15;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		stats_panel.add(new JSeparator( ), gbc);
		gbc.gridwidth = 1;

		// Row titles sit in column 10, one statistic per row from gridy 20 to 120 in steps of 10,
		// and the value rows below reuse those gridy values.
		gbc.gridx = 10;
		gbc.gridy = 20;
		stats_panel.add(new JLabel("Med sig/bg"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Mean med bg"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Median sig/noise"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Med % > B+1SD"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Feature var"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Bg var"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Sat spots"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Not found"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Bad"), gbc);
		gbc.gridy += 10;
		stats_panel.add(new JLabel("Ch labels"), gbc);

		// Set property of all item labels to colored text
		Component[] comps = stats_panel.getComponents();
		// Only the headers and row titles exist at this point, so they turn blue. Value and result
		// labels are added later and keep the default color.
		for (int ix = 0; ix < comps.length; ix++)
		{
			if ( (comps[ix] instanceof JLabel))
			{
				( (JLabel)comps[ix]).setForeground(Color.blue);
			}
		}

		// Each statistic row puts channel 1 at column 20, channel 2 at 30, the threshold at 40 and
		// the two results at 50 and 60.
		gbc.gridx = 20;
		gbc.gridy = 20;
		medianSignalToBackgroundRatioLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(medianSignalToBackgroundRatioLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianSignalToBackgroundRatioLabel[1], gbc);
		gbc.gridx += 10;

		// The comparator sign shown before each field matches the comparison
		// doPassFailCalculations uses for that statistic.
		JPanel threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel(">"));
		JTextField threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MED_SIG_BG_RATIO,
			threshold_text);
		stats_panel.add(threshold_panel, gbc);
		medianSignalToBackgroundRatioResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(medianSignalToBackgroundRatioResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianSignalToBackgroundRatioResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		meanOfMedianBackgroundLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(meanOfMedianBackgroundLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfMedianBackgroundLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MEAN_MED_BG, threshold_text);
		stats_panel.add(threshold_panel, gbc);
		meanOfMedianBackgroundResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(meanOfMedianBackgroundResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfMedianBackgroundResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		medianSignalToNoiseRatioLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(medianSignalToNoiseRatioLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianSignalToNoiseRatioLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel(">"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MED_SIG_NOISE_RATIO,
			threshold_text);
		stats_panel.add(threshold_panel, gbc);
		medianSignalToNoiseRatioResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(medianSignalToNoiseRatioResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianSignalToNoiseRatioResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		medianPctPixelsOverBgPlusBSDLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(medianPctPixelsOverBgPlusBSDLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianPctPixelsOverBgPlusBSDLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel(">"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MED_PCT_PIX_OVER_BG_PLUS_BSD,
			threshold_text);
		// The percent sign here is display only; this value is compared with UNIT because the
		// statistic is already in percent.
		threshold_panel.add(new JLabel("%"));
		stats_panel.add(threshold_panel, gbc);
		medianPctPixelsOverBgPlusBSDResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(medianPctPixelsOverBgPlusBSDResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(medianPctPixelsOverBgPlusBSDResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		meanOfChannelPixelVariationsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(meanOfChannelPixelVariationsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfChannelPixelVariationsLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MEAN_CH_PIX_VAR,
			threshold_text);
		stats_panel.add(threshold_panel, gbc);
		meanOfChannelPixelVariationsResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(meanOfChannelPixelVariationsResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfChannelPixelVariationsResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		meanOfBackgroundPixelVariationsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(meanOfBackgroundPixelVariationsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfBackgroundPixelVariationsLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_MEAN_BG_PIX_VAR,
			threshold_text);
		stats_panel.add(threshold_panel, gbc);
		meanOfBackgroundPixelVariationsResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(meanOfBackgroundPixelVariationsResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(meanOfBackgroundPixelVariationsResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		pctSpotsWithSaturatedPixelsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(pctSpotsWithSaturatedPixelsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(pctSpotsWithSaturatedPixelsLabel[1], gbc);
		gbc.gridx += 10;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_PCT_SPOTS_W_SAT_PIX,
			threshold_text);
		// For saturation the percent sign matters: the typed value is scaled by PERCENT before
		// comparison.
		threshold_panel.add(new JLabel("%"));
		stats_panel.add(threshold_panel, gbc);
		pctSpotsWithSaturatedPixelsResultsLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		gbc.gridx += 10;
		stats_panel.add(pctSpotsWithSaturatedPixelsResultsLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(pctSpotsWithSaturatedPixelsResultsLabel[1], gbc);
		gbc.gridx = 20;
		gbc.gridy += 10;
		// The spot-count rows have one combined label spanning both channel columns, and a single
		// result at column 55.
		gbc.gridwidth = 20;
		gbc.anchor = GridBagConstraints.CENTER;
		stats_panel.add(pctNotFoundSpotsLabel = new JLabel(NA), gbc);
		gbc.gridwidth = 1;
		gbc.gridx += 20;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_PCT_NOT_FOUND_SPOTS,
			threshold_text);
		threshold_panel.add(new JLabel("%"));
		stats_panel.add(threshold_panel, gbc);
		gbc.gridx += 15;
		gbc.gridwidth = 1;
		stats_panel.add(pctNotFoundSpotsResultsLabel = new JLabel(NA), gbc);
		gbc.gridwidth = 1;
		gbc.gridx = 20;
		gbc.gridy += 10;
		gbc.gridwidth = 20;
		gbc.anchor = GridBagConstraints.CENTER;
		stats_panel.add(pctBadSpotsLabel = new JLabel(NA), gbc);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx += 20;
		threshold_panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		threshold_panel.add(new JLabel("<"));
		threshold_text = new JTextField(5);
		threshold_panel.add(threshold_text);
		prefKeyToThresholdText.put(PREFKEY_THRESHOLD_PCT_BAD_SPOTS, threshold_text);
		threshold_panel.add(new JLabel("%"));
		stats_panel.add(threshold_panel, gbc);
		gbc.gridx += 15;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		stats_panel.add(pctBadSpotsResultsLabel = new JLabel(NA), gbc);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 20;
		gbc.gridy += 10;
		// The label check row shows the matched label name for each channel and one shared result
		// set by updateLabelColumnAssignmentsStatus.
		channelMatchedLabelNameLabel = new JLabel[]
			{
			new JLabel(NA), new JLabel(NA)
		};
		stats_panel.add(channelMatchedLabelNameLabel[0], gbc);
		gbc.gridx += 10;
		stats_panel.add(channelMatchedLabelNameLabel[1], gbc);
		gbc.gridx += 10;
		channelMatchedLabelNameResultsLabel = new JLabel(NA);
		gbc.gridx += 15;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		stats_panel.add(channelMatchedLabelNameResultsLabel, gbc);
		// Make all threshold text fields send the action command to recalc pass/fail
		// status when newline occurs.
		Iterator threshold_text_it = prefKeyToThresholdText.values().iterator();
		// Pressing Enter in any threshold field regrades the current values without recomputing
		// them.
		while (threshold_text_it.hasNext())
		{
			JTextField tfield = (JTextField)threshold_text_it.next();
			tfield.addActionListener(this);
			tfield.setActionCommand(RECALCULATE_PASS_FAIL_CMD);
		}
		return stats_panel;
	}

	protected JPanel createNotesPanel()
	{
		// Three fixed-size, read-only, word-wrapped note areas filled by updateNotesAndStatus,
		// added in the order RNA, hyb, label.
		JPanel qc_notes_panel = new JPanel();
		hybTextArea = new JTextArea();
		hybTextArea.setEditable(false);
		hybTextArea.setLineWrap(true);
		hybTextArea.setWrapStyleWord(true);
		JScrollPane hsp = new JScrollPane(hybTextArea);
		hsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		hsp.setPreferredSize(new Dimension(150, 60));
		hsp.setMaximumSize(new Dimension(150, 60));
		hsp.setBorder(
			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"QC Notes for Hyb",
			TitledBorder.CENTER,
			TitledBorder.TOP));
		rnaTextArea = new JTextArea();
		rnaTextArea.setEditable(false);
		rnaTextArea.setLineWrap(true);
		rnaTextArea.setWrapStyleWord(true);
		JScrollPane rsp = new JScrollPane(rnaTextArea);
		rsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		rsp.setPreferredSize(new Dimension(150, 60));
		rsp.setMaximumSize(new Dimension(150, 60));
		rsp.setBorder(
			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"QC Notes for RNA",
			TitledBorder.CENTER,
			TitledBorder.TOP));

		labelTextArea = new JTextArea();
		labelTextArea.setEditable(false);
		labelTextArea.setLineWrap(true);
		labelTextArea.setWrapStyleWord(true);
		JScrollPane lsp = new JScrollPane(labelTextArea);
		lsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		lsp.setPreferredSize(new Dimension(150, 60));
		lsp.setMaximumSize(new Dimension(150, 60));
		lsp.setBorder(
			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"QC Notes for Label",
			TitledBorder.CENTER,
			TitledBorder.TOP));
		qc_notes_panel.setBorder(new TitledBorder("Notes from hyb form (read-only)"));
		qc_notes_panel.add(rsp);
		qc_notes_panel.add(hsp);
		qc_notes_panel.add(lsp);
		return qc_notes_panel;
	}

	protected JPanel createStatusPanel()
	{
		// The status choices, the reason field, the last-saved fields and the Save button, which
		// confirms and then calls saveStatus.
		JPanel status_panel = new JPanel();
		acceptRb = new JRadioButton("Pass");
		failRb = new JRadioButton("Fail");
		reviewRb = new JRadioButton("Review");
		noStatusRb = new JRadioButton("None");
		ButtonGroup bg = new ButtonGroup();
		bg.add(acceptRb);
		bg.add(failRb);
		bg.add(reviewRb);
		bg.add(noStatusRb);
		JPanel status_choices_panel = new JPanel( new FlowLayout() );
		status_panel.add(status_choices_panel);
		status_choices_panel.setBorder(new EtchedBorder( ));
		status_choices_panel.add( acceptRb );
		status_choices_panel.add( failRb );
		status_choices_panel.add( reviewRb );
		status_choices_panel.add( noStatusRb );
		status_panel.add(new JLabel("Why:"));
		whyStatusText = new JTextField(10);
		status_panel.add(whyStatusText);
		JPanel last_saved_panel = new JPanel(); // who when on two lines
		last_saved_panel.setLayout(new BoxLayout(last_saved_panel, BoxLayout.Y_AXIS));
		whoSavedStatusText = new JTextField(6);
		whoSavedStatusText.setEditable(false);
		last_saved_panel.add(whoSavedStatusText);
		whenSavedStatusText = new JTextField(9);
		whenSavedStatusText.setEditable(false);
		last_saved_panel.add(whenSavedStatusText);
		last_saved_panel.setBorder(new TitledBorder("Last Saved"));
		status_panel.add(last_saved_panel);
		saveStatusButton = new JButton("Save");
		saveStatusButton.setToolTipText("save qc notes and status");
		// Stays disabled until updateNotesAndStatus enables it for users allowed to update the
		// experiment.
		saveStatusButton.setEnabled(false);
		saveStatusButton.setActionCommand(SAVE_STATUS_AND_NOTES_CMD);
		saveStatusButton.addActionListener(this);
		status_panel.add(saveStatusButton);
		status_panel.setBorder(new TitledBorder("Saved Status"));
		return status_panel;
	}

	/**
	 * Returns experiment id for the given ArrayRawData id, or -1 if one
	 * could not be found.
	 */
	protected long getExpIdForRawDataSet(long ard_id,
		Connection conn) throws SQLException
	{
		Statement stmt = null;
		try
		{
			// Follows the same ArrayRawData to Image to Hybridization path as the data queries and
			// takes the first row's expid.
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT h.expid FROM ArrayRawData ard, Hybridization h, Image img\n" +
				"WHERE ard.arrayrawdataid = " + ard_id + " AND " +
				"ard.imageid = img.imageid AND img.hybid = h.hybid");
			if (!rs.next())
				return -1;
			long exp_id = rs.getLong(1);
			// getLong returns 0 for NULL, so wasNull is needed to tell NULL (returned as -1) from
			// a real id of 0.
			if (exp_id == 0 && rs.wasNull())
				return -1;
			return exp_id;
		} finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	public int countFlagValue(int flag_val)
	{
		// Data without flags reports -1 instead of a count.
		if (!arrayData.hasFlags())
			return -1;
		int f_count = 0;
		// Flagged spots are counted only when not excluded, so the count follows the current
		// subset.
		for (int ix = arrayData.numSpots() - 1; ix >= 0; ix--)
			if (arrayData.flags(ix) == flag_val
				&& (isSpotExcluded == null || isSpotExcluded[ix] == false) )
				f_count++;
		return f_count;
	}

	public float calculateMedianSignalToNoiseRatio(float[] f_data,
		float[] b_data,
		float[] bsd_data)
	{
		if (bsd_data == null)
			return Float.NaN;
		List sig_noise_ratios = new ArrayList(unflaggedNonExcludedSpotCount);
		for (int ix = arrayData.numSpots() - 1; ix >= 0; ix--)
		{
			// A spot counts only if its flag is zero or more, it is not excluded, and both its
			// signal and background are finite.
			if (arrayData.flags(ix) >= 0
				&& (isSpotExcluded == null || isSpotExcluded[ix] == false)
				&& Common.isFiniteNum(f_data[ix])
				&& Common.isFiniteNum(b_data[ix]))
			{
				double sn;
				// Example: f=1200, b=200, sd=250 gives 4.0. With a zero SD, the raw difference of
				// 1000 is used instead.
				if (bsd_data[ix] != 0.0d)
					sn = ((double)f_data[ix] - b_data[ix]) / bsd_data[ix];
				else
					sn = (double)f_data[ix] - b_data[ix];
				// A background above the signal is clamped to 0 so negative ratios don't pull the
				// median down.
				if (sn < 0.0d)
					sn = 0.0d;
				sig_noise_ratios.add(new Float(sn));
			}
		}
		// Median of the sorted values: the middle one for an odd count, or the mean of the two
		// middle ones, so [0, 2, 4, 6] gives 3.
		Collections.sort(sig_noise_ratios);
		if (sig_noise_ratios.size() % 2 != 0)
		{
			return ( (Float)sig_noise_ratios.get(sig_noise_ratios.size() / 2)).
				floatValue();
		} else
		{
			return (float)
				((( (Float)sig_noise_ratios.get(sig_noise_ratios.size() / 2)).
					doubleValue() +
					( (Float)sig_noise_ratios.get(sig_noise_ratios.size() / 2 - 1)).
					doubleValue()) / 2.0d);
		}
	}

	/**
	 * Given an array of standard deviation values for pixels (in a spot) and
	 * an array of corresponding average pixel values (ie. for each spot,)
	 * this calculates the mean over the spots of the ratio of standard
	 * deviation to mean.
	 */
	public float calculateMeanVariation(float[] std_devs, float[] means)
	{
		// Averages SD/mean over the spots that qualify. Example: sd 30 and mean 300 contribute
		// 0.1. With no qualifying spots, 0/0 yields NaN.
		int data_count = 0;
		double sum_variations = 0.0d;
		for (int ix = arrayData.numSpots() - 1; ix >= 0; ix--)
		{
			if (arrayData.flags(ix) >= 0
				&& (isSpotExcluded == null || isSpotExcluded[ix] == false)
				&& Common.isFiniteNum(std_devs[ix])
				&& Common.isFiniteNum(means[ix]))
			{
				// A zero mean would divide by zero, so that spot contributes its raw SD instead.
				if (means[ix] != 0.0f)
					sum_variations += (double)std_devs[ix] / means[ix];
				else
					sum_variations += std_devs[ix];
				data_count++;
			}
		}
		return (float)(sum_variations / data_count);
	}

	public int countNonZeroData(float[] a)
	{
		int count = 0;
		// Walks the given array's length but indexes the flags and exclusions by the same
		// position, so the array must be spot-aligned.
		for (int ix = a.length - 1; ix >= 0; ix--)
			if (arrayData.flags(ix) >= 0
				&& (isSpotExcluded == null || isSpotExcluded[ix] == false)
				&& a[ix] != 0)
				count++;
		return count;
	}

	/**
	 * Returns a FileColumnSelections for quality control for data in the passed
	 * in raw data set file, or null if one doesn't apply for the given file
	 * types.
	 */
	public static FileColumnSelections getQCColumnSelectionsForFile(
		File data_file,
		Connection conn) throws SQLException, IOException
	{
		// Look at the data source file and see what the column headers were, if any.
		BufferedReader rdr = new BufferedReader(new InputStreamReader(
			new FileInputStream(data_file), "ISO-8859-1"));
		// The file is read as ISO-8859-1 so every byte decodes, and the header line is taken as
		// tab-delimited.
		String col_hdrs_line = FileUtilities.readColumnHeadersLine(rdr, "\t", 0, 3);
		rdr.close();

		// Looks up the channel columns by the names cy3 and cy5. A null result makes both loaders
		// refuse the file.
		FileColumnSelections col_sels = Utils.getGprFileColumnSelectionsByColumnNames(col_hdrs_line, new String[]
			{
			"cy3", "cy5"
		});
		if (col_sels != null)
		{
			// Records the file and tab delimiter so FileDataLoadingTask can parse the same file.
			col_sels.textDataFile = data_file;
			col_sels.fieldDelimiters = "\t";
		}
		return col_sels;
	}

	/**
	 * A utility method that looks at an ArrayRawData set's data in the
	 * database, along with the data in the provided ArrayData (presumably
	 * from the text data file that produced the data that was loaded into the
	 * given database array raw data id) to make sure the data present in the
	 * database match exactly what was in the file.  This only makes sense to
	 * call when the data source was a text file.<p>
	 *
	 * If there is a problem the returned string array's third value will be a
	 * descriptive error message describing what the problem was (ie. how the
	 * file data does not match what's in the database) and the first two
	 * values are null.<p>
	 *
	 * Otherwise the first two values are the database label names in the
	 * order matching the file's channels: [0]=db label1, [1]=db label2 if
	 * every spot's channel values match directly, else [0]=db label2,
	 * [1]=db label1.<p>
	 *
	 * If <code>fill_spot_pixel_stats</code> is true and the channel order
	 * relative to the database could be determined, the spot pixel stats from
	 * the file data are written to the database's RawIntensity table for the
	 * given ArrayRawData id.<p>
	 */
	public static String[] matchDatabaseDataToArrayDataChannels(long ard_id,
		ArrayData a_data,
		boolean fill_spot_pixel_stats) throws SQLException
	{
		Statement data_stmt = null;
		Statement labels_stmt = null;
		try
		{
			data_stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			// Two separate statements are used, one per query. The finally block closes both on
			// every exit path.
			labels_stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

			// First, get the label names from the database.
			ResultSet labels_rs = labels_stmt.executeQuery("SELECT h.labelname1, h.labelname2\n" +
				"FROM Hybridization h, Image img, ArrayRawData ard\n" +
				"WHERE ard.arrayrawdataid = " + ard_id + " AND\n" +
				"ard.imageid = img.imageid AND img.hybid = h.hybid");
			// The return value of next() is not checked; the hybridization row is expected to
			// exist for this id.
			labels_rs.next();
			String db_label_1 = labels_rs.getString(1);
			String db_label_2 = labels_rs.getString(2);

			// Second, straight from database query for the ArrayRawData's values
			String gene_id_field_name =
				guessGeneIdFieldNameForArrayDataGeneIds(a_data);
			System.out.println(
				"Guessed gpr file gene id to be of type " + gene_id_field_name);
			// The gene id column name comes from the guess and is concatenated into the query, so
			// it must be a real Spot column name.
			ResultSet data_rs = data_stmt.executeQuery(
				"SELECT s.pos_descr_mfr, ri.intensity1, ri.intensity2, s." +
				gene_id_field_name +
				", ri.arrayrawdataid, s.spotid " +
				"FROM RawIntensity ri, Spot s\n" +
				"WHERE ri.spotid = s.spotid AND ri.arrayrawdataid = " + ard_id);
			// Keyed by standardized coordinates, so different spellings of the same spot meet. If
			// two rows share coordinates, the later one replaces the earlier.
			Map db_spot_data = new HashMap(a_data.numSpots() + 1);
			while (data_rs.next())
			{
				QCSpotData spot_data = new QCSpotData();
				spot_data.mfrCoords = standardizeMfrCoords(data_rs.getString(1));
				spot_data.ch1Val = data_rs.getInt(2);
				spot_data.ch2Val = data_rs.getInt(3);
				spot_data.geneIdMfr = data_rs.getString(4);
				spot_data.rawDataId = data_rs.getLong(5);
				spot_data.spotId = data_rs.getLong(6);
				db_spot_data.put(spot_data.mfrCoords, spot_data);
			}

			// Built the same way from the file data so the two maps can be compared key by key.
			Map file_spot_data = new HashMap(a_data.numSpots() + 1);
			for (int ix = 0; ix < a_data.numSpots(); ix++)
			{
				QCSpotData spot_data = new QCSpotData();
				spot_data.mfrCoords = standardizeMfrCoords(a_data.spotMfrCoords(ix));
				// File values are truncated to int to compare with the database's integer
				// intensities; for example, 1234.9 becomes 1234.
				spot_data.ch1Val = (int)a_data.channel(1, ix);
				spot_data.ch2Val = (int)a_data.channel(2, ix);
				// Strip surrounding quotes from the file's gene id
				String gene_id_mfr = a_data.geneId(ix);
				// Strips surrounding quotes: "\"ABC1\"" becomes ABC1. A lone leading quote is
				// removed even when no closing quote follows.
				if (gene_id_mfr != null && gene_id_mfr.length() > 0 && gene_id_mfr.charAt(0) == '\"')
				{
					gene_id_mfr = gene_id_mfr.substring(1);
					if (gene_id_mfr.length() > 0 && gene_id_mfr.charAt(gene_id_mfr.length() - 1) == '\"')
						gene_id_mfr = gene_id_mfr.substring(0, gene_id_mfr.length() - 1);
				}
				spot_data.geneIdMfr = gene_id_mfr;
				file_spot_data.put(spot_data.mfrCoords, spot_data);
			}

			// Compare. Even if a error was already found keep checking and reporting
			StringBuilder missing_db_spots_buf = new StringBuilder();
			int missing_db_spots_count = 0;
			StringBuilder unequal_ch_vals_buf = new StringBuilder();
			int unequal_ch_vals_count = 0;
			int direct_ch_vals_match_count = 0;
			int rev_ch_vals_match_count = 0;
			int unequal_genes_count = 0;
			Iterator file_mfr_coords_it = file_spot_data.keySet().iterator();
			// Only file spots are iterated, so a database spot missing from the file shows up only
			// through the count comparison below.
			while (file_mfr_coords_it.hasNext())
			{
				String file_mfr_coords = (String)file_mfr_coords_it.next();
				QCSpotData f_spot = (QCSpotData)file_spot_data.get(file_mfr_coords);
				QCSpotData db_spot = (QCSpotData)db_spot_data.get(file_mfr_coords);
				if (db_spot == null)
				{
					missing_db_spots_buf.append(file_mfr_coords + "\n");
					missing_db_spots_count++;
				} else
				{
					boolean ch_vals_matched = false;
					// A spot with equal channels, such as (500, 500), matches both orders and
					// raises both counters.
					if (db_spot.channelValuesEqual(f_spot))
					{
						direct_ch_vals_match_count++;
						ch_vals_matched = true;
					}
					if (db_spot.channelValuesReverseEqual(f_spot))
					{
						rev_ch_vals_match_count++;
						ch_vals_matched = true;
					}
					if (!ch_vals_matched)
					{
						unequal_ch_vals_buf.append(file_mfr_coords + ": database has (" +
							db_spot.ch1Val + "," + db_spot.ch2Val + "), " +
							"file has (" +
							f_spot.ch1Val + "," + f_spot.ch2Val + ")\n");
						unequal_ch_vals_count++;
					}
					// Gene id mismatches are logged (the first 100, then "<etc>") but never make
					// the comparison fail.
					if (!StringUtilities.stringsEqualOrBothNull(db_spot.geneIdMfr,
						f_spot.geneIdMfr))
					{
						if (unequal_genes_count < 100)
							System.err.println(file_mfr_coords + ": database value " + db_spot.geneIdMfr +
								" vs. file value " + f_spot.geneIdMfr + "\n");
						else if (unequal_genes_count == 100)
							System.err.println("\n<etc>\n");
						unequal_genes_count++;
					}
				}
			}

			StringBuilder error_buf = new StringBuilder();
			// Different spot counts are reported even when every file spot found its database
			// partner.
			if (file_spot_data.size() != db_spot_data.size())
			{
				error_buf.append("- Database data set has " + db_spot_data.size() + " spots, but archived file has " +
					file_spot_data.size() + " spots.\n\n\n");
			}

			if (unequal_ch_vals_count > 0)
			{
				error_buf.append("- For the following spots the channel values did not match between the database data\n" +
					"and the archived file data:\n");
				error_buf.append(unequal_ch_vals_buf.toString());
				error_buf.append("\n\n");
			}
			if (missing_db_spots_count > 0)
			{
				error_buf.append("- For the following spots in the archived file, corresponding data in the database was not found:\n");
				error_buf.append(missing_db_spots_buf.toString());
				error_buf.append("\n\n");
			}
			// Every spot matched one way or the other, but not all in the same channel order
			if (unequal_ch_vals_count == 0 &&
				missing_db_spots_count == 0 &&
				direct_ch_vals_match_count != a_data.numSpots() &&
				rev_ch_vals_match_count != a_data.numSpots())
			{
				// Example: 1000 spots where 600 match directly and 400 match reversed. Every spot
				// agrees somehow, but no single channel order fits all of them.
				error_buf.append("- File data and database data do not match, some channel values appear to have been switched:\n" +
					direct_ch_vals_match_count + " channel values match with by assigning labels one way, while\n" +
					rev_ch_vals_match_count + " channel values match by assigning the labels in the reverse sense.\n\n");
			}

			if (error_buf.length() > 0)
			{
				// Any error returns null labels, and the accumulated message is the third element.
				return new String[]
					{
					null, null, error_buf.toString()
				};
			} else
			if (direct_ch_vals_match_count == a_data.numSpots() &&
				rev_ch_vals_match_count != a_data.numSpots())
			{
				// Every spot matches directly and not every spot matches reversed, so the database
				// order is confirmed and the write uses no channel swap.
				if (fill_spot_pixel_stats)
					writeSpotPixelFields(file_spot_data, db_spot_data, false);
				return new String[]
					{
					db_label_1, db_label_2, null
				};
			} else
			{
				// This branch covers both reverse-only matching and the case where every spot
				// matches both ways. Only reverse-only writes, with the swap; the ambiguous case
				// is logged and skipped.
				if (fill_spot_pixel_stats)
				{
					if (direct_ch_vals_match_count != a_data.numSpots() &&
						rev_ch_vals_match_count == a_data.numSpots())
						writeSpotPixelFields(file_spot_data, db_spot_data, true);
					else
						System.err.println("Skipping scrub, can't tell if channels are reversed or not!");
				}
				return new String[]
					{
					db_label_2, db_label_1, null
				};
			}
		} finally
		{
			if (data_stmt != null)
				data_stmt.close();
			if (labels_stmt != null)
				labels_stmt.close();
		}
	}

	/**
	 * Helper method for updating the database's RawIntensity table with pixel
	 * stats.  Every file spot key must have a corresponding database spot,
	 * else don't call this method.  chrev tells whether the file's channels
	 * are reversed relative to the database's.
	 */
	protected static void writeSpotPixelFields(Map file_spot_data, Map db_spot_data, boolean chrev)
	{
		Connection scrub_conn = null;
		try
		{
			// A dedicated connection with autocommit off, so every row update commits together or
			// not at all.
			scrub_conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			scrub_conn.setAutoCommit(false);

			System.out.println("\n\nScrubbing...");
			int scrub_successes = 0;
			int scrub_failures = 0;
			// The US locale, no grouping and at most three decimals give BigDecimal-parsable text:
			// 1234.56789 becomes "1234.568".
			NumberFormat scrub_nfmt = NumberFormat.getNumberInstance(Locale.US);
			scrub_nfmt.setGroupingUsed(false);
			scrub_nfmt.setMaximumFractionDigits(3);
			// Parameter 1 is the pixel total, parameters 2 to 13 are per-channel pairs, and 14 and
			// 15 are the row key.
			PreparedStatement scrub_pstmt = scrub_conn.prepareStatement("UPDATE RawIntensity SET " +
				"total_pixels = ?," +
				"background1_pixels_sd = ?," +
				"background2_pixels_sd = ?," +
				"channel1_pixels_sd = ?," +
				"channel2_pixels_sd = ?," +
				"channel1_pixels_pct_sat = ?," +
				"channel2_pixels_pct_sat = ?," +
				"channel1_pixels_mean = ?," +
				"channel2_pixels_mean = ?," +
				"background1_pixels_mean = ?," +
				"background2_pixels_mean = ?," +
				"channel1_pixels_pct_bgplus1sd = ?," +
				"channel2_pixels_pct_bgplus1sd = ? " +
				"WHERE arrayrawdataid = ? AND spotid = ?");
			Iterator file_mfr_coords_it = file_spot_data.keySet().iterator();
			while (file_mfr_coords_it.hasNext())
			{
				String file_mfr_coords = (String)file_mfr_coords_it.next();
				QCSpotData f_spot = (QCSpotData)file_spot_data.get(file_mfr_coords);
				QCSpotData db_spot = (QCSpotData)db_spot_data.get(file_mfr_coords);

				try
				{
					// A pixel count of -1 is stored as NULL; non-finite values below are likewise
					// stored as NULL.
					scrub_pstmt.setBigDecimal(1, ( (f_spot.pixelCount != -1) ?
						new BigDecimal(f_spot.pixelCount) : null));
					// chrev swaps the positions within each pair. With chrev true, the file's
					// bg1sd goes to parameter 3, which is background2_pixels_sd.
					scrub_pstmt.setBigDecimal( (chrev ? 3 : 2),
						(Common.isFiniteNum(f_spot.bg1sd)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.bg1sd)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 2 : 3),
						(Common.isFiniteNum(f_spot.bg2sd)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.bg2sd)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 5 : 4),
						(Common.isFiniteNum(f_spot.ch1sd)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch1sd)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 4 : 5),
						(Common.isFiniteNum(f_spot.ch2sd)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch2sd)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 7 : 6),
						(Common.isFiniteNum(f_spot.ch1PctSat)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch1PctSat)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 6 : 7),
						(Common.isFiniteNum(f_spot.ch2PctSat)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch2PctSat)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 9 : 8),
						(Common.isFiniteNum(f_spot.ch1Mean)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch1Mean)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 8 : 9),
						(Common.isFiniteNum(f_spot.ch2Mean)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch2Mean)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 11 : 10),
						(Common.isFiniteNum(f_spot.bg1Mean)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.bg1Mean)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 10 : 11),
						(Common.isFiniteNum(f_spot.bg2Mean)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.bg2Mean)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 13 : 12),
						(Common.isFiniteNum(f_spot.ch1PctBgPlus1SD)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch1PctBgPlus1SD)) : null);
					scrub_pstmt.setBigDecimal( (chrev ? 12 : 13),
						(Common.isFiniteNum(f_spot.ch2PctBgPlus1SD)) ?
						new BigDecimal(scrub_nfmt.format(f_spot.ch2PctBgPlus1SD)) : null);
					// The row key comes from the database spot, so every file coordinate must have
					// a database entry.
					scrub_pstmt.setLong(14, db_spot.rawDataId);
					scrub_pstmt.setLong(15, db_spot.spotId);
					scrub_pstmt.executeUpdate();
					scrub_successes++;
				} catch (SQLException se)
				{
					scrub_failures++;
					System.err.println("Error doing scrub update for rawdataid " +
						db_spot.rawDataId + ", spotid " + db_spot.spotId + ": " + se);
					// The rethrow ends the loop at the first failed row and reaches the outer
					// catch, which rolls back every update.
					throw se;
				}
			}
			System.out.println("Scrub updates: " + scrub_successes + " successes" +
				( (scrub_failures > 0) ?
				(", " + scrub_failures + " failures") : ""));
			System.out.print("Committing scrub updates...");
			scrub_conn.commit();
			System.out.println("done");
		} catch (SQLException se)
		{
			// The exception is handled here and not passed on, so the caller gets no signal that
			// the write was rolled back.
			if (scrub_conn != null)
			{
				try
				{
					System.out.print("Rolling back scrub changes...");
					scrub_conn.rollback();
					System.out.println("done");
				} catch (SQLException se2)
				{
					System.err.println("While trying to rollback(): " + se2);
				}
			}
		} finally
		{
			if (scrub_conn != null)
			{
				try
				{
					scrub_conn.close();
				} catch (SQLException se)
				{
					System.err.println("While trying to close connection: " + se);
				}
			}
		}
	}

	protected static String guessGeneIdFieldNameForArrayDataGeneIds(
		ArrayData a_data)
	{
		// Counted from the end of the data. The method returns as soon as the 21st id starting
		// with O, quoted or not, is seen.
		int leading_O_count = 0;
		for (int ix = a_data.numSpots() - 1; ix >= 0; ix--)
		{
			String gene_id = a_data.geneId(ix);
			if (gene_id != null && (gene_id.startsWith("\"O") || gene_id.startsWith("O")))
				if (++leading_O_count > 20)
					return "gen_id_mfr";
		}
		return "genebankacc";
	}

	/**
	 * Transform mfr coords like "B1 C21 R8" or "B1C21R8" into the
	 * standardized form like B1C21R8.
	 */
	protected static String standardizeMfrCoords(String coords_str)
	{
		// Example: "B1 C21 R8" gives B at index 0, digits "1"; C at 3, digits "21"; R at 7, digits
		// "8", producing "B1C21R8".
		StringBuilder std_coords = new StringBuilder(11);
		std_coords.append('B');
		// indexOf finds the first occurrence of each letter. If the letter is missing, -1 starts
		// the scan at index 0, so the first run of digits is taken.
		int dig_ix = coords_str.indexOf('B');
		do
		{
			dig_ix++;
		} while (dig_ix < coords_str.length() &&
			Character.isDigit(coords_str.charAt(dig_ix)) == false);
		char ch;
		while (dig_ix < coords_str.length() &&
			Character.isDigit(ch = coords_str.charAt(dig_ix)))
		{
			std_coords.append(ch);
			dig_ix++;
		}

		std_coords.append('C');
		dig_ix = coords_str.indexOf('C');
		do
		{
			dig_ix++;
		} while (dig_ix < coords_str.length() &&
			Character.isDigit(coords_str.charAt(dig_ix)) == false);
		while (dig_ix < coords_str.length() &&
			Character.isDigit(ch = coords_str.charAt(dig_ix)))
		{
			std_coords.append(ch);
			dig_ix++;
		}

		std_coords.append('R');
		dig_ix = coords_str.indexOf('R');
		do
		{
			dig_ix++;
		} while (dig_ix < coords_str.length() &&
			Character.isDigit(coords_str.charAt(dig_ix)) == false);
		while (dig_ix < coords_str.length() &&
			Character.isDigit(ch = coords_str.charAt(dig_ix)))
		{
			std_coords.append(ch);
			dig_ix++;
		}

		String std_coords_str = std_coords.toString();
		return std_coords_str;
	}

	/**
	 * Given a 2-element array of Cy label names from the database (for
	 * a 2-color data set, naturally) and a 2-element array of the column names
	 * used from a data file (such as a gpr) from which
	 * the data was taken, this returns true only if the columns names look
	 * like they match the label names.  In other words, this tells whether the
	 * first label name is the label used for the first column name, and the
	 * second label is the label used for the second column name.  Otherwise
	 * false is returned.<br>
	 * If either of the label names can't be recognized this will
	 * abandon the attempt altogether to determine whether the label names match
	 * the column names or not, and UnrecognizedLabelsException will be thrown.<br>
	 *
	 * For now this method hardcodes for cy3 and cy5 label names.<br>
	 * Both array arguments must be 2-element arrays.<br>
	 */
	public boolean labelNamesCorrespondWithColumnNames(String[] label_names,
		String[] file_col_names) throws UnrecognizedLabelsException
	{
		int cye3_ix = -1;
		int cye5_ix = -1;
		int f532_ix = -1;
		int f635_ix = -1;

		List unrecognized_labels = new ArrayList();
		// A label is recognized if it contains "cy" in any case; a '3' is tested before a '5'.
		// Labels that fail are collected and thrown together.
		for (int lix = 0; lix < NUM_CHANNELS; lix++)
			if (label_names[lix] != null && label_names[lix].toLowerCase().indexOf("cy") != -1)
			{
				if (label_names[lix].indexOf('3') != -1)
					cye3_ix = lix;
				else if (label_names[lix].indexOf('5') != -1)
					cye5_ix = lix;
				else
					unrecognized_labels.add(label_names[lix]);
			} else
				unrecognized_labels.add(label_names[lix]);
		if (unrecognized_labels.size() > 0)
			throw new UnrecognizedLabelsException(unrecognized_labels);
		// Columns containing F532 or F635 in any case are located. F532 is tested first for each
		// column.
		for (int fcix = 0; fcix < NUM_CHANNELS; fcix++)
		{
			if (file_col_names[fcix] != null && file_col_names[fcix].toUpperCase().indexOf("F532") != -1)
				f532_ix = fcix;
			else if (file_col_names[fcix] != null && file_col_names[fcix].toUpperCase().
				indexOf("F635") != -1)
				f635_ix = fcix;
		}
		// Example: labels {"Cy3", "Cy5"} with columns {"F532 Median", "F635 Median"} return true.
		// Swapped labels give a Cy3 index of 1 and return false.
		if (f532_ix != -1 && (f532_ix == cye3_ix) &&
			f635_ix != -1 && (f635_ix == cye5_ix))
			return true;
		// Otherwise there was some situation where the label values don't agree
		// with the file column names
		return false;
	}

	protected void saveStatus()
	{
		String qcwho = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
		java.util.Date now = new java.util.Date();
		String qcwhen = Utils.sqlDateFromDateObject(now);
		String qcwhy = whyStatusText.getText();
		// Stays empty when None is selected, so clearing the status stores an empty string.
		String qcstatus = "";
		if (acceptRb.isSelected())
		{
			qcstatus = "Pass";
		} else if (failRb.isSelected())
		{
			qcstatus = "Fail";
		} else if (reviewRb.isSelected())
		{
			qcstatus = "Review";
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			// The date is built into the SQL text as a literal made by Utils. The user, status and
			// reason are bound as parameters.
			stmt = conn.prepareStatement("UPDATE ARRAYRAWDATA SET " +
				"qcbywho = ?, " +
				"qcdate = " + qcwhen + ", " +
				"qcstatus = ?, " +
				"qcnotes = ? " +
				"WHERE arrayrawdataid = " + arrayRawDataId);
			stmt.setString(1, qcwho);
			stmt.setString(2, qcstatus);
			stmt.setString(3, qcwhy);
			stmt.executeUpdate();
			// The last-saved fields change only after the update succeeds. On an SQL error the
			// failure is only printed to the console.
			whoSavedStatusText.setText(qcwho);
			java.text.SimpleDateFormat sdf =
				new java.text.SimpleDateFormat("MM/dd/yyyy");
			whenSavedStatusText.setText(sdf.format( (java.util.Date)now));
		} catch (SQLException sqle)
		{
			System.out.println("sql error when saveqcstauts " + sqle.getMessage());
		} finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException se)
			{
				System.err.println(se);
			}
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Commands are compared by identity against this class's constants, which its buttons,
		// menu items and text fields set.
		String cmd = ae.getActionCommand();
		if (cmd == INCLUDE_ALL_SPOTS_CMD)
		{
			setDataSubset(null);
		} else if (cmd == INCLUDE_ONLY_SCATTERPLOT_SELECTIONS_CMD ||
			cmd == INCLUDE_ALL_BUT_SCATTERPLOT_SELECTIONS_CMD)
		{
			// Only unflagged selected spots are used. With an empty selection the current subset
			// is left unchanged.
			NCTR.util.IntVector sel_ixs = scatterPlot.getSelectedUnflaggedArrayIndexes();
			if (sel_ixs.size() > 0)
			{
				boolean include_sels =
					(cmd == INCLUDE_ONLY_SCATTERPLOT_SELECTIONS_CMD);
				// A missing array is allocated; otherwise the existing array, possibly the
				// caller's, is overwritten in place.
				if (isSpotExcluded == null)
					isSpotExcluded = new boolean[arrayData.numSpots()];
				// Example: 5 spots with {1, 3} selected and "include only" gives [T, F, T, F, T].
				// "Include all but" gives the inverse.
				Arrays.fill(isSpotExcluded, include_sels);
				for (int i = sel_ixs.size() - 1; i >= 0; i--)
					isSpotExcluded[sel_ixs.get(i)] = !include_sels;
				setDataSubset(isSpotExcluded);
			}
		} else if (cmd == SAVE_THRESHOLDS_CMD)
		{
			try
			{
				saveThresholdsForExp();
			} catch (SQLException se)
			{
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Couldn't save theshold values for experiment " + expId + ": " +
					se.getMessage(),
					"Unexpected Error While Saving Threshold Values",
					JOptionPane.ERROR_MESSAGE);
			}
		} else if (cmd == SAVE_STATUS_AND_NOTES_CMD)
		{
			Object[] opt =
			{
				"SAVE", "CANCEL"
			};
			// A Yes/No confirmation guards the save, since saving overwrites the row's existing
			// status.
			int choice =
				JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
				"Are you sure you want to save the quality control status?",
				"Save Status",
				JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.YES_OPTION)
				saveStatus();
		}
		else if (cmd == RECALCULATE_PASS_FAIL_CMD)
		{
			// Regrades the stored values against the edited thresholds without recomputing the
			// statistics or redrawing the plots.
			doPassFailCalculations();
			updateCalculationsDisplay();
		}
		else if (cmd == LAUNCH_VA_VIEWER_CMD ||
			cmd == LAUNCH_FULL_SCATTERPLOT_CMD ||
			cmd == LAUNCH_FULL_RANKINTENSITY_CMD)
		{
			// The full viewers reload this data set from the database by id, independently of the
			// panel's file-based data.
			DatabaseDataSelections db_data_sels = new DatabaseDataSelections(Collections.
				singletonList(new DbDataSetId(arrayRawDataId, 0)));
			db_data_sels.loadArrayDatasAsync(new DataSetsLoadingListener()
			{
				public void dataLoadingFinished(Object src, ArrayData[] array_datas)
				{
					// Runs when loading finishes; a null result opens nothing. The captured
					// command picks which viewer to show.
					if (array_datas != null)
					{
						if (cmd == LAUNCH_FULL_SCATTERPLOT_CMD)
							ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(array_datas, "scatterplot");
						else if (cmd == LAUNCH_FULL_RANKINTENSITY_CMD)
							ArrayTrackDesk.getSharedInstance().showRankIntensityPlotsForData(array_datas);
						else if (cmd == LAUNCH_VA_VIEWER_CMD)
							ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(array_datas);
					}
				}
			}, "Loading data...");
		}
		else if (cmd == SAVE_AS_IMAGE_CMD)
			Utils.saveComponentAsImage(contentPanel);
	}

	protected void doPrinting()
	{
		// Shows the print dialog, and prints this panel through print(Graphics, PageFormat, int)
		// only when the user confirms.
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPrintable(this);
		if (pj.printDialog())
		{
			try
			{
				pj.print();
			} catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Error while trying to print: " +
					e.getMessage(),
					"Printing Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Provides "print contents to one page" support.
	 */
	public int print(Graphics g, PageFormat page_format, int page_ix) throws
		PrinterException
	{
		// Everything is printed on page 0; any later page index ends the job.
		if (page_ix > 0)
			return Printable.NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D)g;
		g2.translate(page_format.getImageableX(), page_format.getImageableY());

		int page_h = (int)page_format.getImageableHeight();
		int page_w = (int)page_format.getImageableWidth();
		Dimension d = getSize();
		// Width and height are scaled separately to fill the printable area, for example a 600x800
		// panel on 468x648 uses 0.78 by 0.81, so the aspect ratio can change.
		double scale_x = (double)page_w / (double)d.width;
		double scale_y = (double)page_h / (double)d.height;
		g2.scale(scale_x, scale_y);

		// Paints the whole component hierarchy into the translated and scaled graphics.
		print(g2);
		return Printable.PAGE_EXISTS;
	}

	public static void main(String[] args)
	{
		// Shows an empty panel in a frame without loading any data. The constructor still needs
		// ArrayTrackDesk's shared instance.
		JFrame f = new JFrame("QCPanel Test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		QCPanel qc_panel = new QCPanel();
		f.setContentPane(qc_panel);
		f.pack();
		f.setVisible(true);
	}
}
