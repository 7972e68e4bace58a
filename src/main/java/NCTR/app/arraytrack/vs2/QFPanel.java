/*
 * Swing panel that lets a user set quality-filter thresholds for one raw array dataset, preview
 * which spots they flag, and save the result. The constructor builds three threshold panels, a
 * viewer holder and buttons, then starts an asynchronous load. The load callback picks the lesser
 * and greater dye channels, fills thresholds from experiment preferences or fallbacks, builds the
 * VirtualArrayImage, and then either applies the filters or shows the stored flags. applyFilters
 * computes overall and per-channel results, and setFlags pushes them into filteredArrayData, the
 * summary labels and the viewer. Saving writes a copied dataset plus a Reflag row on a background
 * thread, and threshold defaults are replaced per experiment in Exp_prefs; setFlags, applyFilters
 * and both save paths assume the load has finished.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.viewers.VirtualArrayImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel for quality filtering arrays (i.e. setting spot flags based on 
 * original pixel data).
 */
public class QFPanel extends JPanel 
    implements ActionListener, MouseMotionListener
{
    /**
     * Database ID of the raw dataset being filtered; used to load data, to find its experiment,
     * and as the source when the reflagged copy is saved.
     */
    private long rawDataId;
    
    /**
     * Loaded array data; setFlags replaces it with the result of withFlags, so it holds the flags
     * currently shown. Null until the asynchronous load completes, which is why the listeners
     * check it before use.
     */
    private ArrayData filteredArrayData;
    
    /**
     * Per-channel outcome of the last applyFilters run, indexed [channel - 1][spot], each entry 0
     * or a flag code. Null whenever the stored database flags are shown; updateFlagCountDisplays
     * then skips the per-channel counts.
     */
    private int[][] perChannelFilterResults;
    /**
     * Flags as loaded from the database, kept so that clearing Apply can restore them.
     */
    private int[] dbFlagVals;
    
    /**
     * Channel numbers (1 or 2) of the dyes whose label names sort first and second;
     * greaterDyeChNum is -1 when only one label name exists. They decide which channel each text
     * field tests and the suffix of each threshold key.
     */
    private int lesserDyeChNum, greaterDyeChNum;
    
    /**
     * Thresholds used in the last applyFilters run, keyed like the Exp_prefs names (for example
     * "sig_noise_threshold2"); a blank field has no entry. Read by briefParams and saveToDatabase.
     */
    private Map paramVals;
    /**
     * Whether the current user may update the loaded dataset; both save buttons depend on it.
     */
    private boolean userCanUpdateExp;
    
    /**
     * When selected, flags come from the thresholds; when clear, from dbFlagVals.
     */
    JCheckBox filtersActiveCheck;
    /**
     * Threshold inputs; pressing Enter in any of them fires THRESHOLD_TEXT_ACCEPTED_CMD. A blank
     * field switches its test off.
     */
    private JTextField pixelCountText, lesserDyeSigNoiseText, greaterDyeSigNoiseText,
        lesserDyeSatText, greaterDyeSatText;
    /**
     * Dye-name labels next to the lesser and greater inputs, one in the signal/noise panel and one
     * in the saturation panel, renamed once the channels are known.
     */
    private List lesserDyeLabels, greaterDyeLabels;
    /**
     * Created only after the load; until then vaImgHolder shows a loading message.
     */
    private VirtualArrayImage vaImg;
    /**
     * Holds the loading message first, then the viewer in a scroll pane with its menu bar.
     */
    private JPanel vaImgHolder;
    /**
     * Summary labels show flag counts from updateFlagCountDisplays; current-spot labels are
     * rewritten by mouseMoved.
     */
    private JLabel pixelCountSummaryLabel, pixelCountCurrentSpotLabel,
        sigNoiseSummaryLabel, sigNoiseCurrentSpotLabel, satSummaryLabel, satCurrentSpotLabel;
    /**
     * Both start disabled; the load callback enables them from userCanUpdateExp, and saveFlagsBtn
     * also needs Apply selected.
     */
    private JButton saveFlagsBtn, saveThresholdsBtn;
    
    /**
     * Animated icon shown during loading and while the flag save runs.
     */
    private ImageIcon workingIcon;
    /**
     * Two fixed decimals and no grouping, for the signal/noise ratios: 1234.5 prints as 1234.50.
     */
    private NumberFormat nFmt;
    
    // Colors and codes...
    static final Color GREEN = Color.GREEN.darker(), RED = Color.RED.darker();
    // Constants for flag values
    static final Integer UNDETECTED = new Integer(-200), NOTIDENTIFIED = new Integer(-51),
        SATURATED = new Integer(-300);
    
    /**
     * Action commands. actionPerformed compares them with ==, so components must be given these
     * same String constants.
     */
    static final String THRESHOLD_TEXT_ACCEPTED_CMD = "apply filters",
        TOGGLE_APPLY_FILTERS_CMD = "toggle flag source",
        SAVE_CMD = "save",
        SAVE_THRESHOLDS_CMD = "savethresholds";
    
    /**
     * Mark colors for the three flag codes, also used for the matching panel titles and summary
     * labels.
     */
    static final Color NOTIDENTIFIED_COLOR = Color.GRAY,
        UNDETECTED_COLOR = new Color(100,100,200),
        SATURATED_COLOR = new Color(255,255,255);
    /**
     * Flag code to mark color, passed to VirtualArrayImage.markFlagged so spots carrying these
     * codes are drawn in the matching color.
     */
    static final Map VAIMG_MARK_COLORS_MAP = new HashMap();
    static {
        VAIMG_MARK_COLORS_MAP.put(NOTIDENTIFIED, NOTIDENTIFIED_COLOR);
        VAIMG_MARK_COLORS_MAP.put(UNDETECTED, UNDETECTED_COLOR);
        VAIMG_MARK_COLORS_MAP.put(SATURATED, SATURATED_COLOR);
    }
    
    /**
     * Category value of this panel's rows in Exp_prefs, used when loading and when replacing
     * threshold defaults.
     */
    static final String PREF_CATEGORY = "QF";
    
    /**
     * Create quality-filtering panel for array with DB raw-data ID raw_data_id.
     */
    public QFPanel(long raw_data_id) {
        // Only the ID is kept here; the data itself arrives later through loadFromDatabaseAsync.
        this.rawDataId = raw_data_id;
        
        // SpringLayout lets each child be pinned by the explicit edge constraints set near the end
        // of the constructor.
        SpringLayout sl = new SpringLayout();
        setLayout(sl);

        pixelCountText = new JTextField();
        pixelCountText.setColumns(3);
        lesserDyeSigNoiseText = new JTextField();
        lesserDyeSigNoiseText.setColumns(4);
        greaterDyeSigNoiseText = new JTextField();
        greaterDyeSigNoiseText.setColumns(4);
        lesserDyeSatText = new JTextField();
        lesserDyeSatText.setColumns(5);
        greaterDyeSatText = new JTextField();
        greaterDyeSatText.setColumns(5);
        
        // All five fields share one command, so Enter in any of them reapplies every threshold at
        // once.
        pixelCountText.setActionCommand(THRESHOLD_TEXT_ACCEPTED_CMD);
        pixelCountText.addActionListener(this);
        lesserDyeSigNoiseText.setActionCommand(THRESHOLD_TEXT_ACCEPTED_CMD);
        lesserDyeSigNoiseText.addActionListener(this);
        greaterDyeSigNoiseText.setActionCommand(THRESHOLD_TEXT_ACCEPTED_CMD);
        greaterDyeSigNoiseText.addActionListener(this);
        lesserDyeSatText.setActionCommand(THRESHOLD_TEXT_ACCEPTED_CMD);
        lesserDyeSatText.addActionListener(this);
        greaterDyeSatText.setActionCommand(THRESHOLD_TEXT_ACCEPTED_CMD);
        greaterDyeSatText.addActionListener(this);

        // Text labels for dye-names, to be set once we know what they are
        lesserDyeLabels = new ArrayList();
        greaterDyeLabels = new ArrayList();
        
        // Create control panels
        // Pixel count panel:
        JPanel pixcount_pnl = new JPanel(new BorderLayout());
        // Title color matches the mark color that the viewer uses for not-identified spots.
        TitledBorder pixcount_border = BorderFactory.createTitledBorder("Not-Identified");
        pixcount_border.setTitleColor(NOTIDENTIFIED_COLOR);
        pixcount_pnl.setBorder(pixcount_border);
        JPanel pixcount_cond_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pixcount_cond_pnl.add(new JLabel("F pixels < "));
        pixcount_cond_pnl.add(pixelCountText);
        pixcount_pnl.add(pixcount_cond_pnl, BorderLayout.NORTH);
        Box pixcount_info_box = Box.createVerticalBox();
        pixcount_pnl.add(pixcount_info_box, BorderLayout.SOUTH);
        // Summary text stays empty until updateFlagCountDisplays runs after the first flags are
        // set.
        pixcount_info_box.add(pixelCountSummaryLabel = new JLabel());
        pixelCountSummaryLabel.setForeground(NOTIDENTIFIED_COLOR);
        pixcount_info_box.add(pixelCountCurrentSpotLabel = new JLabel("Current spot: N/A"));
        // Monospaced font keeps the per-spot readouts aligned as the values change.
        pixelCountCurrentSpotLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        
        add(pixcount_pnl);
        
        // Signal/Noise panel:
        JPanel signoise_pnl = new JPanel(new BorderLayout());
        TitledBorder signoise_border = BorderFactory.createTitledBorder("Un-Detected");
        signoise_border.setTitleColor(UNDETECTED_COLOR);
        signoise_pnl.setBorder(signoise_border);
        JPanel signoise_cond_pnl = new JPanel(new BorderLayout());
        // The condition reads: spot intensity minus background, over background pixel SD, below
        // the threshold, tested per dye.
        signoise_cond_pnl.add(new JLabel("(F-B)/BSD < ", JLabel.CENTER), BorderLayout.CENTER);
        Box sn_vals_box = Box.createVerticalBox();
        signoise_cond_pnl.add(sn_vals_box, BorderLayout.EAST);
        // Lesser-dye input and label are green and greater-dye ones red, matching the colored
        // values in the readout HTML.
        JPanel lesser_dye_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sn_vals_box.add(lesser_dye_pnl);
        lesser_dye_pnl.add(lesserDyeSigNoiseText);
        lesserDyeSigNoiseText.setForeground(GREEN);
        JLabel lesser_dye_label = new JLabel("---");
        lesserDyeLabels.add(lesser_dye_label);
        lesser_dye_label.setForeground(GREEN);
        lesser_dye_pnl.add(lesser_dye_label);
        sn_vals_box.add(new JLabel(" & "));
        JPanel greater_dye_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sn_vals_box.add(greater_dye_panel);
        greater_dye_panel.add(greaterDyeSigNoiseText);
        greaterDyeSigNoiseText.setForeground(RED);
        JLabel greater_dye_label = new JLabel("---");
        greaterDyeLabels.add(greater_dye_label);
        greater_dye_label.setForeground(RED);
        greater_dye_panel.add(greater_dye_label);
        signoise_pnl.add(signoise_cond_pnl, BorderLayout.NORTH);
        Box signoise_info_box = Box.createVerticalBox();
        signoise_pnl.add(signoise_info_box, BorderLayout.SOUTH);
        signoise_info_box.add(sigNoiseSummaryLabel = new JLabel());
        sigNoiseSummaryLabel.setForeground(UNDETECTED_COLOR);
        signoise_info_box.add(sigNoiseCurrentSpotLabel = new JLabel());
        sigNoiseCurrentSpotLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Size the label using a placeholder of the widest expected content
        sigNoiseCurrentSpotLabel.setText(
            "<html><body>"
            + "F[<font color=#11AA11>xxxxxx</font><font color=#000000>|</font><font color=#AA1111>xxxxxx</font>]"
            + "  -  "
            + "B[<font color=#11AA11>xxx</font><font color=#000000>|</font><font color=#AA1111>xxx]</font>"
            + "<br>"
            + "------------------------    = "
            + "[<font color=#11AA11>xxxxx.xx</font><font color=#000000>|</font><font color=#AA1111>xxxxx.xx</font>]"
            + "<br>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;BSD[<font color=#11AA11>xxxx</font><font color=#000000>|</font><font color=#AA1111>xxxx]</font>"
            + "</body></html>"
        );
        // Freezing the size while the widest placeholder is shown keeps the panel from resizing as
        // mouseMoved writes shorter or longer text.
        sigNoiseCurrentSpotLabel.setMaximumSize(sigNoiseCurrentSpotLabel.getPreferredSize());
        sigNoiseCurrentSpotLabel.setPreferredSize(sigNoiseCurrentSpotLabel.getPreferredSize());
        
        sigNoiseCurrentSpotLabel.setText("N/A");
        add(signoise_pnl);
        
        // Saturation panel:
        JPanel sat_pnl = new JPanel(new BorderLayout());
        TitledBorder sat_border = BorderFactory.createTitledBorder("Saturated");
        sat_border.setTitleColor(SATURATED_COLOR);
        sat_pnl.setBorder(sat_border);
        JPanel sat_cond_pnl = new JPanel(new BorderLayout());
        sat_cond_pnl.add(new JLabel("F > "), BorderLayout.CENTER);
        Box sat_vals_box = Box.createVerticalBox();
        sat_cond_pnl.add(sat_vals_box, BorderLayout.EAST);
        // The local panel and label variables are reused for the saturation panel; the new labels
        // also join the dye label lists so the load renames them.
        lesser_dye_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sat_vals_box.add(lesser_dye_pnl);
        lesser_dye_pnl.add(lesserDyeSatText);
        lesserDyeSatText.setForeground(GREEN);
        lesser_dye_label = new JLabel("---");
        lesserDyeLabels.add(lesser_dye_label);
        lesser_dye_label.setForeground(GREEN);
        lesser_dye_pnl.add(lesser_dye_label);
        sat_vals_box.add(new JLabel(" & "));
        greater_dye_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sat_vals_box.add(greater_dye_panel);
        greater_dye_panel.add(greaterDyeSatText);
        greaterDyeSatText.setForeground(RED);
        greater_dye_label = new JLabel("---");
        greaterDyeLabels.add(greater_dye_label);
        greater_dye_label.setForeground(RED);
        greater_dye_panel.add(greater_dye_label);
        sat_pnl.add(sat_cond_pnl, BorderLayout.NORTH);
        Box sat_info_box = Box.createVerticalBox();
        sat_pnl.add(sat_info_box, BorderLayout.SOUTH);
        sat_info_box.add(satSummaryLabel = new JLabel());
        satSummaryLabel.setForeground(SATURATED_COLOR);
        sat_info_box.add(satCurrentSpotLabel = new JLabel("Current spot: N/A"));
        satCurrentSpotLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        
        add(sat_pnl);
        
        // Create viewer...
        add(vaImgHolder = new JPanel(new BorderLayout()));
        // The load swaps the holder's contents, first to a loading message and then to the viewer.
        vaImgHolder.setBorder(new EtchedBorder());
        
        // Filters on/off checkbox
        filtersActiveCheck = new JCheckBox("Apply");
        add(filtersActiveCheck);
        filtersActiveCheck.setActionCommand(TOGGLE_APPLY_FILTERS_CMD);
        filtersActiveCheck.addActionListener(this);
        
        // Create save button:
        workingIcon = ImageIcons.getAnimatedLoadingIcon();
        // Disabled until the load callback decides the user's rights; actionPerformed re-evaluates
        // it whenever Apply changes.
        saveFlagsBtn = new JButton("Save as new dataset");
        add(saveFlagsBtn);
        saveFlagsBtn.setActionCommand(SAVE_CMD);
        saveFlagsBtn.addActionListener(this);
        saveFlagsBtn.setEnabled(false);
        
        // Stores the current field values as the experiment's defaults in Exp_prefs.
        saveThresholdsBtn = new JButton("Set as exp defaults");
        saveThresholdsBtn.setFont(new Font("Serif", Font.PLAIN, 10));
        add(saveThresholdsBtn);
        saveThresholdsBtn.setActionCommand(SAVE_THRESHOLDS_CMD);
        saveThresholdsBtn.addActionListener(this);
        saveThresholdsBtn.setEnabled(false);
        
        // Lay out everything with a SpringLayout
        sl.putConstraint(SpringLayout.NORTH, pixcount_pnl, 10, SpringLayout.NORTH, this);
        sl.putConstraint(SpringLayout.NORTH, signoise_pnl, 10, SpringLayout.NORTH, this);
        sl.putConstraint(SpringLayout.NORTH, sat_pnl, 10, SpringLayout.NORTH, this);
        
        // The three threshold panels sit in a row along the top, each 10 pixels right of the
        // previous one.
        sl.putConstraint(SpringLayout.WEST, pixcount_pnl, 10, SpringLayout.WEST, this);
        sl.putConstraint(SpringLayout.WEST, signoise_pnl, 10, SpringLayout.EAST, pixcount_pnl);
        sl.putConstraint(SpringLayout.WEST, sat_pnl, 10, SpringLayout.EAST, signoise_pnl);
        
        // Threshold button and checkbox stack at the left edge, their bottoms chained upward from
        // the top of the viewer holder.
        sl.putConstraint(SpringLayout.WEST, saveThresholdsBtn, 10, SpringLayout.WEST,
            this);
        sl.putConstraint(SpringLayout.SOUTH, saveThresholdsBtn, -10, SpringLayout.NORTH, 
            filtersActiveCheck);
        sl.putConstraint(SpringLayout.WEST, filtersActiveCheck, 10, SpringLayout.WEST,
            this);
        sl.putConstraint(SpringLayout.SOUTH, filtersActiveCheck, -10,
            SpringLayout.NORTH, vaImgHolder);
        // The viewer holder spans from below the signal/noise panel to above the save button and
        // across the width minus margins, so it takes all spare space.
        sl.putConstraint(SpringLayout.EAST, vaImgHolder, -10,
            SpringLayout.EAST, this);
        sl.putConstraint(SpringLayout.SOUTH, vaImgHolder, -10,
            SpringLayout.NORTH, saveFlagsBtn);
        sl.putConstraint(SpringLayout.NORTH, vaImgHolder, 10, SpringLayout.SOUTH,
            signoise_pnl);
        sl.putConstraint(SpringLayout.WEST, vaImgHolder, 10, SpringLayout.WEST,
            this);
        // Save button is pinned to the bottom right corner, inset 10 from the bottom and 40 from
        // the right.
        sl.putConstraint(SpringLayout.SOUTH, saveFlagsBtn, -10, SpringLayout.SOUTH,
            this);
        sl.putConstraint(SpringLayout.EAST, saveFlagsBtn, -40, SpringLayout.EAST,
            this);
            
            // numerical formatting things
        nFmt = NumberFormat.getInstance();
        // Min and max fraction digits both at 2 give a fixed two-decimal output.
        nFmt.setMaximumFractionDigits(2);
        nFmt.setMinimumFractionDigits(2);
        nFmt.setGroupingUsed(false);
        
        // Loading starts last because its callback touches the fields, labels and buttons created
        // above.
        loadFromDatabaseAsync();
    }
    
    /**
     * Sets flags based on the directly-specified array new_flags, overriding the initial
     * filtering including the database-sourced initial values.
     */
    public void setFlags(int[] new_flags) {
        // Needs a finished load, since both filteredArrayData and vaImg are dereferenced here.
        filteredArrayData = filteredArrayData.withFlags(new_flags);
        
        // Counts are read back from filteredArrayData, so they must be updated after withFlags,
        // not before.
        updateFlagCountDisplays();
        // Refresh the VirtualArrayImage:
        vaImg.setData(new ArrayData[] { filteredArrayData }, null, null);
    
        vaImg.setMarkColor(Color.BLUE.brighter());
        vaImg.setMarkStyle(2);
        // Spots carrying any code in the map are marked in that code's color.
        vaImg.markFlagged(VAIMG_MARK_COLORS_MAP);
    }
    
    /**
     * Applies filtering based on current threshold value fields to filteredArrayData values and 
     * sets flags on that basis.
     */
    public void applyFilters() throws NumberFormatException {
        // Collects the thresholds actually used; it becomes paramVals for briefParams and the save
        // path.
        Map param_vals = new HashMap();
    
        // Zero means unflagged; filtering always starts from zeros, so stored database flags are
        // not kept on spots that no filter catches.
        int[] new_flags = new int[filteredArrayData.numSpots()];
        // Two rows, one per channel, indexed by channel number minus 1.
        int[][] per_ch_filter_results = new int[][] { new int[filteredArrayData.numSpots()], new int[filteredArrayData.numSpots()] };
        
        // These defaults switch a test off when its field is blank: no pixel count of 0 or more is
        // below -1, and any comparison with NaN is false.
        int pixel_count = -1;
        float ld_sn_thresh = Float.NaN, gd_sn_thresh = Float.NaN, ld_sat_thresh = Float.NaN,
            gd_sat_thresh = Float.NaN;
        
        String val = pixelCountText.getText().trim();
        if (val.length() > 0) {
            // A non-numeric entry throws NumberFormatException out of this method before any field
            // of the panel has changed.
            pixel_count = Integer.parseInt(val);
            param_vals.put("total_pixels_threshold", new BigDecimal(pixel_count));
        }
        val = lesserDyeSigNoiseText.getText().trim();
        if (val.length() > 0) {
            ld_sn_thresh = Float.parseFloat(val);
            // Key suffix is the channel number; for example, a lesser dye on channel 2 gives
            // "sig_noise_threshold2".
            param_vals.put("sig_noise_threshold" + lesserDyeChNum, new BigDecimal(ld_sn_thresh));
        }
        val = greaterDyeSigNoiseText.getText().trim();
        if (val.length() > 0) {
            gd_sn_thresh = Float.parseFloat(val);
            param_vals.put("sig_noise_threshold" + greaterDyeChNum, new BigDecimal(gd_sn_thresh));
        }
        val = lesserDyeSatText.getText().trim();
        if (val.length() > 0) {
            ld_sat_thresh = Float.parseFloat(val);
            param_vals.put("saturation_threshold" + lesserDyeChNum, new BigDecimal(ld_sat_thresh));
        }
        val = greaterDyeSatText.getText().trim();
        if (val.length() > 0) {
            gd_sat_thresh = Float.parseFloat(val);
            param_vals.put("saturation_threshold" + greaterDyeChNum, new BigDecimal(gd_sat_thresh));
        }
        
        // For each spot in filteredArrayData:
        //   Apply filters, setting flags as appropriate
        int not_identified = NOTIDENTIFIED.intValue(), undetected = UNDETECTED.intValue(),
            saturated = SATURATED.intValue();
        
        // Flag check validity!
        boolean check_sn_ld = filteredArrayData.hasChannel(lesserDyeChNum) && filteredArrayData.hasBackground(lesserDyeChNum) &&
            filteredArrayData.hasBackgroundPixelSD(lesserDyeChNum);
        // Each test runs only if the data holds what it reads: signal/noise needs intensity,
        // background and background SD, saturation needs intensity only, and not-identified needs
        // pixel counts. A test that does not run never fails.
        boolean check_sn_gd = filteredArrayData.hasChannel(greaterDyeChNum) && filteredArrayData.hasBackground(greaterDyeChNum) &&
            filteredArrayData.hasBackgroundPixelSD(greaterDyeChNum);
        boolean check_sat_ld = filteredArrayData.hasChannel(lesserDyeChNum);
        boolean check_sat_gd = filteredArrayData.hasChannel(greaterDyeChNum);
        boolean check_pc = filteredArrayData.hasPixelCounts();
        
        // Spots are visited from last to first; the order has no effect, because each spot is
        // judged alone.
        for (int i = filteredArrayData.numSpots()-1; i >= 0; i--) {
            // Example: F = 500, B = 200 and BSD = 150 give (500 - 200) / 150 = 2.0, which fails a
            // 3.0 threshold.
            boolean ld_sn_fail = check_sn_ld ? (filteredArrayData.channel(lesserDyeChNum, i) - filteredArrayData.background(lesserDyeChNum, i)) /
                    filteredArrayData.backgroundPixelSD(lesserDyeChNum, i) < ld_sn_thresh : false;
            boolean gd_sn_fail = check_sn_gd ? (filteredArrayData.channel(greaterDyeChNum, i) - filteredArrayData.background(greaterDyeChNum, i)) /
                    filteredArrayData.backgroundPixelSD(greaterDyeChNum, i) < gd_sn_thresh : false;
            boolean ld_sat_fail = check_sat_ld ? filteredArrayData.channel(lesserDyeChNum, i) > ld_sat_thresh : false;
            boolean gd_sat_fail = check_sat_gd ? filteredArrayData.channel(greaterDyeChNum, i) > gd_sat_thresh : false;
            
            
            // Not-identified takes precedence over the other flags, and a negative pixel count
            // never counts as too few. With a threshold of 80, a spot of 50 pixels is not
            // identified but a spot of 80 is not flagged by this test.
            if (check_pc && filteredArrayData.pixelCount(i) >= 0 && filteredArrayData.pixelCount(i) < pixel_count) {
                new_flags[i] = not_identified;
                per_ch_filter_results[lesserDyeChNum-1][i] = not_identified;
                if (greaterDyeChNum != -1) {
                    per_ch_filter_results[greaterDyeChNum-1][i] = not_identified;
                }
            } else if (
                (ld_sn_fail && gd_sn_fail) || 
                (Float.isNaN(ld_sn_thresh) && gd_sn_fail) || 
                (Float.isNaN(gd_sn_thresh) && ld_sn_fail))
            {
                // Undetected needs both dyes to fail, or one dye to fail while the other's
                // threshold is blank. With both thresholds at 3.0, ratios of 2.0 and 4.0 leave the
                // spot unflagged.
                new_flags[i] = undetected;
            } else if (
                (ld_sat_fail && gd_sat_fail) || 
                (Float.isNaN(ld_sat_thresh) && gd_sat_fail) || 
                (Float.isNaN(gd_sat_thresh) && ld_sat_fail))
            {
                // Saturated follows the same both-or-blank rule and only applies when neither
                // earlier flag was set.
                new_flags[i] = saturated;
            }
            
            // Per-channel results are recorded whatever overall flag was chosen. A channel that
            // fails saturation overwrites its undetected mark, and either result overwrites a
            // not-identified mark.
            if (ld_sn_fail) {                 per_ch_filter_results[lesserDyeChNum-1][i] = undetected;      }
            if (gd_sn_fail) {                 per_ch_filter_results[greaterDyeChNum-1][i] = undetected;     }
            if (ld_sat_fail) {                per_ch_filter_results[lesserDyeChNum-1][i] = saturated;       }
            if (gd_sat_fail) {                per_ch_filter_results[greaterDyeChNum-1][i] = saturated;      }
        }
        
        // State is replaced only after all parsing has succeeded; setFlags then refreshes the
        // data, the counts and the viewer.
        this.paramVals = param_vals;
        this.perChannelFilterResults = per_ch_filter_results;
        setFlags(new_flags);
    }
    
    /**
     * Updates counts & other displays to reflect current flag values.
     */
    protected void updateFlagCountDisplays() {
        // Overall counts come from the flags in filteredArrayData. The lesser, greater and either
        // counts come from perChannelFilterResults and stay 0 when it is null.
        int notident_count = 0, undet_count = 0, ld_undet_count = 0, gd_undet_count = 0, either_undet_count = 0,
            sat_count = 0, ld_sat_count = 0, gd_sat_count = 0, either_sat_count = 0;
        
        int not_identified = NOTIDENTIFIED.intValue(), undetected = UNDETECTED.intValue(),
            saturated = SATURATED.intValue();
        
        // for each spot:
        //   check to see if filtered/flagged, and update filtered counts...
        for (int i = filteredArrayData.numSpots()-1; i >= 0; i--) {
            // Each spot adds to at most one overall count.
            int flag = filteredArrayData.flags(i);
            if (flag == not_identified)      { notident_count++;    }
            else if (flag == undetected)     { undet_count++;       }
            else if (flag == saturated)      { sat_count++;         }
            
            if (perChannelFilterResults != null) {
                // With no greater dye, gd_undet is false without reading the greater row, because
                // && short-circuits.
                boolean ld_undet = perChannelFilterResults[lesserDyeChNum-1][i] == undetected, 
                    gd_undet = greaterDyeChNum != -1 && perChannelFilterResults[greaterDyeChNum-1][i] == undetected;
                
                if (ld_undet) {
                    ld_undet_count++;
                }
                if (gd_undet) {
                    gd_undet_count++;
                }
                // Either counts spots where at least one dye failed. For example, lesser 5,
                // greater 3 and 2 spots failing both give an either count of 6.
                if (ld_undet || gd_undet) {
                    either_undet_count++;
                }
                
                boolean ld_sat = perChannelFilterResults[lesserDyeChNum-1][i] == saturated, gd_sat = greaterDyeChNum != -1 && 
                        perChannelFilterResults[greaterDyeChNum-1][i] == saturated;
                if (ld_sat) {
                    ld_sat_count++;
                }
                if (gd_sat) {
                    gd_sat_count++;
                }
                if (ld_sat || gd_sat) {
                    either_sat_count++;
                }
            }
        }
        
        // Update pixel-count labels in panel
        boolean checked_sn_ld = filteredArrayData.hasChannel(lesserDyeChNum) && filteredArrayData.hasBackground(lesserDyeChNum) &&
            filteredArrayData.hasBackgroundPixelSD(lesserDyeChNum);
        // A panel shows N/A when the data lacks what its filter needs, using the same checks as
        // applyFilters.
        boolean checked_sn_gd = filteredArrayData.hasChannel(greaterDyeChNum) && filteredArrayData.hasBackground(greaterDyeChNum) &&
            filteredArrayData.hasBackgroundPixelSD(greaterDyeChNum);
        boolean checked_sat_ld = filteredArrayData.hasChannel(lesserDyeChNum);
        boolean checked_sat_gd = filteredArrayData.hasChannel(greaterDyeChNum);
        boolean checked_pc = filteredArrayData.hasPixelCounts();
        
        pixelCountSummaryLabel.setText(    (checked_pc    ? (notident_count + " spots")    : "N/A")    );
        pixelCountSummaryLabel.revalidate();
        // Format is the total spots, then (lesser | greater | either), colored to match the dyes,
        // with yellow for either.
        sigNoiseSummaryLabel.setText(      (checked_sn_ld || checked_sn_gd    ?
            "<html><body>" + (
            undet_count + " spots (" +
            "<font color=#11AA11>" + ld_undet_count + "</font> | " +
            "<font color=#AA1111>" + gd_undet_count + "</font> | " + 
            "<font color=#FFFF00>" + either_undet_count + "</font>" + 
            ")"
            ) + "</body></html>"    : "N/A"    ));
        sigNoiseSummaryLabel.revalidate();
        satSummaryLabel.setText(           (checked_sat_ld || checked_sat_gd  ?    
            "<html><body>" + (
            sat_count + " spots (" +
            "<font color=#11AA11>" + ld_sat_count + "</font> | " +
            "<font color=#AA1111>" + gd_sat_count + "</font> | " + 
            "<font color=#FFFF00>" + either_sat_count + "</font>" + 
        ")"
            ) + "</body></html>"    : "N/A"    ));
        satSummaryLabel.revalidate();
    }
    
    /**
     * Loads filteredArrayData from the database, and sets up other stuff.
     */
    public void loadFromDatabaseAsync() {
        // Dataset ID is built from rawDataId with 0 as the second part, and spot pixel statistics
        // loading is switched on for this panel.
        final DatabaseDataLoadingTask data_loader = new DatabaseDataLoadingTask(
            new DbDataSetId(this.rawDataId, 0)
        );
        data_loader.setLoadSpotPixelStatistics(true);
        
        // Post "loading" message
        vaImgHolder.removeAll();
        JLabel please_wait_lbl = new JLabel("Loading...", workingIcon, JLabel.CENTER);
        vaImgHolder.add(please_wait_lbl, BorderLayout.CENTER);
        vaImgHolder.repaint();
        
        // The listener is the success path: it takes arrayData() as the loaded data without
        // further checks.
        data_loader.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // (SUCCESS)
                    filteredArrayData = data_loader.arrayData();
                    
                    userCanUpdateExp = ArrayTrackDesk.getSharedInstance().canUserUpdateDataSet(
                        filteredArrayData.databaseDataSetId()
                    );
                    // Flag saving also requires Apply, because the Reflag row records paramVals,
                    // which only applyFilters sets.
                    saveFlagsBtn.setEnabled(userCanUpdateExp && filtersActiveCheck.isSelected());
                    saveThresholdsBtn.setEnabled(userCanUpdateExp);
        
                    // With two label names, the one that sorts first is the lesser dye. For
                    // example, names "A" on channel 2 and "B" on channel 1 give lesser 2 and
                    // greater 1; equal names give lesser 1.
                    if (
                        filteredArrayData.labelName(1) != null &&
                        filteredArrayData.labelName(2) != null
                    )
                    {
                        lesserDyeChNum = (filteredArrayData.labelName(1)
                            .compareTo(
                                filteredArrayData.labelName(2)
                        ) <= 0) ? 1 : 2;
                        for (Iterator lbls_it = lesserDyeLabels.iterator(); lbls_it.hasNext(); ) {
                            ((JLabel)lbls_it.next()).setText(filteredArrayData.labelName(lesserDyeChNum));
                        }
                        greaterDyeChNum = (lesserDyeChNum == 1) ? 2 : 1;
                        for (Iterator lbls_it = greaterDyeLabels.iterator(); lbls_it.hasNext(); ) {
                            ((JLabel)lbls_it.next()).setText(filteredArrayData.labelName(greaterDyeChNum));
                        }
                    } else {
                        // With at most one name, the lesser dye is channel 1 unless only channel 2
                        // is named, and -1 marks the greater dye as absent.
                        lesserDyeChNum = (filteredArrayData.labelName(2) == null) ? 1 : 2;
                        for (Iterator lbls_it = lesserDyeLabels.iterator(); lbls_it.hasNext(); ) {
                            ((JLabel)lbls_it.next()).setText(filteredArrayData.labelName(lesserDyeChNum));
                        }
                        greaterDyeChNum = -1;
                        for (Iterator lbls_it = greaterDyeLabels.iterator(); lbls_it.hasNext(); ) {
                            ((JLabel)lbls_it.next()).setText("N/A");
                        }
                    }
                    
                    // Thresholds load after the channels are chosen, because the preference keys
                    // carry channel numbers. A failure is only logged and leaves the fields as
                    // they were.
                    try {
                        loadDefaultThresholdValuesForExperiment();
                    } catch (SQLException se) {
                        System.err.println("Couldn't load QF default threshold values: " + se);
                    }

                    // Set up viewer:
                    vaImg = new VirtualArrayImage(filteredArrayData);
                    // The panel listens to the viewer's mouse motion to update the current-spot
                    // readouts.
                    vaImg.addMouseMotionListener(QFPanel.this);

                    vaImgHolder.removeAll();
                    JPanel bars_panel = new JPanel(new BorderLayout());
                    bars_panel.add(vaImg.getToolPanel(), BorderLayout.SOUTH);
                    // The tool panel is added but hidden, so only the menu bar is visible.
                    vaImg.getToolPanel().setVisible(false);
                    bars_panel.add(vaImg.getMenuBar(), BorderLayout.NORTH);
                    vaImgHolder.add(new JScrollPane(vaImg), BorderLayout.CENTER);
                    vaImgHolder.add(bars_panel, BorderLayout.NORTH);
                    vaImgHolder.revalidate();
                    repaint();
                    
                    // Captured before any filtering, so clearing Apply can restore the database
                    // flags.
                    dbFlagVals = filteredArrayData.flagsArray();
                    
                    // Cleared so that the stored flags show no per-channel breakdown until filters
                    // are applied.
                    perChannelFilterResults = null;
        
                    // If appropriate, set flags based on thresholds:
                    if (filtersActiveCheck.isSelected()) {
                        applyFilters();
                    } else {
                        setFlags(dbFlagVals);
                    }
        
                    // Update title of containing internal frame...
                    JInternalFrame ifr = (JInternalFrame) javax.swing.SwingUtilities.
                        getAncestorOfClass(JInternalFrame.class, QFPanel.this);
                    // The title is set only when the panel sits inside an internal frame.
                    if (ifr != null) {
                        ifr.setTitle("QF: " + filteredArrayData.dataSetName());
                    }
                }
            }
        );
        data_loader.launchAsync();
    }
    
    /**
     * Saves the user-specified flag values back to the database.
     */
    protected void saveToDatabaseAsync() {
        // While saving, the button shows only the working icon; its text is kept so it can be
        // restored.
        saveFlagsBtn.setEnabled(false);
        final String save_btn_text = saveFlagsBtn.getText();
        saveFlagsBtn.setText(null);
        saveFlagsBtn.setIcon(workingIcon);
        
        // Data is captured now, so flag changes made during the save do not change what is
        // written.
        final ArrayData a_data = filteredArrayData;
        // The database work runs on its own thread, keeping the UI responsive during the per-spot
        // updates.
        final Thread t = new Thread() {
            public void run() {
                try {
                    saveToDatabase(a_data);
                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                    Utils.postDialog("Success: a new dataset was created with the new flag values.", "Success",
                     JOptionPane.INFORMATION_MESSAGE);
                } catch (SQLException se) {
                    Utils.postDialog("Could not write the flag data: " + se.getMessage() + "\nNo changes were saved.",
                        "Error Writing Flag Data", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Re-enable save button & reset text...
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                // The restore goes through invokeLater so the button is changed on
                                // the event thread, and it reapplies the usual enable rule.
                                saveFlagsBtn.setEnabled(userCanUpdateExp && filtersActiveCheck.isSelected());
                                saveFlagsBtn.setIcon(null);
                                saveFlagsBtn.setText(save_btn_text);
                            }
                        }
                    );
                }
            }
        };
        t.start();
    }
    
    /**
     * Saves the user-specified flag values back to the database.
     */
    protected void saveToDatabase(ArrayData a_data) throws SQLException {
        Connection conn = null;
        try {
            // A fresh connection with auto commit off makes the copy, the flag updates and the
            // Reflag insert one transaction, committed together or rolled back together.
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            
            // Turn off auto commit:
            conn.setAutoCommit(false);
            
            // Copy the ArrayRawData record:
            long new_ard_id = ArrayTrackDesk.getSharedInstance().copyRawDataSet(
                this.rawDataId, 
                "reflag(" + briefParams() + ")",
                true,
                -1L,
                conn
            );
            
            // Write the flag values to the spot table
            PreparedStatement flags_pstmt = conn.prepareStatement(
                "UPDATE RawIntensity SET flag = ? " +
                "WHERE arrayrawdataid = " + new_ard_id + " AND spotid = ?"
            );
            //    for each spot:
            for (int i = 0; i < a_data.numSpots(); i++) {
                // One UPDATE per spot on the copied dataset, matched by spot ID; the source
                // dataset keeps its flags.
                flags_pstmt.setInt(1, a_data.flags(i));
                flags_pstmt.setLong(2, a_data.spotId(i));
                flags_pstmt.executeUpdate();
            }
            
            // Write the new Reflag record:
            PreparedStatement reflag_pstmt = conn.prepareStatement(
                "INSERT INTO Reflag " +
                "(arrayrawdataid, reflag_of_rawdataset, reflag_date, userid," +
                "total_pixels_threshold," +
                "sig_noise_threshold1, sig_noise_threshold2," +
                "saturation_threshold1, saturation_threshold2)" +
                " VALUES(?,?,?,?,?,?,?,?,?)"
            );
            // Column order: new dataset, source dataset, time, user, then the five thresholds. A
            // key absent from paramVals yields null here.
            int cnum = 1;
            reflag_pstmt.setLong(cnum++, new_ard_id);
            reflag_pstmt.setLong(cnum++, this.rawDataId);
            reflag_pstmt.setTimestamp(cnum++, new Timestamp(new Date().getTime()));
            reflag_pstmt.setString(cnum++, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
            
            reflag_pstmt.setBigDecimal(cnum++, (BigDecimal)paramVals.get("total_pixels_threshold"));
            // Fixed suffixes 1 and 2 match the paramVals keys because channel numbers are 1 or 2,
            // so these columns are per channel, not per lesser or greater dye.
            reflag_pstmt.setBigDecimal(cnum++, (BigDecimal)paramVals.get("sig_noise_threshold1"));
            reflag_pstmt.setBigDecimal(cnum++, (BigDecimal)paramVals.get("sig_noise_threshold2"));
            reflag_pstmt.setBigDecimal(cnum++, (BigDecimal)paramVals.get("saturation_threshold1"));
            reflag_pstmt.setBigDecimal(cnum++, (BigDecimal)paramVals.get("saturation_threshold2"));
            reflag_pstmt.executeUpdate();
            
            conn.commit();
            
        } catch (SQLException se) {
            // A rollback failure is only logged, so the original exception still propagates to the
            // caller.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException se2) {
                    System.err.println("Error while rolling back: " + se2);
                }
            }
            
            throw se;
        } finally {
            // The connection is closed on every path, after commit or rollback.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    System.err.println("Error while closing connection: " + se);
                }
            }
        }
    }
    
    /**
     * Returns a brief description of the filtering parameters, based on this.paramVals map.
     */
    protected String briefParams() {
        BigDecimal tp = (BigDecimal)paramVals.get("total_pixels_threshold"),
            sn_ld = (BigDecimal)paramVals.get("sig_noise_threshold" + lesserDyeChNum),
            sn_gd = (BigDecimal)paramVals.get("sig_noise_threshold" + greaterDyeChNum),
            sat_ld = (BigDecimal)paramVals.get("saturation_threshold" + lesserDyeChNum),
            sat_gd = (BigDecimal)paramVals.get("saturation_threshold" + greaterDyeChNum);
        
        // Parts are fp< for pixel count, sn< for signal/noise and f> for saturation; equal dye
        // values collapse to one value, and a missing one shows as _. Example: 80, both 3 and both
        // 60000 give "fp<80|sn<3|f>60000", while sn 3 with the other blank gives "sn<3,_".
        String tp_descr = (tp != null) ? "fp<" + tp : null;
        String sn_descr = null; 
        if (sn_ld != null && sn_gd != null) {
            sn_descr = "sn<" + (sn_ld.equals(sn_gd) ? sn_ld.toString() : (sn_ld + "," + sn_gd.toString()));  
        } else if (sn_ld != null) {
            sn_descr = "sn<" + sn_ld.toString() + ",_";
        } else if (sn_gd != null) {
            sn_descr = "sn<_," + sn_gd.toString();
        }
        String sat_descr = null; 
        if (sat_ld != null && sat_gd != null) {
            sat_descr = "f>" + (sat_ld.equals(sat_gd) ? sat_ld.toString() : (sat_ld + "," + sat_gd.toString()));  
        } else if (sat_ld != null) {
            sat_descr = "f>" + sat_ld.toString() + ",_";
        } else if (sat_gd != null) {
            sat_descr = "f>_," + sat_gd.toString();
        }
        
        // Present parts are joined with |; if every threshold was blank the result is an empty
        // string.
        StringBuilder buf = new StringBuilder();
        if (tp_descr != null)  { buf.append(tp_descr);  }
        if (sn_descr != null) {
            if (buf.length() > 0) { buf.append('|'); }
            buf.append(sn_descr);
        }
        if (sat_descr != null) {
            if (buf.length() > 0) { buf.append('|'); }
            buf.append(sat_descr);
        }
        
        return buf.toString();
    }

    // Listener interface
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        
        // Enter in a field with filters off clicks the checkbox, which fires
        // TOGGLE_APPLY_FILTERS_CMD and applies the filters through the next branch.
        if (cmd == THRESHOLD_TEXT_ACCEPTED_CMD) {
            if (filtersActiveCheck.isSelected()) {
                // Coming from a text box...
                if (filteredArrayData != null) {
                    applyFilters();
                }
            } else {
                // Otherwise turn filters on...
                filtersActiveCheck.doClick();
            }
        } else if (cmd == TOGGLE_APPLY_FILTERS_CMD) {
            if (filtersActiveCheck.isSelected()) {
                if (filteredArrayData != null) {
                    applyFilters();
                }
            } else {
                // Turning filters off drops the per-channel results and shows the database flags
                // again.
                perChannelFilterResults = null;
                setFlags(dbFlagVals);
            }
            // Flag saving is only offered while Apply is on and the user may update the dataset.
            saveFlagsBtn.setEnabled(userCanUpdateExp && filtersActiveCheck.isSelected());
        } else if (cmd == SAVE_CMD)  {
            saveToDatabaseAsync();
        } else if (cmd == SAVE_THRESHOLDS_CMD) {
            try {
                // saveThresholdsForExp reports the errors it catches in its own dialogs.
                saveThresholdsForExp();
            } catch (SQLException se) {
                JOptionPane.showMessageDialog(this, "Could not save the threshold values: " + se.getMessage() + 
                    "\nNo changes were saved.", "Error Writing Threshold Values", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /* Called when the mouse has been moved over the image */
    public void mouseMoved(MouseEvent me) {
        if (filteredArrayData != null && vaImg != null) {
            // A row of -1 means the pointer is not over a spot; all three readouts are then reset.
            int rnum = vaImg.getMouseOverBoxRow(), cnum = vaImg.getMouseOverBoxColumn();
            if (rnum != -1) {
                int i = filteredArrayData.indexForRowAndColNums(rnum, cnum);
                
                pixelCountCurrentSpotLabel.setText(
                    "F pixels = " + filteredArrayData.pixelCount(i));
                
                // A missing greater channel, background or SD becomes NaN; the (int) casts then
                // print 0, and the ratios print the formatter's NaN text.
                float f_ld = filteredArrayData.channel(lesserDyeChNum, i),
                    f_gd = filteredArrayData.hasChannel(greaterDyeChNum) ?
                        filteredArrayData.channel(greaterDyeChNum, i) : Float.NaN;
                
                float b_ld = filteredArrayData.hasBackground(lesserDyeChNum) ?
                        filteredArrayData.background(lesserDyeChNum, i) : Float.NaN,
                    b_gd = filteredArrayData.hasBackground(greaterDyeChNum) ?
                        filteredArrayData.background(greaterDyeChNum, i) : Float.NaN;

                float bsd_ld = filteredArrayData.hasBackgroundPixelSD(lesserDyeChNum) ?
                    filteredArrayData.backgroundPixelSD(lesserDyeChNum, i) : Float.NaN, 
                    bsd_gd = filteredArrayData.hasBackgroundPixelSD(greaterDyeChNum) ?
                        filteredArrayData.backgroundPixelSD(greaterDyeChNum, i) : Float.NaN;

                // Same layout as the placeholder that sized this label in the constructor.
                String sn_html = "<html><body>"
                    + "F[<font color=#11AA11>" + (int)f_ld + "</font><font color=#000000>|</font>"
                    + "<font color=#AA1111>" + (int)f_gd + "</font>]"
                    + "  -  "
                    + "B[<font color=#11AA11>" + (int)b_ld + "</font><font color=#000000>|</font>"
                    + "<font color=#AA1111>" + (int)b_gd + "]</font>"
                    + "<br>"
                    + "------------------------    = "
                    + "[<font color=#11AA11>" + nFmt.format((f_ld - b_ld) / bsd_ld) + "</font><font color=#000000>|</font>"
                    + "<font color=#AA1111>" + nFmt.format((f_gd - b_gd) / bsd_gd) + "</font>]"
                    + "<br>"
                    + "       BSD[<font color=#11AA11>" + (int)bsd_ld + "</font><font color=#000000>|</font>"
                    + "<font color=#AA1111>" + (int)bsd_gd + "]</font>"
                    + "</body></html>";
                sigNoiseCurrentSpotLabel.setText(sn_html);
                    
                satCurrentSpotLabel.setText(
                    "<html><body>"
                    + "F = [<font color=#11AA11>" + (int)f_ld + "</font><font color=#000000>|</font>"
                    + "<font color=#AA1111>" + (int)f_gd + "</font>]"
                    + "</body></html>"
                );
                
            } else {
                pixelCountCurrentSpotLabel.setText("Current spot: N/A");
                sigNoiseCurrentSpotLabel.setText("Current spot: N/A");
                satCurrentSpotLabel.setText("Current spot: N/A");
            }
        }
    }
    
    /* Called when the mouse is dragged over the image */
    public void mouseDragged(MouseEvent me) { /* No-op */ }
    
    /**
     * Fixed size, used when main packs the frame.
     */
    public Dimension getPreferredSize() {
        return new Dimension(950, 650);
    }
    
    /**
     * Loads the default threshold values applicable to this particular
     * array from the database.
     */
    public void loadDefaultThresholdValuesForExperiment() throws SQLException {
        HashMap thresh_defs = new HashMap();
        
        // Reads all QF preferences of the experiment that owns this raw dataset by joining the
        // prefs to hybridization, image and raw data.
        Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(
            "SELECT ep.prefname, ep.prefvalnum " + 
            "FROM Exp_prefs ep, Hybridization h, Image img, ArrayRawData ard " +
            "WHERE ep.category = '" + PREF_CATEGORY + "' AND ep.expid = h.expid " + 
            "AND h.hybid = img.hybid AND img.imageid = ard.imageid " + 
            "AND ard.arrayrawdataid = " + rawDataId
        );
        
        while (rs.next()) {
            String pref = rs.getString(1);
            BigDecimal bd_val = rs.getBigDecimal(2);
            // A null numeric value becomes an empty string, so its field shows blank and that test
            // stays off.
            thresh_defs.put(pref, bd_val != null ? bd_val.toString() : "");
        }
        
        // If database values weren't found, use fallback/default values
        if (thresh_defs.size() == 0) {
            // Fallbacks apply only when the experiment has no QF rows at all; a single stored row
            // suppresses all of them.
            thresh_defs.put("total_pixels_threshold", "80");
            thresh_defs.put("sig_noise_threshold1", "3.0");
            thresh_defs.put("sig_noise_threshold2", "3.0");
            thresh_defs.put("saturation_threshold1", "60000");
            thresh_defs.put("saturation_threshold2", "60000");
        }
        
        // And finally set values into text fields
        pixelCountText.setText((String)thresh_defs.get("total_pixels_threshold"));
        // Keys use channel numbers, so a stored channel-2 value goes to whichever dye sits on
        // channel 2.
        lesserDyeSigNoiseText.setText((String)thresh_defs.get("sig_noise_threshold" + lesserDyeChNum));
        greaterDyeSigNoiseText.setText((String)thresh_defs.get("sig_noise_threshold" + greaterDyeChNum));
        lesserDyeSatText.setText((String)thresh_defs.get("saturation_threshold" + lesserDyeChNum));
        greaterDyeSatText.setText((String)thresh_defs.get("saturation_threshold" + greaterDyeChNum));

        stmt.close();
    }
    
    /**
     * Saves the user-specified threshold values associated with the experiment 
     * this.filteredArrayData is hybridized in.
     */
    protected void saveThresholdsForExp() throws SQLException {
        Connection conn = null;
        // Set before each parse, so the error message can name the value that failed.
        String threshold_str = null;
        
        try {
            // The delete and the inserts share one transaction, so old defaults are replaced only
            // if every insert succeeds.
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit(false);
            
            // Get expid:
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(
                "SELECT h.expid FROM Hybridization h, Image img, ArrayRawData ard " + 
                "WHERE h.hybid = img.hybid AND img.imageid = ard.imageid AND ard.arrayrawdataid = " + rawDataId);
            // Assumes the raw dataset resolves to one experiment row.
            rs.next();
            long exp_id = rs.getLong(1);
            
            // Delete all previous settings for that category:
            stmt.executeUpdate("DELETE FROM Exp_prefs WHERE category = '" +
                PREF_CATEGORY + "' AND expid = " + exp_id);
            
            // Insert settings:
            PreparedStatement ins_pstmt = conn.prepareStatement(
                "INSERT INTO Exp_prefs (expid, category, prefname, prefvalnum) VALUES(" + 
                exp_id + ",'" + PREF_CATEGORY + "',?,?)");
            
            threshold_str = pixelCountText.getText().trim();
            ins_pstmt.setString(1, "total_pixels_threshold");
            // A blank field stores null, which the loader turns back into an empty field.
            ins_pstmt.setBigDecimal(2, threshold_str.length() > 0 ? new BigDecimal(threshold_str) : null);
            ins_pstmt.executeUpdate();
            
            threshold_str = lesserDyeSigNoiseText.getText().trim();
            ins_pstmt.setString(1, "sig_noise_threshold" + lesserDyeChNum);
            ins_pstmt.setBigDecimal(2, threshold_str.length() > 0 ? new BigDecimal(threshold_str) : null);
            ins_pstmt.executeUpdate();
            
            threshold_str = greaterDyeSigNoiseText.getText().trim();
            ins_pstmt.setString(1, "sig_noise_threshold" + greaterDyeChNum);
            ins_pstmt.setBigDecimal(2, threshold_str.length() > 0 ? new BigDecimal(threshold_str) : null);
            ins_pstmt.executeUpdate();
            
            
            threshold_str = lesserDyeSatText.getText().trim();
            ins_pstmt.setString(1, "saturation_threshold" + lesserDyeChNum);
            ins_pstmt.setBigDecimal(2, threshold_str.length() > 0 ? new BigDecimal(threshold_str) : null);
            ins_pstmt.executeUpdate();
            
            threshold_str = greaterDyeSatText.getText().trim();
            ins_pstmt.setString(1, "saturation_threshold" + greaterDyeChNum);
            ins_pstmt.setBigDecimal(2, threshold_str.length() > 0 ? new BigDecimal(threshold_str) : null);
            ins_pstmt.executeUpdate();
            
            conn.commit();
            
            JOptionPane.showMessageDialog(
                ArrayTrackDesk.getSharedInstance(),
                "New threshold values were saved for the experiment.",
                "New Thresholds Saved",
                JOptionPane.INFORMATION_MESSAGE);
            
            stmt.close();
        } catch (Throwable t) {
            // Any failure, including a bad number, is rolled back and reported in a dialog here
            // instead of being thrown.
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                System.err.println("While trying to rollback() saving of thresholds: " + se.getMessage());
            }
                
            String msg, title;
            
            // NumberFormatException comes from a BigDecimal parse, so threshold_str holds the text
            // that failed.
            if (t instanceof NumberFormatException) {
                msg = "The value \"" + threshold_str + "\" couln't be understood as a number.\n" +
                    "Please correct that value and try again.";
                title = "Invalid Number";
            } else {
                msg = "There was an unexpected error, no changes were made.\n" +
                    "The specific error was:\n" + t + ", " + t.getMessage();
                title = "Unexpected Error - No Changes";
            }
            
            JOptionPane.showMessageDialog(
                ArrayTrackDesk.getSharedInstance(),
                msg,
                title,
                JOptionPane.ERROR_MESSAGE
            );
            
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {
                System.err.println(se);
            }
        }
    }
    
    /* Test harness */
    public static void main(String[] args) {
        // Opens the panel in a frame for raw-data ID 0.
        JFrame fr = new JFrame();
        QFPanel qf_pnl = new QFPanel(0L);
        fr.getContentPane().add(qf_pnl);
        fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        fr.pack();
        fr.setVisible(true);
    }
}
