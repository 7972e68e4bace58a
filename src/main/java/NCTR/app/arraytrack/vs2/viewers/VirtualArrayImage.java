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
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.database.TableEdit;
import NCTR.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * VirtualArrayImage shows a view of the data in an array as a set of colored
 * spots in which intensity is represented by brightness, and the ratio between
 * two channels is represented by hue.
 */
public class VirtualArrayImage
        extends JPanel
        implements IArrayDataView, MouseListener, MouseMotionListener,
        ActionListener, ChangeListener {

    // data values and range:
    private ArrayData aData;
    /**
     * Channel 2's minimum is -1 when the data has only one channel. It is then never used, because
     * i2 is NaN.
     */
    private float minChannel1, minChannel2;
      // lowest values of channel 1 and channel 2 respectively; subtracted
      // from the intensities when computing spot colors.

    private List<ActionListener> actionListeners; // created lazily when the
                 // first listener is added

    private boolean subtractBackgrounds;
      // this dictates whether to show intensities adjusted for bkgrnds when
      // filtering and coloring, not whether to actually adjust intensities
      // in the data.

    /**
     * blockBoundaryRixs contains the row indexes at which a new block
     * starts, i.e., at which a new 'row of blocks' starts (the first row is
     * not included). If no boundaries were found, the value is null.
     */
    private IntVector blockBoundaryRixs;

    /**
     * blockBoundaryCixs contains the column indexes at which a new
     * 'column of blocks' starts (the first column is not included).
     * If no boundaries were found, the value is null.
     */
    private IntVector blockBoundaryCixs;


    // painting window:
    private double maxDistinguishableIntensity;
       // intensities above this point are just painted the same
    private int spotDiameter; // in pixels
    private int spotSpacing; // in pixels; size of little space between spots

    private int colorScaleMode; // what kind of scaling function is used for brightness
    private int intensities1ColorChannel; // 0 for red, 1 for green
      // what color channel 1 intensities are mapped to (the other channel gets the other color)

    private int channelsToPaint; // int value of constants BOTH_CHANNELS, CHANNEL_1, CHANNEL_2
    private int intensityThresholdFilterChannels;
          // which channel values to use for intensity threshold filtering

    // filtering:
    private IntVector flagsToFilterOrMark; // if this is null, then negative
          // flags are filtered by default, i.e., not painted.  It is null by
          // default.
    private boolean filterFlaggedData; // whether flagged spots are excluded from display
    /**
     * The mask is indexed row-major (row × numCols + column), 0-based. null means nothing is
     * excluded.
     */
    private boolean[] isSpotExcluded; // provides a mask of which points to exclude (i.e., which are filtered)

    // marking: "mark spots" array is parallel to the data array
    private Mark[] spotMarks;
    private Color newMarksColor;
    private int newMarksStyle; // one of the constants MARKSTYLE_CROSSHAIR etc.

    // mouseover info that is currently highlighted:
    private int mouseOverRix, mouseOverCix;
    {
        // -1 means no spot is highlighted. paintComponent and the mark-spot command test for it.
        mouseOverRix = -1;
        mouseOverCix = -1;
    }

    // widgets and controls:
    private JMenuBar menuBar;
    private JToolBar toolPanel;
    private JLabel spotIntensityLabel, spotGeneLabel, spotCoordsLabel;
    private JLabel arrayTypeLabel, sample1Label, sample2Label;
    private JCheckBoxMenuItem switchColorsCheck;
    private JCheckBoxMenuItem filterFlaggedDataCheck, subtractBackgroundsCheck;
    private JComboBox intThresholdCombo;
    private JSlider maxDistinguishableIntensitySlider;

    private double foldThreshold;
    private JSlider foldThresholdSlider;
    private JTextField foldThresholdText;
    private double intensityThreshold;
    private JSlider intensityThresholdSlider;
    private JTextField intensityThresholdText;
    private double intensityThresholdSliderScaleFactor;

    private JPopupMenu popupMenu;

    /** for private use when converting numbers to string. */
    private NumberFormat workNumberFormat;

      // fold slider values are the fold ratio times FOLD_SLIDER_MULTIPLIER;
      // FOLD_SLIDER_MAX_FOLD is the largest fold ratio on the slider
    private static final int FOLD_SLIDER_MULTIPLIER = 100;
    private static final int FOLD_SLIDER_MAX_FOLD = 5;

    /** Value to pass as fourth argument to addMark(row,col,color,style)
        to request cross-hair mark style. */
    public static final int MARKSTYLE_CROSSHAIR = 0;
    /** Value to pass as fourth argument to addMark(row,col,color,style)
    to request simple circle. */
    public static final int MARKSTYLE_CIRCLE = 1;
    /** Value to pass as fourth argument to addMark(row,col,color,style)
       to request simple, slightly-thicker circle. */
    public static final int MARKSTYLE_THICKCIRCLE = 2;

      public static final String DATA_LOADING_SUCCESS = "dlsuccess";
      public static final String DATA_LOADING_ERROR = "dlerror";


      private static final int DEFAULT_SPOT_DIAMETER   = 8; // in pixels
      private static final int DEFAULT_SPOT_SPACING    = 3; // in pixels; size of little space between spots

      /** not used in default right now. */
      private static final int LOG_COLOR_MODE         = 1;
      private static final int SQRT_COLOR_MODE        = 2;
      /** The percentile of spot intensities at which to set the brightness
          saturation point on the controls at startup. */
      private static final int INITIAL_SATURATION_PERCENTILE = 98;

      // constants for paint mode and tool panel options etc:
      private static final int BOTH_CHANNELS           = 0;
      private static final int CHANNEL_1               = 1;
      private static final int CHANNEL_2               = 2;
      private static final int METAROWS = 0;
      private static final int METACOLS = 1;

      // constants for commands in menu/popup items
      public static final String SAVE_IMAGE_CMD = "saveimage";
      /** cmd that tells code to mark the moused-over spot. */
      public static final String MARK_SPOT_CMD                 = "mark spot";
      public static final String SET_FLAG_VALUES_CMD           = "set flags";
      /** cmd that tells code to unmark all spots. */
      public static final String REMOVE_MARKS_CMD              = "remove marks";
      public static final String MARK_REMAINING_CMD            = "mark remaining";
      public static final String MARK_SOME_GENES_CMD           = "mark some genes";
      public static final String DATA_SPREADSHEET_FOR_MARKED_CMD   = "spreadsheet for marked";
      public static final String SELECT_MARKED_IN_OTHERS_CMD   = "sel marked in others";
      public static final String NEW_SCATTERPLOT_WITH_SAME_MARKED_CMD   = "new splot with same marked";
      public static final String CHIP_LIB_FOR_MARKED_CMD       = "chip lib for marked";
      public static final String GENE_LIB_FOR_MARKED_CMD       = "gene lib for marked";
      public static final String PROTEIN_LIB_FOR_MARKED_CMD    = "protein lib for marked";
      public static final String PATHWAY_LIB_FOR_MARKED_CMD    = "pathway lib for marked";
      /** cmds which select the channels that are painted. */
      public static final String PAINT_BOTH_CH_CMD             = "paint both";
      public static final String PAINT_CH1_CMD                 = "paint ch1";
      public static final String PAINT_CH2_CMD                 = "paint ch2";
      public static final String ZOOM_IN_CMD                   = "zoom in";
      public static final String ZOOM_OUT_CMD                  = "zoom out";
      public static final String MARK_GENE_OCCURRENCES_CMD     = "mark gene occ";
      public static final String BARCHART_CMD                  = "barchart";
      public static final String CHOOSE_NEW_MARKS_COLOR_CMD    = "choose new marks color";
      public static final String MARK_FLAGGED_CMD              = "mark flagged";
      public static final String TOGGLE_TOOLBAR_CMD            = "toggle tb";

    public VirtualArrayImage(ArrayData array_data) {
        newMarksColor = Color.white;
        newMarksStyle = MARKSTYLE_CIRCLE;

        setBackground(Color.black);

        spotDiameter = DEFAULT_SPOT_DIAMETER;
        spotSpacing = DEFAULT_SPOT_SPACING;
        colorScaleMode = SQRT_COLOR_MODE;
        intensityThresholdFilterChannels = BOTH_CHANNELS;
        channelsToPaint = BOTH_CHANNELS;
        filterFlaggedData = false;

        createPopupMenu();
        addMouseListener(this);
        addMouseMotionListener(this);
        workNumberFormat = NumberFormat.getInstance();

        // The tool panel and menu bar are built before setData because setData updates their
        // sliders and check boxes directly.
        toolPanel = buildToolPanel();
        menuBar = buildMenuBar();

        if (array_data != null) {
            // The slider listeners are already attached, but stateChanged ignores events until
            // aData holds spots. The slider setup in the builders therefore has no effect on
            // filter state.
            setData(new ArrayData[] { array_data }, null, null);
        }
    }

    protected void createPopupMenu() {
            // build spots menu:
        popupMenu = createSpotsMenu().getPopupMenu();

            // add rest of popup menu:
        JMenuItem save_img_mi = new JMenuItem("Save as Image");
        save_img_mi.setActionCommand(SAVE_IMAGE_CMD);
        save_img_mi.addActionListener(this);
        popupMenu.add(save_img_mi);
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    public JMenu createSpotsMenu() {
        JMenuItem mark_remaining_mi, remove_marks_mi;

        JMenu spots_menu = new JMenu("Spots");

        // spots:
        mark_remaining_mi = new JMenuItem("Mark Remaining Spots");
        mark_remaining_mi.addActionListener(this);
        mark_remaining_mi.setActionCommand(MARK_REMAINING_CMD);
        spots_menu.add(mark_remaining_mi);

        JMenuItem mark_flagged_mi = new JMenuItem("Mark Flagged Spots");
        mark_flagged_mi.addActionListener(this);
        mark_flagged_mi.setActionCommand(MARK_FLAGGED_CMD);
        spots_menu.add(mark_flagged_mi);

        remove_marks_mi = new JMenuItem("Clear All Marks");
        remove_marks_mi.addActionListener(this);
        remove_marks_mi.setActionCommand(REMOVE_MARKS_CMD);
        spots_menu.add(remove_marks_mi);

        JMenuItem mark_some_genes_mi = new JMenuItem("Search for genes...");
        mark_some_genes_mi.setToolTipText("Mark occurrences of a set of genes...");
        mark_some_genes_mi.addActionListener(this);
        mark_some_genes_mi.setActionCommand(MARK_SOME_GENES_CMD);
        spots_menu.add(mark_some_genes_mi);

        // "marked spots" submenu:
        JMenu marked_spots_menu = new JMenu("Marked spots");
        spots_menu.add(marked_spots_menu);


        JMenuItem spreadsheet_for_marked_mi = new JMenuItem("Spreadsheet data");
        spreadsheet_for_marked_mi.setIcon(ImageIcons.getSpreadsheetDataIcon());
        spreadsheet_for_marked_mi.addActionListener(this);
        spreadsheet_for_marked_mi.setActionCommand(DATA_SPREADSHEET_FOR_MARKED_CMD);
        marked_spots_menu.add(spreadsheet_for_marked_mi);

        // bar chart for marked spots w/ gene info
        JMenuItem barchart_mi = new JMenuItem("BarChart");
        barchart_mi.setIcon(ImageIcons.getBarChartIcon());
        barchart_mi.addActionListener(this);
        barchart_mi.setActionCommand(BARCHART_CMD);
        marked_spots_menu.add(barchart_mi);

        JMenuItem new_splot_with_same_marked_mi = new JMenuItem("Marked in new scatterplot");
        new_splot_with_same_marked_mi.setIcon(ImageIcons.getScatterPlotIcon());
        new_splot_with_same_marked_mi.addActionListener(this);
        new_splot_with_same_marked_mi.setActionCommand(NEW_SCATTERPLOT_WITH_SAME_MARKED_CMD);
        marked_spots_menu.add(new_splot_with_same_marked_mi);

        JMenuItem select_marked_in_others_mi = new JMenuItem("Mark in other viewers (of same array type)",
                ImageIcons.getViewerIcon());
        select_marked_in_others_mi.addActionListener(this);
        select_marked_in_others_mi.setActionCommand(SELECT_MARKED_IN_OTHERS_CMD);
        marked_spots_menu.add(select_marked_in_others_mi);

        // marking duplicate genes
        JMenuItem mark_gene_occ_mi = new JMenuItem("Mark duplicate genes");
        mark_gene_occ_mi.addActionListener(this);
        mark_gene_occ_mi.setActionCommand(MARK_GENE_OCCURRENCES_CMD);
        marked_spots_menu.add(mark_gene_occ_mi);

        JMenu libs_menu = new JMenu("Libraries");

                marked_spots_menu.add(libs_menu);

        JMenuItem gene_lib_for_marked_mi = new JMenuItem("Gene Library search");
        gene_lib_for_marked_mi.setIcon(ImageIcons.getGeneLibIcon());
        gene_lib_for_marked_mi.addActionListener(this);
        gene_lib_for_marked_mi.setActionCommand(GENE_LIB_FOR_MARKED_CMD);
        libs_menu.add(gene_lib_for_marked_mi);

        JMenuItem pathway_for_marked_mi = new JMenuItem("Pathway Library search");
        pathway_for_marked_mi.setIcon(ImageIcons.getPathwayLibIcon());
        pathway_for_marked_mi.addActionListener(this);
        pathway_for_marked_mi.setActionCommand(PATHWAY_LIB_FOR_MARKED_CMD);
        libs_menu.add(pathway_for_marked_mi);

        JMenuItem protein_lib_for_marked_mi = new JMenuItem("Protein Library search");
        protein_lib_for_marked_mi.setIcon(ImageIcons.getProteinLibIcon());
        protein_lib_for_marked_mi.addActionListener(this);
        protein_lib_for_marked_mi.setActionCommand(PROTEIN_LIB_FOR_MARKED_CMD);
        libs_menu.add(protein_lib_for_marked_mi);

        JMenuItem chip_lib_for_marked_mi = new JMenuItem("Chip Library search");
        chip_lib_for_marked_mi.setIcon(ImageIcons.getChipCompLibIcon());
        chip_lib_for_marked_mi.addActionListener(this);
        chip_lib_for_marked_mi.setActionCommand(CHIP_LIB_FOR_MARKED_CMD);
        libs_menu.add(chip_lib_for_marked_mi);

        return spots_menu;
    }

        public JMenuBar buildMenuBar() {
        JMenuBar menu_bar;
        JRadioButtonMenuItem crosshair_markstyle_radio, circle_markstyle_radio, thickcircle_markstyle_radio;
        ButtonGroup bg;

        menu_bar = new JMenuBar();

            // build spots menu:
        menu_bar.add(createSpotsMenu());

        // options menu:
        JMenu options_menu = new JMenu("Options");
        menu_bar.add(options_menu);

        filterFlaggedDataCheck = new JCheckBoxMenuItem("Exclude flagged");
        filterFlaggedDataCheck.setSelected(false);
        // The field is read back from the check box so the two start out in step.
        filterFlaggedData = filterFlaggedDataCheck.isSelected();
        filterFlaggedDataCheck.addActionListener(this);
        options_menu.add(filterFlaggedDataCheck);

        JMenuItem set_flags_mi;
        options_menu.add(set_flags_mi = new JMenuItem("Specify flags to exclude or mark..."));
        set_flags_mi.setActionCommand(SET_FLAG_VALUES_CMD);
        set_flags_mi.addActionListener(this);

        subtractBackgroundsCheck = new JCheckBoxMenuItem("Subtract backgrounds");
        subtractBackgroundsCheck.setSelected(subtractBackgrounds);
        subtractBackgroundsCheck.addActionListener(this);
        options_menu.add(subtractBackgroundsCheck);

        // view menu:
        JMenu view_menu = new JMenu("view");
        menu_bar.add(view_menu);

        // marks submenu:
        JMenu mark_styling_menu = new JMenu("Styling for new marks");
        view_menu.add(mark_styling_menu);

        JMenuItem choose_new_mark_color_mi = new JMenuItem("Set marking color...");
        mark_styling_menu.add(choose_new_mark_color_mi);
        choose_new_mark_color_mi.setActionCommand(CHOOSE_NEW_MARKS_COLOR_CMD);
        choose_new_mark_color_mi.addActionListener(this);

        crosshair_markstyle_radio = new JRadioButtonMenuItem("crosshair",
        		this.newMarksStyle == MARKSTYLE_CROSSHAIR);
        circle_markstyle_radio = new JRadioButtonMenuItem("circle",
        		this.newMarksStyle == MARKSTYLE_CIRCLE);
        thickcircle_markstyle_radio = new JRadioButtonMenuItem("thick circle",
        		this.newMarksStyle == MARKSTYLE_CIRCLE);
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(crosshair_markstyle_radio);
        bg2.add(circle_markstyle_radio);
        bg2.add(thickcircle_markstyle_radio);
        mark_styling_menu.add(crosshair_markstyle_radio);
        mark_styling_menu.add(circle_markstyle_radio);
        mark_styling_menu.add(thickcircle_markstyle_radio);
        ItemListener mark_style_il = new ItemListener() {
        	// This fires for both the deselected and the selected item. The listener reads which
        	// button is now selected instead of relying on the event.
        	public void itemStateChanged( ItemEvent ie ) {
        		if ( crosshair_markstyle_radio.isSelected() ) {
        			newMarksStyle = MARKSTYLE_CROSSHAIR;
        		} else if ( circle_markstyle_radio.isSelected() ) {
        			newMarksStyle = MARKSTYLE_CIRCLE;
				} else if ( thickcircle_markstyle_radio.isSelected() ) {
        			newMarksStyle = MARKSTYLE_THICKCIRCLE;
				}

        		repaint();
			}
        };
        crosshair_markstyle_radio.addItemListener(mark_style_il);
        circle_markstyle_radio.addItemListener(mark_style_il);
        thickcircle_markstyle_radio.addItemListener(mark_style_il);

        // color-mode submenu:
        JMenu color_mode_menu = new JMenu("Spot Coloring");
        view_menu.add(color_mode_menu);

        JMenuItem toggle_toolbar_mi = new JMenuItem("toggle toolbar/spot-info panel");
        view_menu.add(toggle_toolbar_mi);
        toggle_toolbar_mi.setActionCommand(TOGGLE_TOOLBAR_CMD);
        toggle_toolbar_mi.addActionListener(this);

        JMenuItem paint_both_mi = new JRadioButtonMenuItem("Red/Green, Both Channels");
        color_mode_menu.add(paint_both_mi);
        paint_both_mi.setSelected(true);
        paint_both_mi.setActionCommand(PAINT_BOTH_CH_CMD);
        paint_both_mi.addActionListener(this);

        JMenuItem paint_ch1_mi = new JRadioButtonMenuItem("Monochrome, Channel 1");
        color_mode_menu.add(paint_ch1_mi);
        paint_ch1_mi.setActionCommand(PAINT_CH1_CMD);
        paint_ch1_mi.addActionListener(this);

        JMenuItem paint_ch2_mi = new JRadioButtonMenuItem("Monochrome, Channel 2");
        color_mode_menu.add(paint_ch2_mi);
        paint_ch2_mi.setActionCommand(PAINT_CH2_CMD);
        paint_ch2_mi.addActionListener(this);

        switchColorsCheck = new JCheckBoxMenuItem("swap colors");
        switchColorsCheck.addActionListener(this);
        color_mode_menu.add(switchColorsCheck);

        bg = new ButtonGroup();
        bg.add(paint_both_mi);
        bg.add(paint_ch1_mi);
        bg.add(paint_ch2_mi);

        return menu_bar;
    }

    /** returns a toolbar that contains filter and tool controls, for use alongside this image. */
    public JToolBar getToolPanel() {
        return toolPanel;
    }

    protected JToolBar buildToolPanel() {
        Dictionary<Integer, JComponent> fold_slider_labels;

        JToolBar tool_panel = new JToolBar();
        tool_panel.setLayout(new BorderLayout());

        JPanel btn_panel = new JPanel();
        btn_panel.setLayout(new BoxLayout(btn_panel, BoxLayout.Y_AXIS));
        tool_panel.add(btn_panel, BorderLayout.WEST);

        JPanel brightness_panel = new JPanel(new BorderLayout());
        brightness_panel.add((maxDistinguishableIntensitySlider = new JSlider()), BorderLayout.CENTER);
        brightness_panel.add(new JLabel("Brightness"), BorderLayout.WEST);
        maxDistinguishableIntensitySlider.addChangeListener(this);
        // The slider is inverted, so moving it right lowers the saturation point and brightens the
        // image. stateChanged ignores this value because no data is loaded yet.
        maxDistinguishableIntensitySlider.setValue(0);
        maxDistinguishableIntensitySlider.setInverted(true);
        maxDistinguishableIntensitySlider.revalidate();
        btn_panel.add(brightness_panel);

        JPanel zoom_panel = new JPanel(new FlowLayout());
        zoom_panel.add(new JLabel("Zoom"));
        JButton zoom_out_btn, zoom_in_btn;
        zoom_out_btn = new JButton("-");
        zoom_in_btn = new JButton("+");
        zoom_panel.add(zoom_out_btn, BorderLayout.EAST);
        zoom_panel.add(zoom_in_btn, BorderLayout.WEST);

        zoom_in_btn.addActionListener(this);
        zoom_out_btn.addActionListener(this);
        zoom_in_btn.setActionCommand(ZOOM_IN_CMD);
        zoom_out_btn.setActionCommand(ZOOM_OUT_CMD);

        btn_panel.add(zoom_panel);

        Box filters_vbox = Box.createVerticalBox();
        tool_panel.add(filters_vbox, BorderLayout.CENTER);

            // fold threshold:
        Box fold_threshold_panel = Box.createHorizontalBox();
        fold_threshold_panel.add(new JLabel("Fold Change >=  "), BorderLayout.WEST);
        fold_threshold_panel.add((foldThresholdText = new JTextField("1.000")), BorderLayout.EAST);
        foldThresholdText.setMaximumSize(foldThresholdText.getPreferredSize());
        foldThresholdText.setMinimumSize(foldThresholdText.getPreferredSize());
        foldThresholdText.setText("1.0");
        foldThresholdText.addActionListener(this);
        fold_threshold_panel.add((foldThresholdSlider = new JSlider(1 * FOLD_SLIDER_MULTIPLIER,
                FOLD_SLIDER_MAX_FOLD * FOLD_SLIDER_MULTIPLIER)));
        foldThresholdSlider.addChangeListener(this);
        fold_slider_labels = new Hashtable<Integer, JComponent>();
        int max_val = foldThresholdSlider.getMaximum();
        workNumberFormat.setMaximumFractionDigits(2);
        // Labels are placed every max/10 slider units from the minimum. With range 100 to 500 that
        // is every 50, read as 1, 1.5, … 5 fold.
        for (int val = foldThresholdSlider.getMinimum(); val <= max_val; val += (max_val / 10)) {
            fold_slider_labels.put(new Integer(val), new JLabel(workNumberFormat.format(val / ((float) FOLD_SLIDER_MULTIPLIER))));
        }
        foldThresholdSlider.setLabelTable(fold_slider_labels);
        foldThresholdSlider.setPaintLabels(true);
        foldThresholdSlider.setValue(1);
        foldThreshold = 1.0;
        filters_vbox.add(fold_threshold_panel);

            // intensity threshold:
        Box intensity_threshold_panel = Box.createHorizontalBox();
        // These strings must match those tested in actionPerformed. Any other text leaves the
        // filter channel unchanged.
        intensity_threshold_panel.add(intThresholdCombo = new JComboBox(new String[] {
            "either channel",
            "channel 1",
            "channel 2"}));
        intThresholdCombo.addActionListener(this);

        intensity_threshold_panel.add(new JLabel(">="));
        // the initial text only serves to size the field
        intensity_threshold_panel.add(intensityThresholdText = new JTextField("0.0000000000"));
        intensityThresholdText.setMinimumSize(intensityThresholdText.getPreferredSize());
        intensityThresholdText.setMaximumSize(intensityThresholdText.getPreferredSize());
        intensityThresholdText.addActionListener(this);
        intensity_threshold_panel.add((intensityThresholdSlider = new JSlider(0, 1000)));
        intensityThresholdSlider.setPaintLabels(true);
        intensityThresholdSlider.addChangeListener(this);

        intensityThresholdSlider.setValue(0);

        filters_vbox.add(intensity_threshold_panel);


        Box info_vbox = Box.createVerticalBox();
        tool_panel.add(info_vbox, BorderLayout.SOUTH);

            // info panels....:
        JPanel array_info_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        info_vbox.add(array_info_panel);
        array_info_panel.add(arrayTypeLabel = new JLabel());
        array_info_panel.add(sample1Label = new JLabel());
        array_info_panel.add(sample2Label = new JLabel());

        JPanel spot_info_panel = new JPanel(new FlowLayout(FlowLayout.LEFT)); // row 1
        spot_info_panel.add(spotCoordsLabel = new JLabel(""));
        spot_info_panel.add(spotIntensityLabel = new JLabel(""));
        info_vbox.add(spot_info_panel);

        JPanel spotgene_info_panel = new JPanel(new FlowLayout(FlowLayout.LEFT)); // row 2
        spotgene_info_panel.add(spotGeneLabel = new JLabel("N/A",SwingConstants.LEFT));
        info_vbox.add(spotgene_info_panel);

        return tool_panel;
    }

    /** removes all marks, i.e., non-selected spots. */
    public void clearMarks() {
        Arrays.fill(spotMarks,null);
        repaint();
    }

    /**
       Adds an individual mark with the given color and style to the spot
       at the given array data index, without repainting.
       @see #addMark(int,int)
    */
    public void addMarkNoRepaint(int i, Color mark_color, int mark_style) {
        this.spotMarks[i] = new Mark(mark_color, mark_style);
    }

    public void addMarkNoRepaint(int i) {
        this.spotMarks[i] = new Mark(newMarksColor,newMarksStyle);
    }

    /**
       adds an individual mark with the given color and style to a spot
       at a specified row and column in the image.
    */
    public void addMark(int r_num, int c_num, Color mark_color, int mark_style) {
        int i = aData.indexForRowAndColNums(r_num, c_num);
        int ix = r_num - 1;
        int iy = c_num - 1;
        addMarkNoRepaint(i, mark_color, mark_style);
        int cell_size = getCellSize();
        // The repaint covers a 3×3 block of cells starting one cell up and to the left of the
        // spot. Marks are drawn up to 2 pixels outside their own cell. r_num and c_num are
        // 1-based, so r_num 5 repaints rows 3 to 5 counted from 0.
        repaint((iy - 1) * cell_size, (ix - 1) * cell_size, 3 * cell_size, 3 * cell_size);
    }

    public void addMark(int r_num, int c_num) {
        addMark(r_num, c_num, newMarksColor, newMarksStyle);
    }

    /**
       removes an individual mark at a specified row and column in the
       image.
    */
    public void removeMark(int r_num, int c_num) {
        int i = aData.indexForRowAndColNums(r_num, c_num);
        this.spotMarks[i] = null;
        int cell_size = getCellSize();
        int ix = r_num - 1;
        int iy = c_num - 1;
        // The area is the same 3×3 cell block as in addMark, so a thick circle reaching into
        // neighbouring cells is fully erased.
        repaint((iy - 1) * cell_size, (ix - 1) * cell_size, 3 * cell_size, 3 * cell_size);
    }

    /**
       returns whether a specified spot is marked/selected.
    */
    public boolean isMarked(int r_num, int c_num) {
        int i = aData.indexForRowAndColNums(r_num, c_num);
        if (this.spotMarks[i] != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
       if this ArrayData has a spot with a matching spot_id, adds a mark
       at the spot and returns how many marks were added.
       @return -1 if "did not handle" -- i.e., there is no data
    */
    public int addMarkForSpotId(long spot_id) {
        int num_marked = 0;

        if ( (this.aData != null) && (this.aData.numSpots() > 0) ) {
            if ( this.aData.hasSpotIds() ) {
                for ( int ix = aData.numSpots() - 1; ix >= 0; ix-- ) {
                    if ( this.aData.spotId(ix) == spot_id ) {
                        // Only the first matching spot is marked, so the result is 0 or 1. The
                        // view is repainted even when nothing matched.
                        addMarkNoRepaint(ix);
                        num_marked++;
                        break;
                            // (there should only be a single spot w/this id)
                    }
                }
            }

            repaint();
            return num_marked;
        }

        return -1;
    }

    /** implements interface specification -- adds a mark for each spot
        w/ a spot_id that is in the passed collection.
        There is no particular support for multiple instances of the
        same spot_id.
        @see IArrayDataView#hilightSpotIds(Set) */
    public int hilightSpotIds(Set spot_ids) {
        if (spot_ids == null) {
            throw new IllegalArgumentException("spot_ids required");
        }

        int num_marked = 0;
        if ( aData.hasSpotIds() && (spot_ids.size() > 0) ) {
            Long spot_id;
            for ( int ix = aData.numSpots() - 1; ix >= 0; ix-- ) {
                // The set must hold Long values. Other number types do not equal a Long, so they
                // never match.
                spot_id = new Long(aData.spotId(ix));
                if ( spot_ids.contains(spot_id) ) {
                    addMarkNoRepaint(ix);
                    num_marked++;
                }
            }
        }

        repaint();
        return num_marked;
    }

    /**
     * @return a collection of spot_id Longs of the marked spots (possibly
         empty), or null if this array type does not have spot ids.
     */
    public Set<Long> getSelectedSpotIds() {
        ArrayTypeData arraytype_data = getArrayTypeData();
        if ( ! arraytype_data.hasSpotIds() ) {
            return null;
        }
        IntVector aixs = getSelectedArrayDataIndexes();
        Set<Long> spot_ids = new HashSet<Long>(aixs.size());

        for ( int i = aixs.size() - 1; i >= 0; i-- ) {
            // Spot ids are looked up on the array type using array data indexes. This relies on
            // both using the same spot order.
            spot_ids.add(new Long(arraytype_data.spotId(aixs.get(i))));
        }

        return spot_ids;
    }

    /**
    * If this ArrayData has any spot or spots with a matching gene_id,
    * this adds marks at those spots and returns the number of marks added.
    *
    * return -1 if "did not handle" -- i.e., there is no data
    */
   public int addMarksForGeneId(String gene_id) {
       int num_marked = 0;

       if ( (this.aData != null) && (this.aData.numSpots() > 0) ) {
           if ( this.aData.hasGeneIds() ) {
               for ( int ix = aData.numSpots() - 1; ix >= 0; ix-- ) {
                   if ( (this.aData.geneId(ix) != null) && this.aData.geneId(ix).equals(gene_id) ) {
                       addMarkNoRepaint(ix);
                       num_marked++;
                   }
               }
           }

           repaint();
           return num_marked;
       }

       return -1;
   }


    /**
        * For this object this will simply mark the spots as specified and
        * trigger repaint. Parameter may be null, in which case all spots
        * are left unmarked.
        */
       public void setSelectedArrayDataIndexes( boolean[] is_spot_selected ) {
           this.clearMarks();

           if ( is_spot_selected != null ) {
               for ( int ix = is_spot_selected.length - 1; ix >= 0; ix-- ) {
                   if ( is_spot_selected[ix] ) {
                       this.addMarkNoRepaint(ix);
                   }
               }
           }

           repaint();
       }

    /** implements expected interface functionality. */
    public IntVector getSelectedArrayDataIndexes() {
        return getMarkedArrayDataIndexes();
    }

    /** implements expected interface functionality. */
    public boolean[] getSpotSelectionArray() {
        return Utils.booleanArrayForSpotIndexes(getSelectedArrayDataIndexes(),aData.numSpots());
    }


    /** Sets the color used for new marks in this view. */
    public void setMarkColor(Color new_color) {
        if ( new_color == null ) {
            throw new IllegalArgumentException("must supply mark color");
        }
        this.newMarksColor = new_color;
    }

    public void setMarkStyle( int mark_style ) {
        this.newMarksStyle = mark_style;
    }

    /** returns number of marks. */
    protected int countMarks() {
          int mark_count = 0;
          for (int i = spotMarks.length - 1; i >= 0; i--) {
            if (spotMarks[i] != null) {
              mark_count++;
            }
          }
          return mark_count;
    }

    /** Returns copy of spot exclusion mask, for bit access to whether specific
     * entries mean "do not show" in display. */
    public boolean[] getSpotExclusionArray() {
        if (isSpotExcluded != null) {
          // A clone is returned so callers cannot change the mask the painter reads.
          return (boolean[]) isSpotExcluded.clone();
        } else {
          return null;
        }
    }

    /** returns the absolute (1-based) row the mouse was last over */
    public int getMouseOverBoxRow() {
        // This returns 0 when the mouse has not yet been over a spot.
        return mouseOverRix + 1;
    }

    /** returns the absolute (1-based) column the mouse was last over */
    public int getMouseOverBoxColumn() {
        return mouseOverCix + 1;
    }


    /**
       @param r_num row number (absolute, i.e., 1 is the first row)
    */
    public String getGeneId(int r_num, int c_num) {
        return aData.geneId(r_num, c_num);
    }

    public String getGeneIdsType() {
        return aData.geneIdsType();
    }

    /**
       @param r_num row number (absolute, i.e., 1 is the first row)
    */
    public long getSpotId(int r_num, int c_num) {
        return aData.spotId(r_num, c_num);
    }

    /** Returns the spot ids of the marked spots. Returns null if the
        ArrayData has no spot ids. */
    public long[] getMarkedSpotIds() {
        if (aData.hasSpotIds()) {
            long[] spot_ids = new long[countMarks()];
            int spot_id_ix = 0;

            // Ids come out in descending array index order. The array length equals the mark
            // count, so every slot is filled.
            for (int i = spotMarks.length - 1; i >= 0; i--) {
              if (spotMarks[i] != null) {
                spot_ids[spot_id_ix++] = aData.spotId(i);
              }
            }

            return spot_ids;
        } else {
            return null;
        }
    }

    /** Returns row-major array indexes of all marked spots. */
    public IntVector getMarkedArrayDataIndexes() {
      IntVector array_ixs = new IntVector(countMarks());

      for (int i = this.spotMarks.length - 1; i >= 0; i--) {
        if (spotMarks[i] != null) {
          array_ixs.add(i);
        }
      }

      return array_ixs;
    }


    public float getIntensity(int r, int c, int channel) {
        if ( channel == CHANNEL_1 ) {
            return this.subtractBackgrounds ?
              aData.channel(1,r,c) - aData.background(1,r,c) :
              aData.channel(1,r,c);
        } else if ( channel == CHANNEL_2 ) {
            return this.subtractBackgrounds ?
              aData.channel(2,r,c) - aData.background(2,r,c) :
              aData.channel(2,r,c);
        } else {
            throw new IllegalArgumentException("VirtualArrayImage.getIntensity() was passed bad channel value "+channel);
        }
    }


    public int getNumberOfRows() {
        return aData.numRows();
    }

    public int getNumberOfColumns() {
        return aData.numCols();
    }

    public ArrayTypeData getArrayTypeData() {
      return aData.arrayTypeData();
    }

    public String getArrayType() {
        return aData.arrayTypeData().arrayTypeName();
    }

    public ArrayData arrayData() {
        return aData;
    }

        public final ArrayData[] getData() {
        return new ArrayData[] { arrayData() };
    }

    /** sets the data to be displayed. The parameter must be an array
        with exactly one element.
          Takes 3 parameters so that can set up filtering and marking based
          on what spots were already excluded or selected in a splot or
          spreadsheet.
     */
        public void setData( ArrayData[] array_datas,
                boolean[] is_spot_excluded, boolean[] is_spot_selected ) {

        if ( (array_datas == null) || (array_datas.length != 1) ) {
            throw new IllegalArgumentException("VirtualArrayImage expects exactly one array data in call to setData()");
            }

        // The check is by identity. Passing the same ArrayData object again keeps the existing
        // marks, channel minimums, block boundaries, slider ranges and color settings, and
        // replaces only the exclusion mask and the selection.
        boolean same_array_data = (this.aData == array_datas[0]);

        this.aData = array_datas[0];

        this.isSpotExcluded = is_spot_excluded;

        // update things depending on the data:
        if ( ! same_array_data ) {
            // This array is allocated before setSelectedArrayDataIndexes at the end of the method,
            // which clears and fills it. It has one entry per spot, and null means unmarked.
            spotMarks = new Mark[aData.numSpots()];

            minChannel1 = minChannel(1, aData);
            minChannel2 = aData.hasChannel(2) ? minChannel(2, aData) : -1;

            blockBoundaryRixs = findBlockBoundaryIndexes(METAROWS);
            blockBoundaryCixs = findBlockBoundaryIndexes(METACOLS);

            // set up new colors
            intensities1ColorChannel = Utils.getColorChannelForChannelIdentifier(aData.labelName(1));
            // An unrecognized channel label falls back to red for channel 1. The dialog is shown
            // only when there is a second channel to put in green.
            if (intensities1ColorChannel == -1) {
                if (aData.hasChannel(2)) {
                    Utils.postDialog("Channel label \"" + aData.labelName(1) +
                      "\" is not recognized: it will be assigned to red,\n" +
                      "the other channel to green.  You can reverse the colors in the toolbar.",
                      "Channel Labels Not Recognized", JOptionPane.INFORMATION_MESSAGE);
                }

                intensities1ColorChannel = 0;
            }

            if ( this.maxDistinguishableIntensitySlider != null ) {
                // probably this is not initialized yet if null
                configureSlidersForNewData();
            }

            if ( this.arrayTypeLabel != null ) {
                this.arrayTypeLabel.setText("Data set:" + this.aData.dataSetName()
                  + "  on array type : " + this.aData.arrayTypeName());
            }

            updateSampleLabels();

            // These widgets are used without null checks, so buildToolPanel and buildMenuBar must
            // have run first. The constructor builds them before calling setData.
            this.foldThresholdSlider.setEnabled((this.aData.hasChannel(2)));
            this.switchColorsCheck.setEnabled((this.aData.hasChannel(2)));
            // Background subtraction is switched on whenever the data has a channel 1 background,
            // and disabled otherwise.
            this.subtractBackgroundsCheck.setSelected(this.aData.hasBackground(1));
            this.subtractBackgroundsCheck.setEnabled(this.aData.hasBackground(1));
            this.subtractBackgrounds = this.subtractBackgroundsCheck.isSelected();

            // filters:
            intensityThresholdFilterChannels = this.aData.hasChannel(2) ? VirtualArrayImage.BOTH_CHANNELS : VirtualArrayImage.CHANNEL_1;

            // paint mode:
            channelsToPaint = this.aData.hasChannel(2) ? VirtualArrayImage.BOTH_CHANNELS : VirtualArrayImage.CHANNEL_1;
        }

        // reset marks afterwards
        this.setSelectedArrayDataIndexes( is_spot_selected );
    }

    /** Helper method to get max val of channel data, e.g., to set brightness range. */
    protected float maxChannel(int ch_num, ArrayData a_data) {
      float val, max_val = Float.MIN_VALUE;

      for (int ix = a_data.numSpots() - 1; ix >= 0; ix--) {
        // Float.MIN_VALUE is the smallest positive float, not the most negative. A channel whose
        // values are all zero or negative returns that tiny positive value.
        val = a_data.channel(ch_num, ix);
        if (val > max_val) max_val = val;
      }

      return max_val;
    }

    /** Helper method to get min val of channel data, e.g., to set brightness range. */
    protected float minChannel(int ch_num, ArrayData a_data) {
      float val, min_val = Float.MAX_VALUE;

      for (int ix = a_data.numSpots() - 1; ix >= 0; ix--) {
        val = a_data.channel(ch_num, ix);
        if (val < min_val) {
          min_val = val;
        }
      }

      return min_val;
    }

    /** recalculates and sets slider min/max values appropriate for current data. */
    protected void configureSlidersForNewData() {
      float max_intensity1 = maxChannel(1, aData);
        float max_intensity = ! aData.hasChannel(2) ? max_intensity1 :
            max(max_intensity1, maxChannel(2, aData));

        if ( (aData != null) && (aData.numSpots() > 0) ) {
          maxDistinguishableIntensitySlider.setMinimum(0);

            // The scale factor has to be set before either slider value is changed. setValue fires
            // stateChanged, and for the intensity slider that reads this factor to compute the
            // threshold.
            intensityThresholdSliderScaleFactor = max_intensity / intensityThresholdSlider.getMaximum();
          intensityThresholdSlider.setValue(0);

          if (colorScaleMode == SQRT_COLOR_MODE) {
            // In sqrt mode the brightness slider works in units of sqrt(intensity). For example,
            // max intensity 40000 gives a slider maximum of 200. stateChanged squares the value
            // again to get maxDistinguishableIntensity.
            int sqrt_max_i = (int) Math.sqrt(max_intensity);
            maxDistinguishableIntensitySlider.setMaximum(sqrt_max_i);
            float washout_intensity = getIntensityAtPercentile(INITIAL_SATURATION_PERCENTILE);
            // Setting the value fires stateChanged, which is the only place
            // maxDistinguishableIntensity gets set. The initial saturation point is therefore the
            // 98th-percentile intensity, not the maximum.
            maxDistinguishableIntensitySlider.setValue((int) Math.sqrt(washout_intensity));
          } else if (colorScaleMode == LOG_COLOR_MODE) {
            int log_max_i = (int) Math.log(max_intensity);
            maxDistinguishableIntensitySlider.setMaximum(log_max_i);
            float washout_intensity = getIntensityAtPercentile(INITIAL_SATURATION_PERCENTILE);
            maxDistinguishableIntensitySlider.setValue((int) Math.log(washout_intensity));
          } else {
            System.err.println("Unknown color mode in VirtualArrayImage");
          }
        } else {
          maxDistinguishableIntensitySlider.setMinimum(0);
          maxDistinguishableIntensitySlider.setMaximum(1);
          maxDistinguishableIntensitySlider.setValue(0);
        }
        maxDistinguishableIntensitySlider.revalidate();
    }

    /** helper method returning the larger of two floats */
      protected float max(float f1, float f2) {
      if (f1 <= f2) {
        return f2;
      } else if (f1 > f2) {
        return f1;
      } else {
        // A NaN argument fails both comparisons and ends up here. The other value is returned, so
        // a NaN maximum from one channel is ignored unless both are NaN.
        if (Float.isNaN(f2)) {
          return f1;
        } else {
          return f2;
        }
      }
      }

    /** finds the spot intensity value at the requested percentile, for
        adjusting slider range or setting a threshold to filter out, say,
        the 5th percentile, etc.
          Uses the values of both channels if the data has two.
          For general use percentile should be in 0-100 range.
     */
    protected float getIntensityAtPercentile(int percentile) {
      // The values follow the current background setting.
      int num_spots = aData.numSpots();
      float[] sorted_intensities;
      int nan_count = 0;

      if (aData.hasChannel(2)) {
        // Channel 1 values fill [0, n) and channel 2 values fill [n, 2n). Both are sorted
        // together, so the percentile covers both channels at once.
        sorted_intensities = new float[num_spots * 2];
        for (int ix = num_spots-1; ix >= 0; ix--) {
          float val1,val2;
          if ( subtractBackgrounds ) {
            val1 = aData.channel(1,ix) - aData.background(1,ix);
            val2 = aData.channel(2,ix) - aData.background(2,ix);
          } else {
            val1 = aData.channel(1,ix);
            val2 = aData.channel(2,ix);
          }

          sorted_intensities[ix] = val1;
          sorted_intensities[ix+num_spots] = val2;

          if (Float.isNaN(val1)) nan_count++;
          if (Float.isNaN(val2)) nan_count++;
        }
      } else {
        sorted_intensities = new float[num_spots];
        for (int ix = num_spots-1; ix >= 0; ix--) {
          if ( subtractBackgrounds ) {
            sorted_intensities[ix] = aData.channel(1,ix) - aData.background(1,ix);
          } else {
            sorted_intensities[ix] = aData.channel(1,ix);
          }

          if (Float.isNaN(sorted_intensities[ix])) nan_count++;
        }
      }
      // NaNs sort to the end, so they are left out of the percentile range
      Arrays.sort(sorted_intensities);
      // Arrays.sort puts NaN after every number, so leaving nan_count out of the range keeps the
      // index among real values. Example: 100 spots with two channels give 200 values. With 4
      // NaNs, the 98th percentile is index (int)(0.98 × 195) = 191.
      int percentile_ix = (int) ( (((float) percentile) / 100.0) * (sorted_intensities.length - nan_count - 1) );
      if (percentile_ix < 0) percentile_ix = 0;
      // If every value is NaN the computed index is negative and is raised to 0, so the result is
      // NaN.
      if (percentile_ix >= sorted_intensities.length) percentile_ix = sorted_intensities.length - 1;

      return sorted_intensities[percentile_ix];
    }

    /** Returns an int vector of the 0-based indexes of the rows or columns
       at which a new block of the microarray starts, i.e., where the block
       part of the manufacturer's location description changes.
          For instance, if metarows (as indicated by first arg) are as follows:
          B1R1, B1R2, B2R3, B2R4, B3R5, B3R6, the return is [2, 4].
          Returns null if no boundary was found, or as soon as a location
       description without a recognizable block part is met.
     */
    protected IntVector findBlockBoundaryIndexes(int metarows_or_metacols) {
      IntVector boundary_ixs = null;

      if (aData.hasSpotMfrCoords()) {
        // allowed patterns are:
        //   (B|b)[^0-9]*[0-9]+     // eg: B3, b3, B with anything before number, etc.
        //   MetaRow[0-9]MetaCol[0-9]Row[0-9]Col[0-9]    // eg: MetaRow1MetaCol1Row1Col1
        //   Fer0G1R10C1
        Pattern block_re = Pattern.compile(".*[Bb][^0-9]*([0-9]+).*");
        Pattern mrmcrc_re = Pattern.compile("MetaRow([0-9]+)MetaCol([0-9]+)Row([0-9]+)Col([0-9]+)");

        String spot_desc, block_sstr;
        Matcher block_rem, mrmcrc_rem;
        String last_block_sstr = null;
        final int num = (metarows_or_metacols == METACOLS) ? aData.numCols() : aData.numRows();

        for (int ix = 0; ix < num; ix++) {
          // Column blocks are read from row 1 only and row blocks from column 1 only. The block
          // layout is taken to be the same across the whole grid.
          spot_desc = metarows_or_metacols == METACOLS ? aData.spotMfrCoords(1,ix+1) : aData.spotMfrCoords(ix+1,1);
          // A missing description is skipped without resetting last_block_sstr. A boundary is then
          // recorded at the next described row or column whose block differs.
          if (spot_desc == null) continue;
          block_sstr = null;
          block_rem = block_re.matcher(spot_desc);
          // The block pattern is tried first. Any description containing B or b followed later by
          // a digit is keyed by that number, even if it also fits one of the other forms.
          if (block_rem.matches()) {
            block_sstr = (block_rem.group(1));
          } else {
            mrmcrc_rem = mrmcrc_re.matcher(spot_desc);
            if (mrmcrc_rem.matches()) {
              block_sstr = (mrmcrc_rem.group(metarows_or_metacols == METACOLS ? 2 : 1));
            } else if (spot_desc.startsWith("F")) {
              int start_block_ssix, end_block_ssix;
              if (metarows_or_metacols != METACOLS) {
                // row block: the leading "F" and the digits/whitespace after it
                start_block_ssix = 0;
                end_block_ssix = start_block_ssix + 1;
                char ch;
                while (end_block_ssix < spot_desc.length()) {
                  ch = spot_desc.charAt(end_block_ssix);
                  if (! (Character.isDigit(ch) || Character.isWhitespace(ch)) ) {
                    break;
                  } else {
                    end_block_ssix++;
                  }
                }
                block_sstr = spot_desc.substring(start_block_ssix,end_block_ssix);
              } else {
                // column block: the text from "G" up to "R"
                start_block_ssix = spot_desc.indexOf("G");
                end_block_ssix = spot_desc.indexOf("R");
                if (start_block_ssix != -1 && end_block_ssix != -1) block_sstr = spot_desc.substring(start_block_ssix,end_block_ssix);
              }
            }
          }

          // test presence & store
          if (block_sstr == null) {
            // The scan stops at the first description that has no block key, and returns whatever
            // boundaries were gathered before it. That may be null.
            return boundary_ixs;
          }
          if (last_block_sstr != null) {
            if (! block_sstr.equals(last_block_sstr)) {
              if (boundary_ixs == null) boundary_ixs = new IntVector();
              // The index recorded is the 0-based row or column where the new block starts. For
              // example, keys 1,1,2,2 give [2].
              boundary_ixs.add(ix);
            }
          }
          last_block_sstr = block_sstr;
        }
      }

      return boundary_ixs;
    }

    public void paintComponent(Graphics g) {
        Color color;
        int num_rows, num_cols, cell_size;
        int x, y;
        int starting_cix, ending_cix;
        int starting_rix, ending_rix, rix, cix;
        Mark mark;
        int i;

        Color orig_color = g.getColor();

        cell_size = getCellSize();

        if ((aData != null) && (aData.numSpots() != 0)) {
            num_rows = aData.numRows();
            num_cols = aData.numCols();

            Rectangle clip_rect = g.getClipBounds();
            if (clip_rect == null) {
              clip_rect = new Rectangle(0, 0, getWidth() + 1, getHeight() + 1);
            }

            // draw background
            g.setColor(getBackground());
            g.fillRect(clip_rect.x, clip_rect.y, clip_rect.width, clip_rect.height);

            // determine range of spots to paint:
            starting_cix = clip_rect.x / cell_size;
            starting_rix = clip_rect.y / cell_size;
            ending_cix = ((clip_rect.x + clip_rect.width) / cell_size) + 1;
            ending_rix = ((clip_rect.y + clip_rect.height) / cell_size) + 1;
            if (ending_cix >= num_cols) {
              ending_cix = num_cols - 1;
            }
            if (ending_rix >= num_rows) {
              ending_rix = num_rows - 1;
            }

            // draw spots:
            for (rix = starting_rix; rix <= ending_rix; rix++) {
                for (cix = starting_cix; cix <= ending_cix; cix++) {
                    x = cix * cell_size;
                    y = rix * cell_size;

                    color = colorForSpot(rix, cix);

                    g.setColor(color);
                    // The spot is inset by half the spacing, 1 pixel at the default spacing of 3.
                    // That leaves a gap on the far side of the cell.
                    g.fillOval(x + (spotSpacing / 2), y + (spotSpacing / 2), spotDiameter, spotDiameter);

                    // Marks are looked up through indexForRowAndColNums with 1-based numbers, so
                    // they follow the data's own index order rather than assuming row-major.
                    i = aData.indexForRowAndColNums(rix + 1, cix + 1);
                    mark = spotMarks[i];
                    if (mark != null) {
                        g.setColor(mark.color);
                        if ( mark.style == VirtualArrayImage.MARKSTYLE_CIRCLE ) {
                        	g.drawOval(x + (spotSpacing / 2) - 1, y + (spotSpacing / 2) - 1, spotDiameter + 2, spotDiameter + 2);
                        } else if ( mark.style == VirtualArrayImage.MARKSTYLE_THICKCIRCLE ) {
                        	g.drawOval(x + (spotSpacing / 2) - 2, y + (spotSpacing / 2) - 2, spotDiameter + 4, spotDiameter + 4);
                        	g.drawOval(x + (spotSpacing / 2) - 1, y + (spotSpacing / 2) - 1, spotDiameter + 2, spotDiameter + 2);
 						} else if ( mark.style == VirtualArrayImage.MARKSTYLE_CROSSHAIR ) {
							int half_spot_diam = spotDiameter/2;
							int half_spot_spacing = (spotSpacing/2);
							int half_cell_size = cell_size/2;
							g.drawLine(x, y + half_spot_diam + half_spot_spacing, x + half_cell_size, y + half_spot_diam + half_spot_spacing);
							g.drawLine(x + half_spot_spacing + half_spot_diam, y, x + half_spot_spacing + half_spot_diam, y + half_cell_size);
							g.drawLine(x + half_cell_size, y + half_spot_diam + half_spot_spacing, x + cell_size, y + half_spot_diam + half_spot_spacing);
							g.drawLine(x + half_spot_diam + half_spot_spacing, y + half_cell_size, x + half_spot_diam + half_spot_spacing, y + cell_size);
                    	}
                    }
                }
            }

            // draw plate block boundaries:
            if ((blockBoundaryRixs != null) && (blockBoundaryCixs != null)) {
              g.setColor(Color.gray);
              for (int ix = blockBoundaryRixs.size() - 1; ix >= 0; ix--) {
                rix = blockBoundaryRixs.get(ix);
                if ((rix >= starting_rix - 1) && (rix <= ending_rix + 1)) {
                  g.drawLine(0, rix * cell_size, num_cols * cell_size, rix * cell_size);
                }
              }
              for (int ix = blockBoundaryCixs.size() - 1; ix >= 0; ix--) {
                cix = blockBoundaryCixs.get(ix);
                if ((cix >= starting_cix - 1) && (cix <= ending_cix + 1)) {
                  g.drawLine(cix * cell_size, 0, cix * cell_size, num_rows * cell_size);
                }
              }
            }

            // draw border:
            g.setColor(Color.white);
            g.drawRect(0, 0, num_cols * cell_size, num_rows * cell_size);

            // draw mouseover highlight:
            if ((mouseOverRix != -1) && (mouseOverCix != -1)) {
                y = mouseOverRix * cell_size;
                x = mouseOverCix * cell_size;
                g.setColor(Color.WHITE);
                g.drawLine(x, y, x + cell_size, y);
                g.drawLine(x, y, x, y + cell_size);
                g.drawLine(x + cell_size, y, x + cell_size, y + cell_size);
                g.drawLine(x, y + cell_size, x + cell_size, y + cell_size);
            }
        } else { // no data:
            g.setColor(getBackground());
            g.fillRect(0,0, getWidth(), getHeight());
            g.setColor(Color.white);
            g.drawString("No Data", getWidth() / 2, getHeight() / 2);
        }

        // clean up
        g.setColor(orig_color);
    }

    /**
        Determines color for a spot, at a specified row and column
    */
    protected Color colorForSpot(int rix, int cix) {
        boolean has_ch2 = aData.hasChannel(2);

        int brightness_ix, brightness1_ix, brightness2_ix;
        float i1, i2, i;

        if (! spotPassesFilters(rix, cix)) {
            // Filtered spots are painted black, the same as the background, so they disappear from
            // the image rather than being left out of the grid.
            return Color.black;
        }

        // get intensities:
        float maybe_bg1 = 0, maybe_bg2 = 0;
        if ( subtractBackgrounds ) {
            maybe_bg1 = aData.background(1,rix+1,cix+1);
            if ( has_ch2 ) {
              maybe_bg2 = aData.background(2,rix+1,cix+1);
            }
        }
        // The channel minimum is subtracted so the lowest raw value maps to black. It is computed
        // from raw channel values, so it is not affected by the background setting. For
        // one-channel data i2 is NaN, and neither i2 > 0 nor i2 > 1 holds, so its brightness stays
        // 0.
        i1 = aData.channel(1,rix+1,cix+1) - maybe_bg1 - minChannel1;
        i2 = has_ch2 ? (aData.channel(2,rix+1,cix+1) - maybe_bg2 - minChannel2) : Float.NaN;

        if ( channelsToPaint != BOTH_CHANNELS ) {
          // monochromatic mode:
          i = channelsToPaint == CHANNEL_1 ? i1 : i2;

          brightness_ix = 0;
          if (colorScaleMode == LOG_COLOR_MODE) {
            // Log mode only brightens intensities above 1, because log(i) is zero or negative for
            // i ≤ 1.
            if (i > 1) {
              brightness_ix = (int) (255 * Math.log(i) / Math.log(maxDistinguishableIntensity));
            }
          } else if (colorScaleMode == SQRT_COLOR_MODE) {
            if (i > 0) {
              // Example in sqrt mode: i = 2500 with maxDistinguishableIntensity 10000 gives 255 ×
              // 50 / 100 = 127. Values above the saturation point produce results over 255, which
              // are clipped or rescaled below.
              brightness_ix = (int) (255 * Math.sqrt(i) / Math.sqrt(maxDistinguishableIntensity));
            }
          }
          if (brightness_ix > 255) {
            brightness_ix = 255;
          }
          return new Color(brightness_ix, brightness_ix, brightness_ix);
        }

        // two-channel mode:
        brightness1_ix = 0;
        brightness2_ix = 0;
        if (colorScaleMode == LOG_COLOR_MODE) {
          if (i1 > 1) {
            brightness1_ix = (int) (255 * Math.log(i1) / Math.log(maxDistinguishableIntensity));
          }
          if (i2 > 1) {
            brightness2_ix = (int) (255 * Math.log(i2) / Math.log(maxDistinguishableIntensity));
          }
        } else if (colorScaleMode == SQRT_COLOR_MODE) {
          if (i1 > 0) {
            brightness1_ix = (int) (255 * Math.sqrt(i1) / Math.sqrt(maxDistinguishableIntensity));
          }
          if (i2 > 0) {
            brightness2_ix = (int) (255 * Math.sqrt(i2) / Math.sqrt(maxDistinguishableIntensity));
          }
        } else {
          System.err.println("Unknown color scale mode in VirtualArrayImage");
        }

        // scale down both brightnesses to keep their ratio when one saturates
        if ((brightness1_ix > 255) || (brightness2_ix > 255)) {
            if (brightness1_ix > brightness2_ix) {
                brightness2_ix = (int) (255F * brightness2_ix / (float) brightness1_ix);
                brightness1_ix = 255;
            } else {
                brightness1_ix = (int) (255F * brightness1_ix / (float) brightness2_ix);
                brightness2_ix = 255;
            }
        }

        // intensities1ColorChannel holds 0 for red and 1 for green. Because BOTH_CHANNELS is also
        // 0, this test means "channel 1 is shown in red". The same reading applies to the
        // comparisons in updateSampleLabels, mouseMoved and the swap-colors handler.
        if (intensities1ColorChannel == BOTH_CHANNELS) {
            return new Color(brightness1_ix, brightness2_ix, 0);
        } else {
            return new Color(brightness2_ix, brightness1_ix, 0);
        }
    }


    /** Returns true if needs painting, i.e., does not have an exclusion.  rix is relative
       to the non-block array. */
    protected boolean spotPassesFilters(int rix, int cix) {
        float i1, i2;
        int flag;
        float fold_filter_threshold;
        boolean has_ch2 = aData.hasChannel(2);
        // isSpotExcluded is indexed row-major with 0-based row and column. That is rix × numCols +
        // cix, as in mouseMoved, not through indexForRowAndColNums.
        int spot_array_ix = rix * aData.numCols() + cix;

        if ((isSpotExcluded != null) && isSpotExcluded[spot_array_ix]) {
          return false;
        }

        // get intensities:
        float maybe_bg1 = 0, maybe_bg2 = 0;
        if ( subtractBackgrounds ) {
            maybe_bg1 = aData.background(1,rix+1,cix+1);
            if ( has_ch2 ) {
              maybe_bg2 = aData.background(2,rix+1,cix+1);
            }
        }
        i1 = aData.channel(1,rix+1,cix+1) - maybe_bg1;
        i2 = has_ch2 ?
          (aData.channel(2,rix+1,cix+1) - maybe_bg2) :
          Float.NaN;

        // When no flag list was chosen, every negative flag is filtered. Once a list is chosen,
        // only the listed flags are filtered, and negative flags not on the list pass.
        if (this.filterFlaggedData && aData.hasFlags()) { // filter specified flags from display
          flag = aData.flags(rix+1,cix+1);
          if ( (flagsToFilterOrMark != null) && flagsToFilterOrMark.contains(flag) ) {
            // flags to filter specified explicitly:
            return false;
          } else if ( (flagsToFilterOrMark == null) && (flag < 0) ) {
            // flags to filter (the default) are all negative ones:
            return false;
          }
        }

        // intensity threshold filter:
        switch (intensityThresholdFilterChannels) {
        // With BOTH_CHANNELS a spot is removed only when both channels are under the threshold, so
        // one channel at or above it is enough to keep the spot. A NaN compares false against the
        // threshold, so it never fails this test; the NaN check below removes it instead.
        case BOTH_CHANNELS    : if ((i1 < intensityThreshold) && (i2 < intensityThreshold)) return false; break;
        case VirtualArrayImage.CHANNEL_1 : if (i1 < intensityThreshold) return false; break;
        case VirtualArrayImage.CHANNEL_2 : if (i2 < intensityThreshold) return false; break;
        }

        if (  Float.isNaN(i1)  ||  ((has_ch2) && Float.isNaN(i2))  ) {
            return false;
        } else {
            // fold filter:
            fold_filter_threshold = foldThresholdFromSlider();

            // The ratio is tested only when both intensities are positive. That skips zero or
            // negative values after background subtraction, and it skips one-channel data, where
            // i2 is NaN. The larger of i1/i2 and i2/i1 is used so that down- and up-regulation
            // count the same: 100 against 40 gives 2.5.
            if (i1 > 0 && i2 > 0) {
                if (Math.max(i1 / i2, i2 / i1) < fold_filter_threshold) {
                    return false;
                }
            }
        }

        return true;
    }


    protected int getCellSize() {
    	return spotDiameter + spotSpacing;
	}

    public Dimension getPreferredSize() {
        Dimension d;
        if ((aData != null) && (aData.numSpots() > 0)) {
          d = new Dimension(aData.numCols() * getCellSize(),
                  aData.numRows() * getCellSize());
          if ( toolPanel != null ) {
              Dimension tpps = toolPanel.getPreferredSize();
              d.height += tpps.height;
              // The view also makes room for the tool panel, growing by its height and widening to
              // its width when that is larger.
              if ( d.width <= tpps.width ) {
                  d.width = tpps.width;
              }
          }
          return d;
        } else {
          return new Dimension(400,500);
        }
    }

    // call this when the data or the channel colors change:

    protected void updateSampleLabels() {
        if (this.sample1Label != null) {
          // sample2Label is updated without its own null check. It is created together with
          // sample1Label in buildToolPanel.
          sample1Label.setText(aData.sampleDescr(1)+ (aData.labelName(1) != null ? ("("+aData.labelName(1)+")") : ""));
          if (channelsToPaint == BOTH_CHANNELS) {
            sample1Label.setForeground(
              intensities1ColorChannel == BOTH_CHANNELS ? Color.red.darker() : Color.green.darker().darker());
          } else if (channelsToPaint == CHANNEL_1) {
            sample1Label.setForeground(Color.black);
          } else if (channelsToPaint == CHANNEL_2) {
            sample1Label.setForeground(Color.darkGray);
          }
          if ( (aData.labelName(2) == null) && (aData.sampleDescr(2) == null)) {
            sample2Label.setText("");
          } else {
            sample2Label.setText(aData.sampleDescr(2)+ (aData.labelName(2) != null ? ("("+aData.labelName(2)+")") : ""));
            if (channelsToPaint == BOTH_CHANNELS) {
              sample2Label.setForeground(
                intensities1ColorChannel == BOTH_CHANNELS ? Color.green.darker().darker() : Color.red.darker());
            } else if (channelsToPaint == CHANNEL_1) {
              sample2Label.setForeground(Color.darkGray);
            } else if (channelsToPaint == CHANNEL_2) {
              sample2Label.setForeground(Color.black);
            }
          }
        }
    }


    /** returns a value for fold threshold (ratio) based on the slider. */
    protected final float foldThresholdFromSlider() {
      // Example: slider value 175 gives a fold threshold of 1.75.
      return (((float) foldThresholdSlider.getValue()) / (float) FOLD_SLIDER_MULTIPLIER);
    }

    /** returns an integer slider value predicted for trying to set fold threshold
     * to passed value (i.e., inverse of foldThresholdFromSlider()).
     */
    protected int sliderValForFoldThreshold(double fold_threshold) {
      // This truncates, so 2.347 gives 234, which reads back as 2.34.
      return (int) (fold_threshold * FOLD_SLIDER_MULTIPLIER);
    }

    /**
     * Updates filter (foldthreshold) state, fold change text entry field
     * state to match given value, and optionally slider state.
     *
     * @param fold_threshold A fold change value to set differential threshold to.
     *
     * @param adjust_slider If true, then also move the slider to match
     * (without notifying this object of the slider change). Pass
     * <code>false</code> when called from the slider's own change handler.
     */
    public void setFoldThreshold(double fold_threshold, boolean adjust_slider) {
         foldThreshold = fold_threshold;
         workNumberFormat.setMaximumFractionDigits(2);
         workNumberFormat.setMinimumFractionDigits(2);
         foldThresholdText.setText(workNumberFormat.format(foldThreshold));
         if ( adjust_slider ) {
                 int slider_val = sliderValForFoldThreshold(fold_threshold);
                 // The listener is taken off so that setValue does not call stateChanged, which
                 // would call this method again with the truncated slider value and overwrite the
                 // typed text. For example, a typed 2.347 becomes slider value 234, which would
                 // otherwise rewrite the field as 2.34.
                 foldThresholdSlider.removeChangeListener(this);
                 foldThresholdSlider.setValue(slider_val);
                 foldThresholdSlider.addChangeListener(this);
         }
    }


    /** returns a value for intensity threshold based on the slider position. */
    protected double intensityThresholdFromSlider() {
        int slider_max = intensityThresholdSlider.getMaximum();
        double slider_ratio = ((double) intensityThresholdSlider.getValue())/slider_max;

        // The mapping is cubic so that the low end of the slider gives fine control. Because the
        // scale factor is max_intensity / slider_max, this works out to (value/max)^3 ×
        // max_intensity. With max_intensity 65000, slider value 500 of 1000 gives 0.125 × 65000 =
        // 8125, while value 100 gives only 65.
        return slider_ratio * slider_ratio * slider_ratio * slider_max * intensityThresholdSliderScaleFactor;
    }

    /** returns an integer slider value predicted for trying to set
    intensity threshold to passed value (i.e., inverse of
    intensityThresholdFromSlider()).
     */
    protected int sliderValForIntensityThreshold(double t_val) {
      int slider_max = this.intensityThresholdSlider.getMaximum();
      // This is the inverse of the cubic mapping, truncated to an int. For threshold 8125 with
      // scale factor 65: 8125 × 1000 × 1000 / 65 = 1.25e8, and its cube root is 500.
      double sv = Math.pow(t_val*slider_max*slider_max/this.intensityThresholdSliderScaleFactor,1/3.0);

      return (int) sv;
    }

  /**
   * Updates filter (intensity threshold) state, intensity text entry field
   * state to match given value, and optionally slider
   * state.
   *
   * @param new_threshold A value to set intensity threshold to.
   *
   * @param adjust_slider If true, then also move the slider to match
   * (without notifying this object of the slider change). Pass
   * <code>false</code> when called from the slider's own change handler.
   */
    public void setIntensityThreshold(double new_threshold, boolean adjust_slider) {
         intensityThreshold = new_threshold;
         workNumberFormat.setMaximumFractionDigits(3);
         workNumberFormat.setMinimumFractionDigits(0);
         intensityThresholdText.setText(workNumberFormat.format(new_threshold));
         if ( adjust_slider ) {
                 int slider_val = sliderValForIntensityThreshold(new_threshold);
                 // As with the fold slider, the listener is removed so that setValue does not echo
                 // back a threshold rebuilt from the truncated slider position and replace the
                 // typed value.
                 intensityThresholdSlider.removeChangeListener(this);
                 intensityThresholdSlider.setValue(slider_val);
                 intensityThresholdSlider.addChangeListener(this);
         }
    }


    /** action handler for widgets */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        String cmd = ae.getActionCommand();

        if (src == filterFlaggedDataCheck) {
            this.filterFlaggedData = this.filterFlaggedDataCheck.isSelected();
            repaint();
        } else if ( src == this.subtractBackgroundsCheck ) {
            this.subtractBackgrounds = this.subtractBackgroundsCheck.isSelected();
            repaint();
        } else if (src == this.switchColorsCheck) {
          if ( this.intensities1ColorChannel == VirtualArrayImage.BOTH_CHANNELS ) {
            // The values 0 and 1 are reused here as red and green for channel 1. Swapping colors
            // flips between them.
            this.intensities1ColorChannel = VirtualArrayImage.CHANNEL_1;
          } else {
            this.intensities1ColorChannel = VirtualArrayImage.BOTH_CHANNELS;
          }
          updateSampleLabels();
          repaint();
        } else if (src == intThresholdCombo) {
            String sel = (String) intThresholdCombo.getSelectedItem();
            if (sel != null) {
              if (sel.equals("either channel")) {
                intensityThresholdFilterChannels = VirtualArrayImage.BOTH_CHANNELS;
              } else if (sel.equals("channel 1")) {
                intensityThresholdFilterChannels = VirtualArrayImage.CHANNEL_1;
              } else if (sel.equals("channel 2")) {
                intensityThresholdFilterChannels = VirtualArrayImage.CHANNEL_2;
              }
              repaint();
            }
          } else if (src == intensityThresholdText) {
            try {
              // A comma is accepted as the decimal separator, so "1,5" is read as 1.5. Text that
              // does not parse gives a beep and leaves the threshold unchanged.
              Double d1 = Double.parseDouble(intensityThresholdText.getText().trim().replace(',','.'));
              setIntensityThreshold(d1.doubleValue(), true);
              repaint();
            } catch (NumberFormatException nfe) {
              Toolkit.getDefaultToolkit().beep();
            }
          } else if (src == foldThresholdText) {
              try {
                Double d1 = Double.parseDouble(foldThresholdText.getText().trim().replace(',','.'));
                // Passing true moves the slider. The fold filter reads the slider, so this is what
                // makes the typed value take effect.
                setFoldThreshold(d1.doubleValue(), true);
                repaint();
              } catch (NumberFormatException nfe) {
                Toolkit.getDefaultToolkit().beep();
              }
        } else if ( cmd != null ) {
          if (cmd == VirtualArrayImage.MARK_SPOT_CMD) 
          {
              // add mark for spot that the mouse is over:
              if ( (aData != null) && (mouseOverRix != -1) &&
                  (mouseOverCix != -1) &&
                  (mouseOverRix < aData.numRows()) &&
                  (mouseOverCix < aData.numCols()) ) {
                  addMark(mouseOverRix + 1, mouseOverCix + 1);
                }
          } 
          else if (cmd == VirtualArrayImage.SAVE_IMAGE_CMD) 
          {
              int cell_size = getCellSize();
                        
              // erase mouse highlight on image before saving:
              if ((mouseOverRix != -1) && (mouseOverCix != -1)) {
                repaint(mouseOverCix*cell_size,mouseOverRix*cell_size,2*cell_size,2*cell_size);
              }
              // The highlight is cleared before saving so the white outline around the hovered
              // spot does not appear in the image.
              mouseOverCix = mouseOverRix = -1;

              Utils.saveComponentAsImage(this);
          } 
          else if (cmd == VirtualArrayImage.SET_FLAG_VALUES_CMD) 
          {
              IntVector all_flags;
              all_flags = Utils.getAllFlagsFromData(aData);
              
              if (all_flags == null) {
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"Flag data was not loaded in this data set.","No Flag Data",JOptionPane.INFORMATION_MESSAGE);
              } else {
                IntVector new_flags = Utils.getFlagsToFilterFromUser(flagsToFilterOrMark,all_flags);
                if (new_flags != null) {
                  flagsToFilterOrMark = new_flags;
                  repaint();
                }
              }
          } 
          else if (cmd == VirtualArrayImage.REMOVE_MARKS_CMD) 
          {
              clearMarks(); 
          } 
          else if (cmd == VirtualArrayImage.MARK_REMAINING_CMD) 
          {
              markAllSpotsThatPassFilters();
          }
          else if (cmd == VirtualArrayImage.MARK_SOME_GENES_CMD) 
          {
                  ArrayTrackDesk.getSharedInstance().doGeneSearchInArrayDataViewer(this);
          }
          else if (cmd == VirtualArrayImage.DATA_SPREADSHEET_FOR_MARKED_CMD) 
          {
              int num_marks = countMarks();
              if (num_marks == 0) {
                complainNoSpotsSelected();
                return;
              }
              
              // only supported for data loaded from the database:
              if ( (aData.databaseDataSetId() == null) || ! aData.hasSpotIds() ) {
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"This function is only supported for database-loaded data.");
              } else {
                Set<Long> spot_ids = new HashSet<Long>(num_marks);
            // iterate to get marks, and then add to common set:
                long[] spot_ids_array = getMarkedSpotIds();
                for ( int ix = spot_ids_array.length - 1; ix >= 0; ix-- ) {
                    spot_ids.add(spot_ids_array[ix]);
                }

            try {
                          List<DbDataSetId> single_dataset_id = Collections.singletonList(aData.databaseDataSetId());
              ArrayTrackDesk.getSharedInstance().showSpotDataSpreadsheet(single_dataset_id,spot_ids);
            } catch (SQLException se) {
              se.printStackTrace();
              String msg = "Error during query:\n" + se.getMessage();
              JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),msg,"Unexpected Error",JOptionPane.ERROR_MESSAGE);
            } catch (MixedArrayTypesException mate) {
                            JOptionPane.showMessageDialog(this,"The datasets must have the same array type for this function.","Mixed Array\t Types",JOptionPane.INFORMATION_MESSAGE);
                }
              } // if IDs supported
          }
          else if (cmd == VirtualArrayImage.SELECT_MARKED_IN_OTHERS_CMD) 
          {
              ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(getSelectedSpotIds(),getArrayType(),this);
          } 
          else if (cmd == VirtualArrayImage.NEW_SCATTERPLOT_WITH_SAME_MARKED_CMD) 
          {
              ArrayDataScatterPlot splot = (ArrayDataScatterPlot) ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(new ArrayData[] { aData },"scatterplot").get(0);
              splot.setSelectedArrayDataIndexes(getSpotSelectionArray());
          }
          else if (cmd == CHIP_LIB_FOR_MARKED_CMD || cmd == GENE_LIB_FOR_MARKED_CMD
                  || cmd == PROTEIN_LIB_FOR_MARKED_CMD || cmd == PATHWAY_LIB_FOR_MARKED_CMD)
          {
              Set spot_ids = getSelectedSpotIds();
              if (spot_ids == null)
                  return;

              try {
                  if (cmd == CHIP_LIB_FOR_MARKED_CMD) // open chip lib and show filtered
                  {
                          ChipLibraryTableAction ps = new ChipLibraryTableAction(false,
                              (ArrayTrackDesk.getSharedInstance().getConnectionHandler()),false);
                          ps.actionPerformed(null);
                          String spotid_inlist = "";
                          Iterator it = spot_ids.iterator();
                          while (it.hasNext())
                               spotid_inlist += ", " + ((Long)(it.next())).longValue();
                          if (spotid_inlist.length() > 0)
                              spotid_inlist = spotid_inlist.substring(1);
                                  if (spotid_inlist.length() > 0)
                          {
                              String filter = " l.spotid in (" + spotid_inlist + ")";
                              ps.clearAllFilters();
                              TableEdit resultSpd = ps.getTableEdit();
                              resultSpd.setFilter(1,filter,spot_ids.size()+" selected spots from virtual array viewer");
                              resultSpd.launchQuery();
                          }
                      return;
                  }
                  else            // gene/protein/pathway library search
                  {
                      String libtablename = null; // null means pathway search
                      String gene_col_str = "LOCUSID"; // gene/protein libraries use LocusID

                      if (cmd == GENE_LIB_FOR_MARKED_CMD)
                      {
                          libtablename = LibraryTableAction.GENE_LIB;
                      }
                      else if (cmd == PROTEIN_LIB_FOR_MARKED_CMD)
                      {
                          libtablename = LibraryTableAction.PROTEIN_LIB;
                      }
                      else // pathway
                      {
                          // The pathway search matches on gene names, while the gene and protein
                          // libraries match on LOCUSID.
                          gene_col_str = "GENENAME";
                      }

                      Set gene_set = Utils.getGeneIdsForSpots(spot_ids, gene_col_str);
                      if (gene_set.size() < 1)
                      {
                          JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"No geneinfo for the selected spots.");
                          return;
                      }

                      if (libtablename != null) // open gene/protein lib and show filtered
                      {
                          LibraryTableAction ps = new LibraryTableAction(false,
                              (ArrayTrackDesk.getSharedInstance().getConnectionHandler()),libtablename, false);
                          ps.doSearch(gene_col_str,gene_set);
                      }
                      else // pathway: show the genes in a pathway map
                      {
                          String[] genenames = new String[gene_set.size()];
                          Iterator it = gene_set.iterator();
                          int i = 0;
                          while (it.hasNext())
                              genenames[i++] = (String)it.next();

                          new ConnectPathwayMap(
                             genenames, ArrayTrackDesk.getSharedInstance().getPathwayConnectString());
                      }
                      return;
                  }
              }
              catch (SQLException se) { se.printStackTrace(); }
          }
          else if (cmd == PAINT_BOTH_CH_CMD) 
          {
              channelsToPaint = BOTH_CHANNELS;
              repaint();
          } 
          else if (cmd == PAINT_CH1_CMD) 
          {
              channelsToPaint = CHANNEL_1;
              repaint();
          } 
          else if (cmd == PAINT_CH2_CMD) 
          {
              channelsToPaint = CHANNEL_2;
              repaint();
          } 
          else if (cmd == ZOOM_IN_CMD) 
          {
              spotDiameter++;
              // revalidate is needed because the preferred size is the number of rows and columns
              // times the cell size, which changes with the spot diameter.
              revalidate();
              repaint();
          } 
          else if (cmd == ZOOM_OUT_CMD) 
          {
              spotDiameter--;
              // The diameter never goes below 1 pixel, so the cell size stays at least spotSpacing
              // + 1.
              if (spotDiameter <= 0) spotDiameter = 1;
              revalidate();
              repaint();
          } 
          else if (cmd == MARK_GENE_OCCURRENCES_CMD) 
          {
              Color orig_mark_color = newMarksColor;
              // addMarksForGeneId marks through addMarkNoRepaint(ix), which uses newMarksColor.
              // The color is switched to yellow for the new marks and restored afterwards.
              newMarksColor = Color.YELLOW;
              int orig_num_marked = this.countMarks();

              // mark occurrences of gene ids that have multiple marked spots:
              Mark mark;
              int marked;
              String gene_id;
              for ( int i = this.spotMarks.length - 1; i >= 0; i-- ) {
                  mark = this.spotMarks[i];
                  if ( mark != null ) {
                      // mark all spots with the same gene id
                      gene_id = aData.geneId(i);
                      marked = this.addMarksForGeneId(gene_id);
                      if ( marked > 1 ) {
                        mark.color = Color.pink;
                      }
                  }
              }

              // Re-marking a spot that is already marked does not change the count, so this
              // difference counts only spots that were newly marked.
              int num_marked = this.countMarks() - orig_num_marked;
              this.newMarksColor = orig_mark_color;

              JOptionPane.showMessageDialog(this,"Marked " +
                                  num_marked + " spots yellow with duplicate " + aData.geneIdsType() +
                                  ((num_marked != 1) ? "s" : ""),"Spots Marked",JOptionPane.INFORMATION_MESSAGE);
          } 
          
          // bar chart for each marked spot
          else if (cmd == BARCHART_CMD) 
          {
        	  int num_marks = this.countMarks();
        		// Each marked spot opens its own chart window, so the command is limited to five
        		// marks.
        		if (num_marks<=5)
        	  {
        		  Mark mark;
        		  String gene_id;
        	      String gene_id_type;
        	      long spot_id;
        	      String data_type;
            	  for ( int i = this.spotMarks.length - 1; i >= 0; i-- ) 
            	  {
            		  mark = this.spotMarks[i];
            		  if ( mark != null ) 
            		  {
            			  gene_id = aData.geneId(i);
            			  gene_id_type = aData.geneIdsType();
            			  spot_id = aData.spotId(i);
            			  String exp_name = Utils.getExpName(aData.databaseDataSetId());
            			  if (spot_id != -1 && exp_name != null)
            			  {
            				  Window loading_splash_window =
                            		  Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
                            		  "Loading barchart...");
                        
            				  // to avoid null problem
            				  if (gene_id == null) {
            					  // A spot without a gene id is charted by its spot id instead.
            					  gene_id_type = "SPOTID";
            					  gene_id  = spot_id + "";
            				  }
            				  // data type is normalized unless the data set is raw
            				  data_type = "normalized";
            				  int data_set_type = aData.databaseDataSetId().dataSetType();
            				  // Data set type 0 is charted as raw data, and every other type as
            				  // normalized.
            				  if (data_set_type == 0)
            					  data_type = "raw";
            				  new GeneBarChartInternalFrame(gene_id_type,gene_id,spot_id,exp_name, data_type);
            				  loading_splash_window.dispose();
            			  } else {
            				  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
            						  "the marked spot has no gene infomation.");
            			  }
            		  }
            	  }
            	  	  
        	  } else {
        		  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
        		  "Barchart only supported for five or fewer marked spots.");
        	  }
          }
          
          else if (cmd == VirtualArrayImage.CHOOSE_NEW_MARKS_COLOR_CMD) 
          {
              Color new_color = JColorChooser.showDialog(this,"Choose Color for New Marks",this.newMarksColor);
              if ( new_color != null ) {
                  this.newMarksColor = new_color;
                }
          } 
          else if ( cmd == VirtualArrayImage.MARK_FLAGGED_CMD ) 
          {
              markFlagged(null);
          }
          else if (cmd == VirtualArrayImage.TOGGLE_TOOLBAR_CMD) 
          {
              if ( this.toolPanel != null ) {
                      this.toolPanel.setVisible( ! this.toolPanel.isVisible() );
                      this.toolPanel.revalidate();
                    }
          }
        } // if cmd != null
    }

    public IntVector getNegativeFlagsForData() {
        IntVector flags = Utils.getAllFlagsFromData(aData);
        // get rid of positive flags
        for (int ix = flags.size()-1; ix >= 0; ix--) {
          if (flags.get(ix) >= 0) flags.removeAt(ix);
        }
        return flags;
    }

  /** Marks flagged spots: the flags chosen by the user, or all negative
      flags if none were chosen. The parameter, which may be null, maps
      flags to Color objects that should be used when marking.
   */
    public void markFlagged(Map flag_color_map) {
      boolean[] already_marked;
      if ( ! aData.hasFlags() )
      {
              return;
      }

      if ( this.flagsToFilterOrMark == null ) {
        // mark all with negative flags:
        IntVector ixs_to_mark = new IntVector(aData.numSpots());

        // first collect indexes to test:
        for (int i=aData.numSpots()-1; i >= 0; i--) {
          if ( aData.flags(i) < 0 ) ixs_to_mark.add(i);
        }

        // now mark in order of map and default case:
        int num_marked = 0;
        Color mark_color;
        int i, iix, flag;
        already_marked = new boolean[ixs_to_mark.size()];
        Iterator special_color_flags_it;
        Integer flag_to_color;

        // mark in order of color map at first:
        if (flag_color_map != null) {
          special_color_flags_it = flag_color_map.keySet().iterator();
          // Keys must be Integer flags and values Colors. A spot takes the color of the first key,
          // in the map's iteration order, that matches its flag. The loop stops once every
          // collected spot has a mark.
          while (special_color_flags_it.hasNext() &&
                           (ixs_to_mark.size() > num_marked) ) {
            flag_to_color = (Integer) special_color_flags_it.next();
            mark_color = (Color) flag_color_map.get(flag_to_color);
            flag = flag_to_color.intValue();
            for (iix = ixs_to_mark.size()-1; iix >= 0; iix--) {
              if (! already_marked[iix] ) {
                i = ixs_to_mark.get(iix);
                if (aData.flags(i) == flag) {
                  addMarkNoRepaint(i,mark_color,this.newMarksStyle);
                  already_marked[iix] = true;
                  num_marked++;
                }
              }
            }
          }
        }

        // mark to default
        if (ixs_to_mark.size() > num_marked) {
          // Negative-flagged spots whose flag is not in the map get the current new-mark color.
          for (iix = ixs_to_mark.size()-1; iix >= 0; iix--) {
            if (! already_marked[iix] ) {
              i = ixs_to_mark.get(iix);
              addMarkNoRepaint(i,this.newMarksColor,this.newMarksStyle);
            }
          }
        }
      } else {
        // mark all specified flags:
        Color special_mark_color;
        for (int i=aData.numSpots()-1; i >= 0; i--) {
          int flag = aData.flags(i);
          // With an explicit flag list, only flags on the list are marked, negative or not. Spots
          // whose flag has no entry in the map get the new-mark color.
          if (this.flagsToFilterOrMark.contains(flag)) {
            special_mark_color = flag_color_map == null ? null :
              (Color) flag_color_map.get(new Integer(flag));
            if (special_mark_color != null) {
              addMarkNoRepaint(i,special_mark_color,this.newMarksStyle);
            } else {
              addMarkNoRepaint(i);
            }
          }
        }
      }
      repaint();
    }


    protected void markAllSpotsThatPassFilters() {
        final int num_rows = aData.numRows();
          final int num_cols = aData.numCols();

          for (int rix = 0; rix < num_rows; rix++) {
            for (int cix = 0; cix < num_cols; cix++) {
              if ( spotPassesFilters(rix,cix) ) {
                // addMark repaints around each spot as it goes, so large arrays trigger one
                // repaint request per passing spot.
                addMark(rix+1,cix+1);
              }
            }
          }
    }

    protected void complainNoSpotsSelected() {
        JOptionPane.showMessageDialog(
          ArrayTrackDesk.getSharedInstance(),"For this function you must first mark some spots.");
    }


    /** Add an action listener that is notified through fireActionPerformed(). */
      public void addActionListener(ActionListener al) {
        if (actionListeners == null) {
          // The list is created on the first add. Firing and removing do nothing before then.
          actionListeners = new ArrayList<ActionListener>(1);
        }

        actionListeners.add(al);
      }

      /** Remove an action listener that was added with addActionListener(). */
      public void removeActionListener(ActionListener al) {
        if (actionListeners != null) {
          actionListeners.remove(al);
        }
      }

      public void fireActionPerformed(ActionEvent ae) {
        if (actionListeners != null) {
          Iterator it = actionListeners.iterator();
          while (it.hasNext()) {
            ((ActionListener) it.next()).actionPerformed(ae);
          }
        }
      }

      /** Change handler for the sliders. */
      public void stateChanged(ChangeEvent ce) {
        Object src = ce.getSource();

        if ( (this.aData != null) && (this.aData.numSpots() > 0) ) {
              if (src == maxDistinguishableIntensitySlider) {
                if (colorScaleMode == SQRT_COLOR_MODE) {
                  // This is the only place maxDistinguishableIntensity is assigned, so it follows
                  // the slider. Slider value 100 in sqrt mode gives 10000, and in log mode gives
                  // e^100.
                  maxDistinguishableIntensity = Math.pow(maxDistinguishableIntensitySlider.getValue(), 2);
                } else if (colorScaleMode == LOG_COLOR_MODE) {
                  maxDistinguishableIntensity = Math.pow(Math.E, maxDistinguishableIntensitySlider.getValue());
                }
                // Slider value 0 in sqrt mode would give 0. That is used as a divisor in
                // colorForSpot, so it is raised to 1.
                if (maxDistinguishableIntensity <= 0) maxDistinguishableIntensity = 1;
          } else if (src == intensityThresholdSlider) {
                  setIntensityThreshold(intensityThresholdFromSlider(), false);
                } else if ( src == foldThresholdSlider ) {
                  setFoldThreshold(foldThresholdFromSlider(), false);
                }
          repaint();
        }
      }


      public void mouseMoved(MouseEvent me) {
        boolean has_ch2;
        int ix, rix, cix;
        int cell_size;
        String gene_ids_type, mfr_str;
        String ch1_color_abbrev, ch2_color_abbrev;
        float i1, i2;
        float maybe_bg1 = 0, maybe_bg2 = 0;

        if ( (aData != null) && (aData.numSpots() > 0) ) {
              has_ch2 = aData.hasChannel(2);

          cell_size = getCellSize();
          rix = me.getY() / cell_size;
          cix = me.getX() / cell_size;

          // Hover is ignored while the popup is showing. The highlighted spot stays the one the
          // popup's "mark spot" command acts on.
          if ( ( ! popupMenu.isVisible() ) && (rix < aData.numRows()) && (cix < aData.numCols()) ) {
              ix = rix * aData.numCols() + cix; // row-major array index
              spotCoordsLabel.setText("Mfr loc: "
                  +(aData.spotMfrCoords(ix) == null    ?    " " : aData.spotMfrCoords(ix))
                  +"  (Abs loc: R "+(rix+1)+", C "+(cix+1)+" )    ");
              mfr_str = "  Mfr: "+ (aData.geneDescription(ix) == null ? " " : aData.geneDescription(ix));
              gene_ids_type = aData.geneIdsType();
              if ( gene_ids_type == null ) {
                  gene_ids_type = "Gene";
                }
              spotGeneLabel.setText(gene_ids_type + ": "+(aData.geneId(ix) == null    ?
                  "None" : aData.geneId(ix))+mfr_str);

              workNumberFormat.setMaximumFractionDigits(3);

              ch1_color_abbrev = intensities1ColorChannel == BOTH_CHANNELS ? "R" : "G";
              ch2_color_abbrev = intensities1ColorChannel == BOTH_CHANNELS ? "G" : "R";

            if ( this.subtractBackgrounds ) {
                maybe_bg1 = aData.background(1,rix+1,cix+1);
                if ( has_ch2 ) {
                  maybe_bg2 = aData.background(2,rix+1,cix+1);
                }
              }

              i1 = aData.channel(1,rix+1,cix+1) - maybe_bg1;
                  i2 = has_ch2 ?
                    (aData.channel(2,rix+1,cix+1) - maybe_bg2) :
                    Float.NaN;

              // The ratio is channel 1 over channel 2 after any background subtraction. A zero
              // channel 2 value shows as infinity or NaN in the label.
              spotIntensityLabel.setText("Intensities: "+i1+((! aData.hasChannel(2)) ? "" :
                ch1_color_abbrev+"/"+i2+ch2_color_abbrev + " = "+workNumberFormat.format(i1/i2)));

            if ((mouseOverRix != -1) && (mouseOverCix != -1)) {
              // The old highlight is erased by repainting 2×2 cells from its corner, because its
              // outline reaches the next cell's edges.
              repaint(mouseOverCix*cell_size,mouseOverRix*cell_size,2*cell_size,2*cell_size);
                   }
            mouseOverRix = rix;
            mouseOverCix = cix;
            repaint(mouseOverCix*cell_size,mouseOverRix*cell_size,2*cell_size,2*cell_size);
              }
        }
      }


      public void mouseExited(MouseEvent me) {}
      public void mouseEntered(MouseEvent me) {}
      public void mouseReleased(MouseEvent me) {}
      public void mouseClicked(MouseEvent me) {}
      public void mouseDragged(MouseEvent me) {}

      public void mousePressed(MouseEvent me) {
          int cell_size;
          int r, c;

        if ( (aData != null) && (aData.numSpots() > 0) ) {
          cell_size = getCellSize();
          r = (me.getY() / cell_size) + 1;
          c = (me.getX() / cell_size) + 1;

          // Presses past the last row or column land on empty panel area and are ignored. The
          // numbers are 1-based here.
          if ((r > aData.numRows()) || (c > aData.numCols())) {
              return;
            }

          if ( popupMenu.isVisible() ) {
              return;
            }
          // In AWT the META_MASK bit also signals the third mouse button. A right press therefore
          // opens the popup even where isPopupTrigger is only true on release.
          if (me.isPopupTrigger() || ((me.getModifiers() & InputEvent.META_MASK) != 0)) {
              // The popup opens one cell down and to the right of the pointer, so the highlighted
              // spot stays visible.
              popupMenu.show(this,me.getX() + cell_size,me.getY() + cell_size);
            } else {
              if ( ! isMarked(r,c)) {
                  addMark(r,c);
                } else {
                  removeMark(r,c);
                }
            }
        }
      }
}
