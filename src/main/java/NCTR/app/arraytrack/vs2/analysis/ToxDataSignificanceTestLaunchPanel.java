/*
 * Builds a two-screen Swing panel where the user sorts chosen datasets into groups and then runs
 * one significance test per spot. One group gives a one-sample t-test, two give a t-test, and
 * three or more give ANOVA or all pairwise t-tests. Change events from the group selection panel
 * drive updateTestType and then enableDisableOptions, which keep testType and the option controls
 * in step. On "Do Tests", launchTests checks the groups and starts a background thread that writes
 * the expression data to a tab-delimited temporary file and maps its columns to group positions.
 * It then calls the static doTests once, or once per group pair, and shows the results on the
 * event thread.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.OldToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.SDTMDataSetSelectionPanel;
import NCTR.app.arraytrack.vs2.cdisc.SubjectAggregatesDataSetSelectionPanel;
import NCTR.app.arraytrack.vs2.log.LogTtestInfo;
import NCTR.database.TableEdit;
import NCTR.util.IntPair;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToxDataSignificanceTestLaunchPanel extends JPanel {

    /**
     * Group selection panel chosen in the constructor. Every group count, test type, array type
     * check and dataset list below is read from its current selections, so it is the single source
     * of truth for the grouping.
     */
    IDataSetGroupsSelectionPanel dsetGrpsSelPnl;

    /**
     * Kinds of test this panel can run. NONE means no groups are selected and disables both
     * navigation buttons. updateTestType picks one of the others from the group count; the ANOVA
     * or PAIRWISE_T_TESTS choice comes from a radio button and only applies with three or more
     * groups.
     */
    public static enum TestType {
        NONE,
        ONE_SAMPLE_T_TEST,
        T_TEST,
        ANOVA,
        PAIRWISE_T_TESTS,
        SAM_TESTS
    };

    /**
     * Current test kind, rewritten by updateTestType after each group change or ANOVA/pairwise
     * toggle. enableDisableOptions, getTestOptions, getTestOption and launchTests all read it, so
     * it must be updated before any of them runs.
     */
    TestType testType = TestType.NONE;

    /**
     * Gene id type names written to the data file when all datasets share one array type. The
     * checkboxes built in createSingleArrayTypeGeneIdsSelectionPanel add and remove names here as
     * they are toggled.
     */
    Set<String> geneIdTypesToLoadForSingleArrayType;

    String matchFieldForMultipleArrayTypes;

    /**
     * Gene list filter and its match field. The Do Tests handler sets both through
     * setGeneListFilter just before launchTests copies them into the background job. A null list
     * means no filtering.
     */
    SigGeneList geneListFilter;
    String geneListFilterMatchField;

    /**
     * Remembers whether the Welch or the pooled-variance method was chosen. In one-sample mode the
     * one-class radio takes over the same button group and clears both, so this value is how the
     * choice comes back when the user returns to two-group tests.
     */
    boolean twoGroupMethodPreferenceIsWelch;

    /**
     * The two screens. Only one of screen1_pnl or screen2_scrollpnl is added to this panel at a
     * time; the Next and Back buttons swap them.
     */
    final JPanel screen1_pnl = new JPanel( new BorderLayout() );
    final JPanel screen2_pnl = new JPanel( new BorderLayout() );
    /**
     * Scrolling wrapper around screen2_pnl. It is assigned late in the constructor, which works
     * because only button handlers and reshapeParentFrame touch it, and they run after
     * construction.
     */
    final JScrollPane screen2_scrollpnl;

    JButton geneListFilterButton;
    JLabel geneListFilterMatchFieldLabel;
    JButton doTestsBtn, nextScreenBtn;
    JLabel groupCountsLabel;
    JPanel testTypeIndicatorPanel;
    JRadioButton pairwiseTestsRadio, anovaRadio;
    JLabel fixedTestTypeIndicatorLabel;
    JPanel tTestOptionsPanel;
    JRadioButton pFromTDistRadio, pFromPermsRadio;
    JRadioButton welchTTestRadio, pooledVariancesTTestRadio;
    JRadioButton singleGrpRadio;
    JRadioButton allPermsRadio, limitPermsRadio;
    JTextField permsLimitText;
    JTextField singleGrpMeanText;
    JSpinner pMaxFractionDigits;
    JMenuBar menuBar;
    JCheckBox includeSampleNamesCheck, includeLabelNamesCheck;
    JCheckBox subtractBackgroundsCheck, applyLogCheck, excludeNegativelyFlaggedSpotsCheck;
    JPanel geneIdTypesToLoadForSingleArrayTypePanel;
    JComboBox crossArrayTypeMatchFieldCombo;
    JPanel crossArrayTypeMatchingPanel;
    
    /**
     * Optional owner windows from the three-argument constructor. When both are non-null, pairwise
     * results open in a dialog owned by the first window and the second window is disposed.
     */
    Window win_parent_1, win_parent_2;

    /**
     * Starting value shown in the permutation limit text field.
     */
    private static final int DEFAULT_NUM_PERMS = 200;


    /**
     * Builds both screens, wires the listeners and sets the initial option states. It can throw
     * while reading the datasets' SDTM sample-id variable names or while building the selection
     * panel. After construction, the listeners set up here are the only code that changes testType
     * and which options are enabled.
     */
    public ToxDataSignificanceTestLaunchPanel( List<DbDataSetDescr> dset_descrs ) throws SQLException,
                                                                                         HybObsMatcher.NoSampleIdFoundException
    {
        super( new BorderLayout() );

        // No upper bound on the number of groups the selection panel allows.
        int max_grps = Integer.MAX_VALUE;

        // Default gene id types. The checkbox for each name found in this set starts checked on
        // the advanced options panel.
        geneIdTypesToLoadForSingleArrayType = new HashSet<String>();
        geneIdTypesToLoadForSingleArrayType.add( "GENEBANKACC" );
        geneIdTypesToLoadForSingleArrayType.add( "GEN_ID_MFR" );
        geneIdTypesToLoadForSingleArrayType.add( "LOCUSID" );
        geneIdTypesToLoadForSingleArrayType.add( "SPOTID" );
        geneIdTypesToLoadForSingleArrayType.add( "GENENAME" );
        geneIdTypesToLoadForSingleArrayType.add( "REFSEQ" );
        geneIdTypesToLoadForSingleArrayType.add( "COMPOUND_CAS" );
        geneIdTypesToLoadForSingleArrayType.add( "COMPOUND_NAME" );

        // The selection panel depends on how many leading SDTM sample-id variable names the
        // datasets have. Exactly one selects the subject-aggregates panel keyed by that name, more
        // than one selects the general SDTM panel, and none falls back to the older dataset
        // selection panel.
        Set<String> leading_sampleid_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames( dset_descrs );
        if ( leading_sampleid_varnames.size() == 1 )
            dsetGrpsSelPnl = new SubjectAggregatesDataSetSelectionPanel( dset_descrs, leading_sampleid_varnames.iterator().next(), max_grps );
        else
            if ( leading_sampleid_varnames.size() > 0 )
                dsetGrpsSelPnl = new SDTMDataSetSelectionPanel( dset_descrs, max_grps );
            else {
                dsetGrpsSelPnl = new OldToxDataSelectionPanel( dset_descrs, max_grps );
            }

        add( screen1_pnl, BorderLayout.CENTER );

        final JLabel screen1_msg = new JLabel( "<html><body><center><font size=+1>Assign Data Sets Into Groups</font></center></body></html>",
                                               JLabel.CENTER );
        screen1_msg.setBorder( BorderFactory.createEmptyBorder( 5, 10, 10, 10 ) );
        screen1_pnl.add( screen1_msg, BorderLayout.NORTH );

        JPanel grps_chooser_pnl = new JPanel( new BorderLayout() );
        screen1_pnl.add( grps_chooser_pnl, BorderLayout.CENTER );

        // The cast relies on every selection panel chosen above also being a JPanel.
        grps_chooser_pnl.add( (JPanel) dsetGrpsSelPnl, BorderLayout.CENTER );
        JPanel screen1_south_pnl = new JPanel();
        screen1_south_pnl.setLayout( new BoxLayout( screen1_south_pnl, BoxLayout.Y_AXIS ) );
        grps_chooser_pnl.add( screen1_south_pnl, BorderLayout.SOUTH );

        JPanel grp_counts_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        // Shows the counts for the initial selections; the change listener below replaces this
        // text whenever the groups change.
        grp_counts_pnl.add( groupCountsLabel = new JLabel( "{" + getGroupCountsDescription() + "}", JLabel.CENTER ) );
        screen1_south_pnl.add( grp_counts_pnl );

        JPanel fold_msg_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        // The group order from the selection panel sets the fold change direction described in
        // this note, because group 1 is index 0 in the group lists passed to doTests.
        fold_msg_pnl.add( new JLabel( "<html><body><font color=green>T-Test fold changes are computed as grp 1/grp 2, so \"up\" regulation will mean grp1 > grp 2 in any further analysis.</font></body></html>",
                                      JLabel.LEFT ) );
        screen1_south_pnl.add( fold_msg_pnl );

        JPanel screen1_btns_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        screen1_pnl.add( screen1_btns_pnl, BorderLayout.SOUTH );

        nextScreenBtn = new JButton( "Next >" );
        // Swaps screen one for the options screen, then revalidates and repaints so the layout
        // change shows. reshapeParentFrame reads the visibility of screen2_scrollpnl to choose a
        // frame size, so the visibility calls must come before it.
        nextScreenBtn.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    remove( screen1_pnl );

                    add( screen2_scrollpnl, BorderLayout.CENTER );
                    screen2_scrollpnl.revalidate();
                    repaint();

                    screen1_pnl.setVisible( false );
                    screen2_scrollpnl.setVisible( true );
                    
                    reshapeParentFrame();
                }
            } );
        screen1_btns_pnl.add( nextScreenBtn );

        testTypeIndicatorPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        testTypeIndicatorPanel.setBorder( BorderFactory.createTitledBorder( "Test Type ( Consistent with group selections )" ) );
        screen2_pnl.add( testTypeIndicatorPanel, BorderLayout.NORTH );

        // The ANOVA and pairwise radios share one button group, with ANOVA as the default. They
        // are shown only for three or more groups; otherwise the blue label beside them names the
        // fixed test type.
        testTypeIndicatorPanel.add( anovaRadio = new JRadioButton( "ANOVA" ) );
        testTypeIndicatorPanel.add( pairwiseTestsRadio = new JRadioButton( "Pairwise T-Tests" ) );
        ButtonGroup bg = new ButtonGroup();
        bg.add( anovaRadio );
        bg.add( pairwiseTestsRadio );
        anovaRadio.setSelected( true );

        testTypeIndicatorPanel.add( fixedTestTypeIndicatorLabel = new JLabel() );
        fixedTestTypeIndicatorLabel.setFont( fixedTestTypeIndicatorLabel.getFont().deriveFont( 15f ) );
        fixedTestTypeIndicatorLabel.setForeground( Color.BLUE );
        fixedTestTypeIndicatorLabel.setText( getTestTypeDescription() );

        JPanel optpnls_pnl = new JPanel();
        screen2_pnl.add( optpnls_pnl, BorderLayout.CENTER );
        optpnls_pnl.setLayout( new BoxLayout( optpnls_pnl, BoxLayout.Y_AXIS ) );

        tTestOptionsPanel = new JPanel();
        tTestOptionsPanel.setBorder( BorderFactory.createTitledBorder( "T-Test Options" ) );
        optpnls_pnl.add( tTestOptionsPanel );
        tTestOptionsPanel.setLayout( new BoxLayout( tTestOptionsPanel, BoxLayout.Y_AXIS ) );

        JPanel flow_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        // The options nest two choices. The outer group picks theoretical-distribution or
        // permutation p values. One inner group picks the method (Welch, pooled, or one class
        // versus a mean), and the other picks the permutation count (all, or a limit).
        flow_pnl.add( pFromTDistRadio = new JRadioButton( "P values from dist.: " ) );
        tTestOptionsPanel.add( flow_pnl );

        JPanel fromdist_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        fromdist_pnl.add( welchTTestRadio = new JRadioButton( "Welch t-test" ) );
        fromdist_pnl.add( pooledVariancesTTestRadio = new JRadioButton( "Simple t-test" ) );
        fromdist_pnl.add( singleGrpRadio = new JRadioButton( "One class vs. mean:" ) );
        fromdist_pnl.add( singleGrpMeanText = new JTextField( 4 ) );
        // Default comparison mean for the one-sample test. getTestOptions passes it on only when
        // the text is not blank.
        singleGrpMeanText.setText( "0" );
        bg = new ButtonGroup();
        bg.add( welchTTestRadio );
        bg.add( pooledVariancesTTestRadio );
        bg.add( singleGrpRadio );
        fromdist_pnl.setBorder( BorderFactory.createEtchedBorder() );
        flow_pnl.add( fromdist_pnl );

        flow_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        flow_pnl.add( pFromPermsRadio = new JRadioButton( "P values from permutations:" ) );
        bg = new ButtonGroup();
        bg.add( pFromTDistRadio );
        bg.add( pFromPermsRadio );
        tTestOptionsPanel.add( flow_pnl );

        JPanel fromperms_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        fromperms_pnl.add( allPermsRadio = new JRadioButton( "All" ) );
        fromperms_pnl.add( limitPermsRadio = new JRadioButton( "Limit to:" ) );
        fromperms_pnl.add( permsLimitText = new JTextField( 5 ) );
        permsLimitText.setText( String.valueOf( DEFAULT_NUM_PERMS ) );
        bg = new ButtonGroup();
        bg.add( allPermsRadio );
        bg.add( limitPermsRadio );
        fromperms_pnl.setBorder( BorderFactory.createEtchedBorder() );
        flow_pnl.add( fromperms_pnl );

        flow_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        flow_pnl.add( new JLabel( "P values maxinum fraction digits: " ) );
        // Maximum fraction digits for the displayed p values, from 1 to 16 and starting at 4. The
        // value is read only when the single-run results panel is built.
        pMaxFractionDigits = new JSpinner( new SpinnerNumberModel( 4, // init
                                                                      1, // min
                                                                      16, // max
                                                                      1 ) ); // step
        flow_pnl.add( pMaxFractionDigits );
        tTestOptionsPanel.add( flow_pnl );

        // Initial selections are Welch, limited permutations and theoretical p values; the
        // enableDisableOptions call at the end of the constructor then sets the enabled states to
        // match testType.
        welchTTestRadio.setSelected( true );
        limitPermsRadio.setSelected( true );
        pFromTDistRadio.setSelected( true );
        singleGrpMeanText.setEnabled( false );

        // Listens only to allPermsRadio and pFromTDistRadio. Each of these shares a two-button
        // group, so choosing its partner deselects it and still fires an item event; both toggles
        // therefore refresh the option states.
        ItemListener enable_disable_il = new ItemListener() {
                @Override
                public void itemStateChanged( ItemEvent ie ) {
                    enableDisableOptions();
                }
            };
        allPermsRadio.addItemListener( enable_disable_il );
        pFromTDistRadio.addItemListener( enable_disable_il );

        // On each group change the test type is recomputed first, because enableDisableOptions and
        // the type label both depend on it.
        dsetGrpsSelPnl.addChangeListener( new ChangeListener() {
                public void stateChanged( ChangeEvent ce ) {
                    updateTestType();
                    enableDisableOptions();

                    groupCountsLabel.setText( getGroupCountsDescription() );
                }
            } );

        // Switching between ANOVA and pairwise t-tests changes testType without any group change,
        // so the same recompute is needed here.
        ActionListener anova_vs_pairwisettest_al = new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    updateTestType();
                    enableDisableOptions();
                }
            };
        pairwiseTestsRadio.addActionListener( anova_vs_pairwisettest_al );
        anovaRadio.addActionListener( anova_vs_pairwisettest_al );

        // Offers every matchable spot field except SPOTID for matching spots across array types.
        // The list is copied into an ArrayList because the fixed-size list returned by
        // Arrays.asList does not support remove.
        List<String> cross_array_matchfields = new ArrayList<String>( Arrays.asList( SpotGeneIds.getMatchableSpotFields() ) );
        cross_array_matchfields.remove( "SPOTID" );
        crossArrayTypeMatchFieldCombo = new JComboBox( cross_array_matchfields.toArray() );
        // The default match field is the name SpotGeneIds gives for gene id code 7.
        crossArrayTypeMatchFieldCombo.setSelectedItem( SpotGeneIds.getGeneIdTypeNameForCode( 7 ) );  // default
        crossArrayTypeMatchingPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        crossArrayTypeMatchingPanel.add( new JLabel( "Match spots across different array types using gene id type: " ) );
        crossArrayTypeMatchingPanel.add( crossArrayTypeMatchFieldCombo );
        optpnls_pnl.add( crossArrayTypeMatchingPanel );
        
        // Panel for choosing an optional gene list filter. Its selection is read only when Do
        // Tests is pressed.
        SigGeneListFilterPanel gl_filter_pnl = getSetGeneListFilterPanel( dset_descrs );
        gl_filter_pnl.setBorder( BorderFactory.createTitledBorder("Filtering with a gene list") );
        optpnls_pnl.add( gl_filter_pnl );

        JPanel advancedBtn_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        final JButton btn_advanced = new JButton( "Advanced Options", TableEdit.loadIcon("down_arrow.gif") );
        advancedBtn_pnl.add( btn_advanced );
        optpnls_pnl.add( advancedBtn_pnl );

        // The advanced options (gene id checkboxes plus the naming and data options) start hidden.
        // The button below shows or hides both panels together, using the checkbox panel's
        // visibility as the toggle state.
        optpnls_pnl.add( geneIdTypesToLoadForSingleArrayTypePanel = createSingleArrayTypeGeneIdsSelectionPanel() );
        
        final JPanel dset_opts_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        dset_opts_pnl.add( createDataSetNamingPanel( dset_descrs ) );
        dset_opts_pnl.add( createDataOptionsPanel( dset_descrs ) );
        optpnls_pnl.add( dset_opts_pnl );
        
        geneIdTypesToLoadForSingleArrayTypePanel.setVisible( false );
        dset_opts_pnl.setVisible( false );
        
        btn_advanced.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ( geneIdTypesToLoadForSingleArrayTypePanel.isVisible() ) {
                    geneIdTypesToLoadForSingleArrayTypePanel.setVisible( false );
                    dset_opts_pnl.setVisible( false );
                }
                else {
                    geneIdTypesToLoadForSingleArrayTypePanel.setVisible( true );
                    dset_opts_pnl.setVisible( true );
                }
            }
        });

        JPanel screen2_btns_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        screen2_pnl.add( screen2_btns_pnl, BorderLayout.SOUTH );

        screen2_scrollpnl = new JScrollPane( screen2_pnl );

        JButton prev_screen_btn = new JButton( "< Back" );
        // Reverses the Next handler: it restores screen one and resizes the frame, which then
        // takes the full desktop size.
        prev_screen_btn.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    remove( screen2_scrollpnl );
                    add( screen1_pnl, BorderLayout.CENTER );
                    screen1_pnl.revalidate();
                    repaint();

                    screen1_pnl.setVisible( true );
                    screen2_scrollpnl.setVisible( false );
                    
                    reshapeParentFrame();
                }
            } );
        screen2_btns_pnl.add( prev_screen_btn );

        doTestsBtn = new JButton( "Do Tests" );
        // Copies the filter panel's current choice into the fields before launchTests reads them.
        // NumberFormatException comes from parsing the permutation limit or the comparison mean,
        // and IOException from creating the temporary data file. Both are raised on this event
        // thread before the background work starts.
        doTestsBtn.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    try {
                        SigGeneList sel_gl = gl_filter_pnl.getSelectedGeneList();
                        String match_field = gl_filter_pnl.getSelectedMatchField();
                        setGeneListFilter( sel_gl, match_field );

                        launchTests();
                    }
                    catch ( NumberFormatException nfe ) {
                        JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                                       "One or more of the numeric values could not be understood:\n" +
                                                       "Please check the numeric fields for proper formatting.",
                                                       "Invalid Number Entered",
                                                       JOptionPane.INFORMATION_MESSAGE );
                    }
                    catch ( IOException ioe ) {
                        JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                                       "There was an error creating the data file: " + ioe,
                                                       "I/O Error",
                                                       JOptionPane.ERROR_MESSAGE );
                    }
                }
            } );
        screen2_btns_pnl.add( doTestsBtn );

        // Initial call, so the buttons already show the "must select groups" state when no groups
        // are selected yet.
        enableDisableOptions();
    }
    
    /**
     * Same as the one-argument constructor, but also records owner windows, which are used only
     * when showing pairwise results.
     */
    public ToxDataSignificanceTestLaunchPanel( List<DbDataSetDescr> dset_descrs,
                                               Window parent_1, Window parent_2 ) throws SQLException,
                                                                                         HybObsMatcher.NoSampleIdFoundException
    {
        this( dset_descrs );      
        
        win_parent_1 = parent_1;
        win_parent_2 = parent_2;
    }
    
    /**
     * Resizes the enclosing internal frame, if there is one. Screen one takes the full desktop
     * size; screen two does too on screens under 1024 wide, and otherwise gets a capped size.
     * Example: a 1920x1080 screen (wider than 4:3) with a 1200x900 desktop gives width 720
     * (3*1200/5 is not below 720) and height 540 (2*900/3=600 is above 540). A 700x500 desktop
     * takes the last branch: width stays 700 because 4*700/5=560 is not above 640, and height is
     * 2*500/3=333 because 480 is below 500.
     */
    private void reshapeParentFrame() {
        final int MAX_FRAME_WIDTH = 720;
        final int MAX_FRAME_HEIGHT = 540;
        final int MAX_FRAME_WIDTH_2 = 640;
        final int MAX_FRAME_HEIGHT_2 = 480;
        
        if ( this.getRootPane().getParent() instanceof JInternalFrame ) {
            JInternalFrame fr = (JInternalFrame) getRootPane().getParent();
            try {
                Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
                Dimension dim_at_desk = ArrayTrackDesk.getSharedInstance().getDesktopPane().getSize();
                
                // Leaves the maximized state so that pack applies the preferred size set below.
                // This call can be vetoed, which is why the PropertyVetoException handler is
                // there.
                fr.setMaximum( false );
                if ( screen2_scrollpnl.isVisible() ) {
                    if ( screenSize.width < 1024 ) {
                        fr.setPreferredSize( dim_at_desk );
                        Utils.println_debug( "screenSize.width < 1024" );
                    }else {
                        if ( dim_at_desk.width > MAX_FRAME_WIDTH ) {
                            Utils.println_debug( "3*screenSize.width > 4*screenSize.height? w=" + 3*screenSize.width + ",h=" + 4*screenSize.height );
                            if ( 3*screenSize.width > 4*screenSize.height ) {
                                Utils.println_debug( "dim_at_desk.width > 720 and, >4/3" );
                                fr.setPreferredSize( new Dimension( ( MAX_FRAME_WIDTH > 3*dim_at_desk.width/5 ) ? 3*dim_at_desk.width/5 : MAX_FRAME_WIDTH,
                                                                    ( MAX_FRAME_HEIGHT > 2*dim_at_desk.height/3 ) ? 2*dim_at_desk.height/3 : MAX_FRAME_HEIGHT ) );
                            }else {
                                Utils.println_debug( "dim_at_desk.width > 720, but <4/3" );
                                fr.setPreferredSize( new Dimension( ( MAX_FRAME_WIDTH > 4*dim_at_desk.width/5 ) ? 4*dim_at_desk.width/5 : MAX_FRAME_WIDTH,
                                                                    ( MAX_FRAME_HEIGHT > 2*dim_at_desk.height/3 ) ? 2*dim_at_desk.height/3 : MAX_FRAME_HEIGHT ) );
                            }
                        }else{
                            Utils.println_debug( "dim_at_desk.width < 720" );
                            fr.setPreferredSize( new Dimension( ( MAX_FRAME_WIDTH_2 < 4*dim_at_desk.width/5 ) ? 4*dim_at_desk.width/5 : dim_at_desk.width,
                                                                ( MAX_FRAME_HEIGHT_2 < dim_at_desk.height ) ? 2*dim_at_desk.height/3 : dim_at_desk.height ) );
                        }
                    }
                }else
                    fr.setPreferredSize( dim_at_desk );              
                fr.pack();
                fr.repaint();
                    
                // After packing, moves screen two's vertical scroll position to the height of its
                // visible area, shifting the view one page toward the bottom, where the Back and
                // Do Tests buttons sit.
                if ( screen2_scrollpnl.isVisible() ) {
                    Rectangle rec = screen2_pnl.getVisibleRect();    
                    screen2_scrollpnl.getVerticalScrollBar().setValue( rec.height );
                }
            }catch( PropertyVetoException e ) {
                e.printStackTrace();
            }
        }        
    }

    /**
     * Builds a five-column grid of checkboxes: one for each name in SpotGeneIds.GENEID_NAMES, plus
     * a final SPOTID box. Each box starts checked when its name is in
     * geneIdTypesToLoadForSingleArrayType.
     */
    protected JPanel createSingleArrayTypeGeneIdsSelectionPanel() {
        JPanel gene_ids_sel_pnl = new JPanel( new GridLayout( -1,
                                                              5 ) ); // cols
        gene_ids_sel_pnl.setBorder( BorderFactory.createTitledBorder( "Gene identifiers to include" ) );

        // The shared listener uses the action command, which is the type name, as the key. It
        // removes the name first and adds it back only when the box is now checked, so the set
        // stays correct whichever way the box flips.
        ActionListener spot_geneid_toggle_al = new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    String gene_id_type = ae.getActionCommand();
                    geneIdTypesToLoadForSingleArrayType.remove( gene_id_type );
                    if ( ( (JCheckBox) ae.getSource() ).isSelected() )
                        geneIdTypesToLoadForSingleArrayType.add( gene_id_type );
                }
            };

        // The loop runs one step past the end of the array so that its last pass builds the SPOTID
        // checkbox.
        for ( int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++ ) {
            String spot_geneid_type = ( i < SpotGeneIds.GENEID_NAMES.length ) ? SpotGeneIds.GENEID_NAMES[i]
                                                                                  : "SPOTID";
            String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue( spot_geneid_type );
            JCheckBox geneid_check = new JCheckBox( type_descr );
            if ( geneIdTypesToLoadForSingleArrayType.contains( spot_geneid_type ) )
                geneid_check.setSelected( true );
            geneid_check.setActionCommand( spot_geneid_type );
            geneid_check.addActionListener( spot_geneid_toggle_al );
            gene_ids_sel_pnl.add( geneid_check );
            
            // The locus id, gene name and SPOTID boxes are locked in their starting state. All
            // three are in the default set, so they start checked and stay checked.
            if ( spot_geneid_type.equals( "LOCUSID" ) ||
                 spot_geneid_type.equals( "GENENAME" ) ||
                 spot_geneid_type.equals( "SPOTID" ) )
                geneid_check.setEnabled( false );
        }

        return gene_ids_sel_pnl;
    }
    
    protected JPanel createDataSetNamingPanel( List<DbDataSetDescr> all_dset_descrs ) {
        JPanel dset_naming_opts_pnl = new JPanel( null );
        dset_naming_opts_pnl.setLayout( new BoxLayout( dset_naming_opts_pnl, BoxLayout.Y_AXIS ) );
        dset_naming_opts_pnl.setBorder( BorderFactory.createTitledBorder( "Dataset Naming" ) );
                
        dset_naming_opts_pnl.add( new JLabel("Hybridization names are always included."));
        
        this.includeSampleNamesCheck = new JCheckBox("add sample name(s) to hybridization names", false); // defaults to false
        
        this.includeLabelNamesCheck = new JCheckBox("add dye name(s) to hybridization names");
        
        dset_naming_opts_pnl.add( this.includeSampleNamesCheck);
        dset_naming_opts_pnl.add( this.includeLabelNamesCheck);
        
        return dset_naming_opts_pnl;
    }
    
    /**
     * Builds the data-processing checkboxes. Background subtraction is checked by default only if
     * some dataset has data type code 0, which this panel treats as raw; otherwise the box is
     * unchecked and disabled so it cannot be turned on. Log base 2 starts checked and flag
     * exclusion starts unchecked.
     */
    protected JPanel createDataOptionsPanel( List<DbDataSetDescr> all_dset_descrs ) {
        JPanel data_opts_pnl = new JPanel( new GridLayout( -1, 1 ) );
        data_opts_pnl.setBorder( BorderFactory.createTitledBorder( "Data options" ) );
     
        boolean raw_dset_found = false;
        // Stops at the first raw dataset, since one is enough to enable background subtraction.
        for ( DbDataSetDescr dset : all_dset_descrs ) {
            if ( dset.dataType() == 0 ) {
                raw_dset_found = true;
                break;
            }
        }
        
        subtractBackgroundsCheck = new JCheckBox( "Subtract backgrounds when present (raw datasets only)" );      
        data_opts_pnl.add( subtractBackgroundsCheck );
        if ( raw_dset_found ) {
            subtractBackgroundsCheck.setSelected( true );
        }else{
            subtractBackgroundsCheck.setSelected( false );
            subtractBackgroundsCheck.setEnabled( false );
        }
        
        applyLogCheck = new JCheckBox( "Apply log (base 2) to expression values" );
        data_opts_pnl.add( applyLogCheck );
        applyLogCheck.setSelected( true );
        
        excludeNegativelyFlaggedSpotsCheck = new JCheckBox( "Exclude spots flagged as bad" );
        data_opts_pnl.add( excludeNegativelyFlaggedSpotsCheck );
        excludeNegativelyFlaggedSpotsCheck.setSelected( false );
      
        return data_opts_pnl;
    }
    
    /**
     * Entry point for Do Tests. On the event thread it reads the groups and options, validates
     * them and builds the log record; when a check fails it shows a message and returns. The data
     * export and the tests then run on a new thread behind a progress dialog, and the results are
     * handed back to the event thread for display.
     */
    public void launchTests() throws NumberFormatException, IOException {
        List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
        Set<DbDataSetDescr> channel_swap_dsets = dsetGrpsSelPnl.getDataSetsNeedingChannelSwap();
        int num_grps = dset_grps.size();

        // testType and the option values are captured in final locals here, so later changes to
        // the controls do not affect the background run.
        final TestType test_type = testType;
        boolean is_ttest_involved = test_type == TestType.T_TEST ||
                                   test_type == TestType.ONE_SAMPLE_T_TEST ||
                                   test_type == TestType.PAIRWISE_T_TESTS;

        // The test options are read before the group checks, so a badly formatted number is
        // reported even when the groups are also invalid.
        final String tests_type_descr = getTestTypeDescription();
        final Map<String, Object> test_opts = getTestOptions();
        // Result attribute names come from TTestResult for any kind of t-test and from ANOVAResult
        // otherwise, both sized by the group count.
        final List<String> testresult_attrs = is_ttest_involved ?
                                                 TTestResult.getAttributes( num_grps ) :
                                                 ANOVAResult.getAttributes( num_grps );

        if ( num_grps == 0 ) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                           "No group assignments were made.",
                                           "Invalid Groups Assignments",
                                           JOptionPane.INFORMATION_MESSAGE );
            return;
        }

        // Every group needs at least two datasets; doTests enforces the same rule by throwing an
        // exception.
        for ( Set<DbDataSetDescr> grp : dset_grps ) {
            if ( grp.size() < 2 ) {
                JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                               "Each group must have 2 or more members.",
                                               "Invalid Groups Assignments",
                                               JOptionPane.INFORMATION_MESSAGE );
                return;
            }
        }

        // The mean is present only when its text field was not blank, so a blank field is caught
        // here rather than when the text is parsed.
        if ( test_type == TestType.ONE_SAMPLE_T_TEST &&
             test_opts.get( TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN ) == null ) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                           "The comparison mean must be provided when only one group is chosen.",
                                           "Missing Comparison Mean",
                                           JOptionPane.INFORMATION_MESSAGE );
            return;
        }

        // updateTestType derives testType from this same group count, so a mismatch here means the
        // two have fallen out of step rather than a user error.
        if ( ( test_type == TestType.ONE_SAMPLE_T_TEST && num_grps != 1  ) ||
             ( test_type == TestType.T_TEST && num_grps != 2 ) ||
             ( ( test_type == TestType.PAIRWISE_T_TESTS ||
                 test_type == TestType.ANOVA ) && num_grps <= 2 ) )
            throw new RuntimeException( "Number of groups is not consistent with the test type : this is a programming error." );

        final ProgressDialog prog_dlg = new ProgressDialog( ArrayTrackDesk.getSharedInstance(),
                                                            tests_type_descr,
                                                            false ); // cancelable
        prog_dlg.setLocationRelativeTo( this );
        prog_dlg.setVisible( true );

        // All grouped datasets flattened in group order; this is the list handed to the data
        // writer.
        final List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
        for ( Set<DbDataSetDescr> grp : dset_grps )
            dset_descrs.addAll( grp );

        // A null log base means values are used as stored. Otherwise base 2 goes to the writer,
        // the test engine and the results panel alike.
        final Double log_base = applyLogCheck.isSelected() ? (double) 2 : null;

        final boolean sub_bgs = subtractBackgroundsCheck.isSelected();
        final boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        // With several array types, only the single cross-type match field is written. Otherwise
        // the checked single-type ids are used, in GENEID_NAMES order, plus SPOTID. Either way the
        // list is non-empty, which the identifier string in the log depends on.
        final List<String> sel_geneid_types = multiple_arraytypes_involved ?
                                              Collections.singletonList( getCrossArrayTypeMatchField() ) :
                                              getGeneIdTypesToLoadForSingleArrayType();
                                              
        final boolean exclude_negatively_flagged_spots = excludeNegativelyFlaggedSpotsCheck.isSelected();

        final SigGeneList gl_filter = geneListFilter;
        final String gl_filter_matchfield = geneListFilterMatchField;
        final File data_file = ArrayTrackDesk.getSharedInstance().createTempFile( tests_type_descr );
        
        // Log record of the run's settings. Each option string keeps one colon-separated slot per
        // checkbox, so the positions stay fixed: with all three data options off, the text is
        // "::".
        final LogTtestInfo logInfo = new LogTtestInfo();
        String dataOptions = sub_bgs ? "Subtract backgrounds when present(raw datasets only)" : "";
        dataOptions += (log_base != null) ? ":Apply log(base 2) to expression values" : ":";
        dataOptions += exclude_negatively_flagged_spots ? ":Exclude spots flagged as bad" : ":";
        logInfo.setDataOptions(dataOptions);
        String datasetNaming = includeSampleNamesCheck.isSelected() ? "add sample name(s) to hybridization names" : "";
        datasetNaming += (includeLabelNamesCheck.isSelected()) ? ":add dye name(s) to hybridization names": ":";
        logInfo.setDatasetNaming(datasetNaming);
        logInfo.setTestOption(getTestOption());
        String identifierList = "";
        // Builds a string such as ":A:B", then drops the leading colon to give "A:B".
        for( String type : sel_geneid_types) {
            identifierList += ":"+type;
        }
        logInfo.setIdentifierList(identifierList.substring(1));
        String filteringGeneList = (gl_filter == null) ? "" : gl_filter.getFullIdentifyingString() + ":" + gl_filter_matchfield;
        logInfo.setFilteringGeneList(filteringGeneList);
        logInfo.setTestType(tests_type_descr);
        
        // Group numbers in the log start at 1, and each sample records whether its dataset needs a
        // channel swap.
        int gID = 0;
        for ( Set<DbDataSetDescr> grp : dset_grps ) {
            gID++;
            for ( DbDataSetDescr dset : grp ) {
                logInfo.addSampleInfo(dset.expName(), dset.hybName(), dset.sample1Name(), gID, channel_swap_dsets.contains(dset));
            }
        }

        (new Thread() { public void run() {
            // From here on the work runs on the new thread. Results reach the screen only through
            // invokeLater blocks, and progress is shown through the progress dialog.
            try {
                prog_dlg.post( "Retrieving data..." );

                ExpressionDataWriter expr_data_writer = new ExpressionDataWriter( dset_descrs,
                                                                                  gl_filter,
                                                                                  gl_filter_matchfield,
                                                                                  sel_geneid_types,
                                                                                  log_base,
                                                                                  true,
                                                                                  sub_bgs,
                                                                                  exclude_negatively_flagged_spots,
                                                                                  includeLabelNamesCheck.isSelected(),
                                                                                  includeSampleNamesCheck.isSelected() );
                // Writes a header and one row per spot. output_col_specs describes the columns in
                // file order, so a list index equals the file column index used below.
                OutputStream os = new FileOutputStream( data_file );
                List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData( os, prog_dlg );
                os.close();

                // Cancel checkpoint after the export. Returning here still closes the progress
                // dialog in the finally block.
                if ( prog_dlg != null && prog_dlg.isCanceled() )
                    return;
                prog_dlg.post( "Performing tests..." );

                List<String> output_col_names = new ArrayList<String>( output_col_specs.size() );
                for ( ExprDataColDescr col_spec : output_col_specs )
                    output_col_names.add( col_spec.getColumnName() );

                // Creates one empty list per group; counting down only sets how many are made,
                // since every entry starts empty.
                List<List<DataSetCixs>> grps_cixs = new ArrayList<List<DataSetCixs>>();
                List<List<DbDataSetDescr>> grps_dsets = new ArrayList<List<DbDataSetDescr>>();
                for ( int i = num_grps - 1; i >=0; i-- ) {
                    grps_cixs.add( new ArrayList<DataSetCixs>() );
                    grps_dsets.add( new ArrayList<DbDataSetDescr>() );
                }
                Set<Integer> negate_cixs = new HashSet<Integer>();

                Set<Integer> geneid_cixs = new HashSet<Integer>();
                int num_cols = output_col_specs.size();

                // The first pass records each dataset's flag column indexes, so the second pass
                // can attach them to the data columns whether the flags come before or after the
                // data in the file.
                Map<DbDataSetDescr, Integer> dset_to_nctrflag_cix = new HashMap<DbDataSetDescr, Integer>();
                Map<DbDataSetDescr, Integer> dset_to_origflag_cix = new HashMap<DbDataSetDescr, Integer>();

                for ( int cix = 0; cix < num_cols; cix++ ) {
                    ExprDataColDescr col_spec = output_col_specs.get( cix );
                    DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                    if ( dset != null ) {
                        if ( col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_MFR )
                            dset_to_origflag_cix.put( dset, cix );
                        else
                            if ( col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_NCTR ) {
                                dset_to_nctrflag_cix.put( dset, cix );
                            }
                    }
                }

                // The second pass gives each non-flag dataset column to the group holding its
                // dataset, along with its flag columns or -1. Columns from channel-swapped
                // datasets are marked for negation. Columns without a source dataset become gene
                // id columns when their name is a known gene id type.
                for ( int cix = 0; cix < num_cols; cix++ ) {
                    ExprDataColDescr col_spec = output_col_specs.get( cix );
                    DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                    if ( dset != null ) {
                        if ( !col_spec.isFlagColumn() ) {
                            // Groups are scanned from last to first and the break keeps only the
                            // first match, so a dataset placed in more than one group lands in the
                            // group with the highest index.
                            for ( int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix-- )
                                if ( dset_grps.get( grp_ix ).contains( dset ) ) {
                                    DataSetCixs dset_cixs = new DataSetCixs();
                                    dset_cixs.dataCix = cix;
                                    Integer flag_cix = dset_to_nctrflag_cix.get( dset );
                                    dset_cixs.intFlagCix = ( flag_cix != null ) ? flag_cix : -1;
                                    Integer origflag_cix = dset_to_origflag_cix.get( dset );
                                    dset_cixs.origFlagCix = ( origflag_cix != null ) ? origflag_cix : -1;
                                    grps_cixs.get( grp_ix ).add( dset_cixs );
                                    grps_dsets.get( grp_ix ).add( dset );
                                    if ( channel_swap_dsets.contains( dset ) )
                                        negate_cixs.add( cix );
                                    break;
                                }
                        }
                    }
                    else {
                        if ( SpotGeneIds.getGeneIdTypeCodeForName( col_spec.getColumnName() ) != -1 )
                            geneid_cixs.add( cix );
                    }
                }

                // Second cancel checkpoint, taken before any test runs.
                if ( prog_dlg != null && prog_dlg.isCanceled() )
                    return;

                // Datasets flattened in the same group order as grps_dsets, which matches the
                // column order within each group.
                List<DbDataSetDescr> dset_descrs_info = new ArrayList<DbDataSetDescr>();
                for ( List<DbDataSetDescr> grp : grps_dsets ) {
                    dset_descrs_info.addAll( grp );
                }

                // ANOVA, the t-test and the one-sample t-test each run once over all groups;
                // doTests picks the engine from the group count.
                if ( test_type != TestType.PAIRWISE_T_TESTS ) {

                    final List<ISignificanceTestResult> test_results = ToxDataSignificanceTestLaunchPanel.doTests( data_file,
                                                                                                                   output_col_names,
                                                                                                                   grps_cixs,
                                                                                                                   log_base,
                                                                                                                   negate_cixs,
                                                                                                                   geneid_cixs,
                                                                                                                   new HashSet<String>(sel_geneid_types),
                                                                                                                   exclude_negatively_flagged_spots,
                                                                                                                   test_opts );

                    // The results panel is built on the event thread. An empty result list instead
                    // gets a message naming the likely causes: the gene list filter, and with
                    // several array types the cross-type match field.
                    SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                if ( test_results.size() == 0 ) {
                                    String maybe_gl_explanation = ( geneListFilter != null ) ?
                                                                  ( "\n\nPerhaps there were no matches against the selected gene list using " +
                                                                    geneListFilterMatchField + " as the match field." ) :
                                                                  "";
                                    String maybe_matching_explanation = ( multiple_arraytypes_involved ) ?
                                                                        ( "\n\n" +
                                                                          ( ( maybe_gl_explanation.length() > 0 ) ? "Or perhaps" : "Perhaps" ) +
                                                                          " there were no matches between the different arraytypes using " +
                                                                          sel_geneid_types.get( 0 ) + " as the match field." ) :
                                                                        "";
                                    JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                                                   "There are no test results to display." +
                                                                   maybe_gl_explanation +
                                                                   maybe_matching_explanation,
                                                                   "No Results",
                                                                   JOptionPane.INFORMATION_MESSAGE );
                                    return;
                                }

                                // Column names per group let the results panel label each value
                                // with its source column.
                                List<List<String>> grps_col_names = getGroupsColumnNames( output_col_names, grps_cixs );
                                String title = tests_type_descr + " Results";
                                SignificanceTestResultsPanel res_pnl = new SignificanceTestResultsPanel( test_results,
                                                                                                         log_base,
                                                                                                         testresult_attrs,
                                                                                                         grps_col_names,
                                                                                                         sel_geneid_types,
                                                                                                         dset_descrs_info,
                                                                                                         ( (Integer) pMaxFractionDigits.getValue() ).intValue() );
                                res_pnl.setInputDataSetDescriptions( grps_dsets );
                                res_pnl.setTestLogInfo(logInfo);
                                
                                // The source array type is set only when all datasets share one.
                                String common_array_type = Utils.getCommonArrayTypeIfAny( dset_descrs );
                                if ( common_array_type != null )
                                    res_pnl.setSourceArrayType( common_array_type );

                                JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame( res_pnl, title );

                                // Maximizes the frame to learn the full desktop bounds, then
                                // un-maximizes it and applies those bounds shrunk by one pixel
                                // each way. The frame ends up nearly full size but not in the
                                // maximized state.
                                try {
                                    fr.setMaximum( true );
                                    Rectangle rect = fr.getBounds();
                                    rect.setSize( rect.width - 1, rect.height - 1 );
                                    fr.setMaximum( false );
                                    fr.setBounds( rect );
                                } catch ( java.beans.PropertyVetoException pve ) {
                                    System.err.println( pve );
                                }
                            }
                        } );

                }
                else {
                    // Runs a two-group t-test for each pair of groups i<j; three groups give the
                    // pairs (0,1), (0,2) and (1,2). Each pair's results go to a
                    // TempFileTestResultsStorage keyed by its index pair, and only the storage
                    // objects are kept in the map.
                    Map<Pair<Integer, Integer>, ISignificanceTestResultsStorage> testresults_by_grpix_pair = new HashMap<Pair<Integer, Integer>, ISignificanceTestResultsStorage>();
                    for ( int grp1_ix = 0; grp1_ix < num_grps - 1; grp1_ix++ )
                        for ( int grp2_ix = grp1_ix + 1; grp2_ix < num_grps; grp2_ix++ ) {
                            List<List<DataSetCixs>> paired_grps_cixs = new ArrayList<List<DataSetCixs>>();
                            paired_grps_cixs.add( grps_cixs.get( grp1_ix ) );
                            paired_grps_cixs.add( grps_cixs.get( grp2_ix ) );

                            List<ISignificanceTestResult> test_results = ToxDataSignificanceTestLaunchPanel.doTests( data_file,
                                                                                                                     output_col_names,
                                                                                                                     paired_grps_cixs,
                                                                                                                     log_base,
                                                                                                                     negate_cixs,
                                                                                                                     geneid_cixs,
                                                                                                                     new HashSet<String>(sel_geneid_types),
                                                                                                                     exclude_negatively_flagged_spots,
                                                                                                                     test_opts );

                            TempFileTestResultsStorage testresults_storage = new TempFileTestResultsStorage();
                            testresults_storage.storeResults( test_results );

                            testresults_by_grpix_pair.put( Pair.make( grp1_ix, grp2_ix ), testresults_storage );
                        }

                    SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                try {
                                    List<List<String>> grps_col_names = getGroupsColumnNames( output_col_names, grps_cixs );
                                    PairwiseTestsResultsPanel pwtrs_pnl = new PairwiseTestsResultsPanel( testresults_by_grpix_pair,
                                                                                                         grps_dsets,
                                                                                                         log_base,
                                                                                                         grps_col_names,
                                                                                                         sel_geneid_types );
                                    String title = tests_type_descr + " Results";
                                    // When owner windows were given, results open in a 1024x768
                                    // modeless dialog owned by the first window and the second
                                    // window is closed. Otherwise they go in a desktop internal
                                    // frame.
                                    if ( win_parent_1 != null && win_parent_2 != null ) {
                                        JDialog jd_result = new JDialog( win_parent_1, title, Dialog.ModalityType.MODELESS );
                                        jd_result.getContentPane().add( pwtrs_pnl, BorderLayout.CENTER );
                                        jd_result.pack();
                                        jd_result.setSize( 1024, 768 );
                                        jd_result.setVisible( true );
                                        
                                        win_parent_2.dispose();
                                    }else{                                        
                                        JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame( pwtrs_pnl, title );
                                        fr.pack();
                                    }
                                    pwtrs_pnl.setTestLogInfo(logInfo);
                                }
                                catch ( java.sql.SQLException se ) {
                                    JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                                                   "An unexpected error occurred while creating the pairwise test results panel: " + se,
                                                                   "Error",
                                                                   JOptionPane.ERROR_MESSAGE );
                                }
                            }
                        } );

                }
            }
            catch ( UserCanceledException uce ) {
                // no-op: user canceled
            }
            catch ( IOException ioe ) {
                // Each kind of failure gets its own message, posted through Utils.postDialog from
                // this worker thread.
                ioe.printStackTrace();
                Utils.postDialog( "Error reading temporary data file:\n" + ioe.getMessage(),
                                  "Error Reading File",
                                  JOptionPane.ERROR_MESSAGE );
            }
            catch ( SQLException se ) {
                se.printStackTrace();
                Utils.postDialog( "Database access error:\n" + se.getMessage(),
                                  "Error Fetching Data",
                                  JOptionPane.ERROR_MESSAGE );
            }
            catch ( StorageException se ) {
                se.printStackTrace();
                Utils.postDialog( "Error loading or storing data:\n" + se.getMessage(),
                                  "Storage Error",
                                  JOptionPane.ERROR_MESSAGE );
            }
            catch ( Throwable t ) {
                t.printStackTrace();
                Utils.postDialog( "Unexpected error loading or storing data:\n" + t.getMessage() +
                                  "\nProbably this is a programming error, please contact support.",
                                  "Unexpected Error",
                                  JOptionPane.ERROR_MESSAGE );
            }
            finally {
                // Runs on every exit path, including cancellation and the early returns above.
                if ( prog_dlg != null )
                    prog_dlg.postClose();
            }
        }
        } ).start();

    }

    /**
     * Reads the tab-delimited file written by ExpressionDataWriter, skips its header and runs one
     * test per row. Each data value goes to its (group, position) slot and is negated for
     * channel-swapped columns; gene id columns fill a SpotGeneIds, and flag columns record numeric
     * and original flags. One or two groups use TTestEngine and more use ANOVAEngine. After the
     * last row, minimum-inclusion false discovery rates are attached to the results.
     */
    public static List<ISignificanceTestResult> doTests( File data_file,
                                                         List<String> all_file_col_names,
                                                         List<List<DataSetCixs>> grps_cixs,
                                                         Double log_base,
                                                         Set<Integer> negate_cixs,
                                                         Set<Integer> geneid_cixs,
                                                         Set<String> gene_id_types_to_load,
                                                         boolean exclude_negatively_flagged_spots,
                                                         Map<String, Object> test_opts ) throws IOException, NumberFormatException {
        // One group (the one-sample case) and two groups both use the t-test engine.
        boolean is_ttest = grps_cixs.size() <= 2;
        String tests_type = is_ttest ? "T-Test" : "ANOVA";

        if ( grps_cixs == null || grps_cixs.size() == 0 )
            throw new IllegalArgumentException( "Group information must be provided for " + tests_type );
        for ( List<DataSetCixs> cixs : grps_cixs )
            if ( cixs == null || cixs.size() < 2 )
                throw new IllegalArgumentException( "Each group must contain at least 2 datasets for " + tests_type );

        int num_cols = all_file_col_names.size();
        int num_grps = grps_cixs.size();

        // Each map takes a file column index to an IntPair of (group index, position within
        // group), so each token can be routed with a single lookup.
        Map<Integer, IntPair> datacix_to_grpassignment = new HashMap<Integer, IntPair>();
        Map<Integer, IntPair> flagcix_to_grpassignment = new HashMap<Integer, IntPair>();
        Map<Integer, IntPair> origflagcix_to_grpassignment = new HashMap<Integer, IntPair>();
        for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ ) {
            for ( int dset_ix_within_grp = grps_cixs.get( grp_ix ).size() - 1; dset_ix_within_grp >= 0; dset_ix_within_grp-- ) {
                DataSetCixs dset_cixs = grps_cixs.get( grp_ix ).get( dset_ix_within_grp );
                IntPair grp_assignment = new IntPair( grp_ix, dset_ix_within_grp );
                datacix_to_grpassignment.put( dset_cixs.dataCix, grp_assignment );
                if ( dset_cixs.intFlagCix != -1 )
                    flagcix_to_grpassignment.put( dset_cixs.intFlagCix, grp_assignment );
                if ( dset_cixs.origFlagCix != -1 )
                    origflagcix_to_grpassignment.put( dset_cixs.origFlagCix, grp_assignment );
            }
        }
        boolean[] is_geneid_cix = new boolean[num_cols];
        for ( int cix : geneid_cixs )
            is_geneid_cix[cix] = true;

        // There are at least two rows even for one group, because a one-sample test keeps its
        // comparison mean as a one-element second group. For example, one group of three with a
        // mean of 0 gives grp_datas = {[x1,x2,x3], [0.0]}.
        double[][] grp_datas = new double[Math.max( num_grps, 2 ) /* >= 2, in case of ONE_SAMPLE_T_TEST */][];
        for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ )
            grp_datas[grp_ix] = new double[grps_cixs.get( grp_ix ).size()];
        if ( num_grps == 1 ) // this indicates a ONE_SAMPLE_T_TEST, the convention being to store the comparison mean in grp_data[1]
            grp_datas[1] = new double[] { (Double) test_opts.get( TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN ) };

        int[][] grp_flags = new int[num_grps][];
        String[][] grp_origflags = new String[num_grps][];
        for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ ) {
            grp_flags[grp_ix] = new int[grps_cixs.get( grp_ix ).size()];
            grp_origflags[grp_ix] = new String[grps_cixs.get( grp_ix ).size()];
        }

        // Per-column negation flags; a null set means no column is negated.
        boolean[] negate_col = new boolean[num_cols];
        if ( negate_cixs != null )
            for ( int cix : negate_cixs )
                negate_col[cix] = true;

        // Average channel intensity for each dataset in the current row; these are averaged per
        // group after the row is read.
        double[][] avg_channels = new double[num_grps][];
        for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ )
            avg_channels[grp_ix] = new double[grps_cixs.get( grp_ix ).size()];

        List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>( 5000 );

        ISignificanceTestEngine test_engine = is_ttest ? new TTestEngine() : new ANOVAEngine();
        test_engine.setOptions( test_opts );

        BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( data_file ) ) );
        reader.readLine(); // skip first line, with column names
        char delim = '\t';
        String delims = String.valueOf( delim );
        String line;

        // The arrays are reused across rows, so each row first resets values and averages to NaN,
        // numeric flags to 0 and original flags to null. A column missing from a short row keeps
        // these defaults.
        while ( ( line = reader.readLine() ) != null ) {
            SpotGeneIds spot_gene_ids = new SpotGeneIds();
            for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ ) {
                Arrays.fill( grp_datas[grp_ix], Double.NaN );
                Arrays.fill( grp_flags[grp_ix], 0 );
                Arrays.fill( grp_origflags[grp_ix], null );
                Arrays.fill( avg_channels[grp_ix], Double.NaN );
            }

            int negative_flag_count_this_row = 0;
            // Delimiters are returned as tokens so that empty fields can be counted. For example,
            // "a\t\tb" yields a, tab, tab, b, which puts a at column 0 and b at column 2.
            StringTokenizer tkr = new StringTokenizer( line, delims, true );
            int cix = 0;
            // only delimiter tokens advance the column index
            while ( tkr.hasMoreTokens() ) {
                String tok = tkr.nextToken();

                if ( tok.length() == 1 && delim == tok.charAt( 0 ) ) {
                    cix++;
                    continue;
                }

                IntPair grp_assignment;

                // A column is tried as a data column, then a gene id column, then a numeric flag
                // column, then an original flag column; the first match handles the token.
                if ( ( grp_assignment = datacix_to_grpassignment.get( cix ) ) != null ) {
                    String val_str = tok.trim();
                    double embedded_numerator = Double.NaN;
                    double embedded_denominator = Double.NaN;
                    double parsed_val;
                    try {
                        // ParsedExpressionValue may carry an embedded ratio numerator and
                        // denominator. A value that cannot be parsed becomes NaN, the same as a
                        // missing value.
                        ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString( val_str );
                        parsed_val = parsed_expr.getExpressionValue();
                        embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
                        embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
                    }
                    catch ( NumberFormatException nfe ) {
                        parsed_val = Double.NaN;
                    }
                    boolean negate = negate_col[cix];
                    double val = negate ? -parsed_val : parsed_val;
                    int grp_ix = grp_assignment.first;
                    int dset_ix_within_grp = grp_assignment.second;
                    grp_datas[grp_ix][dset_ix_within_grp] = val;
                    // Channel intensity is kept only for finite values. It is the numerator alone
                    // when there is no denominator, and otherwise the mean of the two, so 100 and
                    // 300 give 200.
                    if ( Common.isFiniteNum( val ) )
                        avg_channels[grp_ix][dset_ix_within_grp] = Double.isNaN( embedded_denominator ) ? embedded_numerator :
                                                                       ( embedded_numerator + embedded_denominator ) / 2;
                    else
                        avg_channels[grp_ix][dset_ix_within_grp] = Double.NaN;
                }

                else if ( is_geneid_cix[cix] ) {
                    String geneid_val = tok.trim();
                    // Gene ids are stored only for the types the caller asked for, under the code
                    // SpotGeneIds gives for the column name.
                    if ( geneid_val != null &&
                         gene_id_types_to_load.contains( all_file_col_names.get( cix ) ) )
                        spot_gene_ids.set( SpotGeneIds.getGeneIdTypeCodeForName( all_file_col_names.get( cix ) ), geneid_val );
                }

                else if ( ( grp_assignment = flagcix_to_grpassignment.get( cix ) ) != null ) {
                    int grp_ix = grp_assignment.first;
                    int dset_ix_within_grp = grp_assignment.second;
                    String flag_val = tok.trim();
                    try {
                        // Negative numeric flags mark bad spots; they drive the exclusion step and
                        // the bad-flag counts below.
                        int flag = Integer.parseInt( flag_val );
                        grp_flags[grp_ix][dset_ix_within_grp] = flag;

                        if ( flag < 0 )
                            negative_flag_count_this_row++;
                    }
                    catch ( NumberFormatException nfe ) {
                        // A flag that cannot be parsed is logged and left at 0, so it does not
                        // count as bad.
                        System.err.println( "Couldn't parse flag value \"" + flag_val + "\" - not a valid number" );
                    }
                }
                
                else if ( ( grp_assignment = origflagcix_to_grpassignment.get( cix ) ) != null ) {
                    int grp_ix = grp_assignment.first;
                    int dset_ix_within_grp = grp_assignment.second;
                    String flag_val = tok.trim();
                    grp_origflags[grp_ix][dset_ix_within_grp] = flag_val;
                }
            }

            // Exclusion waits until the whole row is read, because a dataset's flag column may
            // come after its data column.
            if ( exclude_negatively_flagged_spots )
                for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ )
                    for ( int dset_ix_within_grp = grp_flags[grp_ix].length - 1; dset_ix_within_grp >= 0; dset_ix_within_grp-- )
                        if ( grp_flags[grp_ix][dset_ix_within_grp] < 0 )
                            grp_datas[grp_ix][dset_ix_within_grp] = Double.NaN;

            // Flags and counts are attached after the test runs. With exclusion on, the bad-flag
            // counts still include the spots whose values were blanked.
            ISignificanceTestResult test_res = test_engine.doTest( grp_datas, spot_gene_ids, log_base );
            test_res.setInputDataFlags( grp_flags );
            for ( int grp_ix = 0; grp_ix < num_grps; grp_ix++ ) {
                int grp_bad_flag_count = 0;
                for ( int flagval : grp_flags[grp_ix] )
                    if ( flagval < 0 )
                        grp_bad_flag_count++;
                // Bad-flag counts and mean channel intensity are stored per group, indexed as in
                // grps_cixs.
                test_res.setBadFlagCount( grp_ix, grp_bad_flag_count );

                test_res.setMeanChannelIntensity( grp_ix, Common.mean( avg_channels[grp_ix] ) );
            }

            test_results.add( test_res );
        }

        // The false discovery rates need every row's result, so they are computed only after the
        // whole file is read. A result missing from the map gets no rate.
        Map<ISignificanceTestResult, Float> fdrs_by_test = SignificanceTestResults.getMinimumInclusionFalseDiscoveryRatesByTestResult( test_results );
        for ( ISignificanceTestResult test_res : test_results ) {
            Float fdr = fdrs_by_test.get( test_res );
            if ( fdr != null )
                test_res.setMinimumInclusionFalseDiscoveryRate( fdr );
        }

        return test_results;
    }

    /**
     * Maps the current group count to a test type: 0 gives NONE, 1 a one-sample test, 2 a t-test,
     * and 3 or more ANOVA or pairwise t-tests according to the radio buttons.
     */
    protected void updateTestType() {
        int num_grps = dsetGrpsSelPnl.getGroupSelections().size();
        if ( num_grps >= 3 ) {
            testType = pairwiseTestsRadio.isSelected() ? TestType.PAIRWISE_T_TESTS : TestType.ANOVA;
        }
        else if ( num_grps == 2 ) {
            testType = TestType.T_TEST;
        }
        else if ( num_grps == 1 ) {
            testType = TestType.ONE_SAMPLE_T_TEST;
        }
        else
            testType = TestType.NONE;

        // The label text follows the new type even while the label is hidden, so it is already
        // current when enableDisableOptions shows it.
        fixedTestTypeIndicatorLabel.setText( getTestTypeDescription() );
    }

    /**
     * Brings the option controls in line with testType and the current radio choices. ANOVA hides
     * the t-test options. For the other types the options are shown, and each control is enabled
     * only when it applies to both the test type and the chosen p-value source.
     */
    protected void enableDisableOptions() {
        // The preference is saved only while a two-group method is selected, so selecting the
        // one-class radio for a one-sample test does not overwrite it.
        if ( welchTTestRadio.isSelected() || pooledVariancesTTestRadio.isSelected() )
            twoGroupMethodPreferenceIsWelch = welchTTestRadio.isSelected();
        
        // The ANOVA/pairwise choice exists only for three or more groups; with fewer groups, the
        // fixed label names the test instead.
        anovaRadio.setVisible( testType == TestType.ANOVA || testType == TestType.PAIRWISE_T_TESTS );
        pairwiseTestsRadio.setVisible( testType == TestType.ANOVA || testType == TestType.PAIRWISE_T_TESTS );
        fixedTestTypeIndicatorLabel.setVisible( testType != TestType.ANOVA && testType != TestType.PAIRWISE_T_TESTS );

        if ( testType == TestType.ANOVA ) {
            tTestOptionsPanel.setVisible( false );
            pFromPermsRadio.setEnabled( false );
            pFromTDistRadio.setEnabled( false );
            welchTTestRadio.setEnabled( false );
            pooledVariancesTTestRadio.setEnabled( false );
            singleGrpRadio.setEnabled( false );
            singleGrpMeanText.setEnabled( false );
            allPermsRadio.setEnabled( false );
            limitPermsRadio.setEnabled( false );
            permsLimitText.setEnabled( false );
        }
        else {
            tTestOptionsPanel.setVisible( true );

            // Permutation p values are offered only for two-group and pairwise t-tests, so the
            // one-sample and no-group states are forced back to theoretical p values.
            if ( ( testType == TestType.NONE || testType == TestType.ONE_SAMPLE_T_TEST ) && !pFromTDistRadio.isSelected() )
                pFromTDistRadio.setSelected( true );

            if ( testType == TestType.ONE_SAMPLE_T_TEST ) {
                singleGrpRadio.setSelected( true );
            } else
                if ( testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS ) {
                    // Restores the remembered two-group method, replacing the one-class selection
                    // left over from a one-sample state.
                    welchTTestRadio.setSelected( twoGroupMethodPreferenceIsWelch );
                    pooledVariancesTTestRadio.setSelected( !twoGroupMethodPreferenceIsWelch );
                }

            boolean from_t_dist = pFromTDistRadio.isSelected();
            pFromPermsRadio.setEnabled( testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS );
            pFromTDistRadio.setEnabled( testType == TestType.ONE_SAMPLE_T_TEST ||
                                        testType == TestType.T_TEST ||
                                        testType == TestType.PAIRWISE_T_TESTS );
            welchTTestRadio.setEnabled( from_t_dist &&
                                        ( testType == TestType.T_TEST ||
                                          testType == TestType.PAIRWISE_T_TESTS ) );
            pooledVariancesTTestRadio.setEnabled( from_t_dist &&
                                                  ( testType == TestType.T_TEST ||
                                                    testType == TestType.PAIRWISE_T_TESTS ) );
            singleGrpRadio.setEnabled( from_t_dist && testType == TestType.ONE_SAMPLE_T_TEST );
            singleGrpMeanText.setEnabled( from_t_dist && testType == TestType.ONE_SAMPLE_T_TEST );
            allPermsRadio.setEnabled( !from_t_dist && ( testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS ) );
            limitPermsRadio.setEnabled( !from_t_dist && ( testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS ) );
            // The limit field can be edited only when permutations are used and "All" is not
            // chosen.
            permsLimitText.setEnabled( !from_t_dist && ( testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS ) && !allPermsRadio.isSelected() );
        }

        // Both navigation buttons are disabled and relabeled while no groups exist, so neither the
        // options screen nor launchTests can be reached with NONE.
        nextScreenBtn.setEnabled( testType != TestType.NONE );
        nextScreenBtn.setText( ( testType != TestType.NONE ) ? "Next >" : "<<Must select groups!>>" );
        doTestsBtn.setEnabled( testType != TestType.NONE );
        doTestsBtn.setText( ( testType != TestType.NONE ) ? "Do Tests" : "<<Must select groups!>>" );
        
        boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        crossArrayTypeMatchingPanel.setVisible( multiple_arraytypes_involved );
    }

    /**
     * Returns true as soon as two different array type values appear among the grouped datasets,
     * without scanning the rest.
     */
    protected boolean areMultipleArrayTypesInvolved() {
        List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
        Set<String> arraytypes = new HashSet<String>();
        for ( Set<DbDataSetDescr> dset_grp : dset_grps )
            for ( DbDataSetDescr dset : dset_grp ) {
                arraytypes.add( dset.arrayType() );
                if ( arraytypes.size() > 1 )
                    return true;
            }

        return false;
    }

    /**
     * Example: groups of sizes 3 and 4 give "2 groups, sizes = [3, 4]", and no groups give "0
     * groups, sizes = []".
     */
    public String getGroupCountsDescription() {
        List<Set<DbDataSetDescr>> grp_sels = dsetGrpsSelPnl.getGroupSelections();

        StringBuilder grps_descr_str = new StringBuilder();

        grps_descr_str.append( grp_sels.size() + " groups, sizes = [" );
        for ( int grp_ix = 0; grp_ix < grp_sels.size(); grp_ix++ ) {
            if ( grp_ix != 0 )
                grps_descr_str.append( ", " );
            grps_descr_str.append( grp_sels.get( grp_ix ).size() );
        }
        grps_descr_str.append( "]" );

        return grps_descr_str.toString();
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Returns the checked single-type ids in GENEID_NAMES order, with SPOTID always appended last
     * whether or not its name is in the set.
     */
    public List<String> getGeneIdTypesToLoadForSingleArrayType() {
        List<String> geneid_types = new ArrayList<String>( Arrays.asList( SpotGeneIds.GENEID_NAMES ) );
        geneid_types.retainAll( geneIdTypesToLoadForSingleArrayType );
        geneid_types.add( "SPOTID" );
        return geneid_types;
    }

    public String getCrossArrayTypeMatchField() {
        return (String) crossArrayTypeMatchFieldCombo.getSelectedItem();
    }

    /**
     * Builds the option map for the test engine. Two-group and pairwise tests get a p-value method
     * plus either a permutation limit (0 meaning all permutations) or a Welch or pooled choice.
     * One-sample tests get the comparison mean only when its text is not blank. ANOVA and NONE get
     * an empty map.
     */
    public Map<String, Object> getTestOptions() throws NumberFormatException {
        Map<String, Object> opts = new HashMap<String, Object>();

        if ( testType == TestType.T_TEST ||
             testType == TestType.PAIRWISE_T_TESTS ) {
            TTestEngine.PValueMethod pvals_method = pFromTDistRadio.isSelected() ?
                                                    TTestEngine.PValueMethod.THEORETICAL_TDIST :
                                                    TTestEngine.PValueMethod.PERMUTATIONS;
            opts.put( TTestEngine.OPT_PVALMETHOD, pvals_method );
            if ( pvals_method == TTestEngine.PValueMethod.PERMUTATIONS ) {
                long perms_limit = allPermsRadio.isSelected() ? 0 : Long.parseLong( permsLimitText.getText() );
                opts.put( TTestEngine.OPT_PERMS_LIMIT, perms_limit );
            }
            else {
                opts.put( TTestEngine.OPT_TESTMETHOD, pooledVariancesTTestRadio.isSelected() ?
                                                      TTestEngine.TestMethod.SIMPLE_POOLED_VARIANCES :
                                                      TTestEngine.TestMethod.WELCH );
            }
        }
        else
            if ( testType == TestType.ONE_SAMPLE_T_TEST &&
                 singleGrpMeanText.getText().trim().length() > 0 ) {
                opts.put( TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN,
                          Double.parseDouble( singleGrpMeanText.getText().trim() ) );
            }

        return opts;
    }
    
    /**
     * Renders the same choices as getTestOptions as text for the log, for example "P values from
     * permutations (Limit to 200)" or "P values from dist. Welch t-test". It returns null for
     * ANOVA and NONE.
     */
    public String getTestOption() throws NumberFormatException {
        String opt = null;

        if ( testType == TestType.T_TEST ||
             testType == TestType.PAIRWISE_T_TESTS ) {
            opt = pFromTDistRadio.isSelected() ? "P values from dist. " : "P values from permutations (";
            TTestEngine.PValueMethod pvals_method = pFromTDistRadio.isSelected() ?
                                                    TTestEngine.PValueMethod.THEORETICAL_TDIST :
                                                    TTestEngine.PValueMethod.PERMUTATIONS;
            if ( pvals_method == TTestEngine.PValueMethod.PERMUTATIONS ) {
                opt += allPermsRadio.isSelected() ? "All)" : "Limit to " + Long.parseLong( permsLimitText.getText() ) + ")";
            }
            else {
                opt += pooledVariancesTTestRadio.isSelected() ? "Simple t-test" : "Welch t-test";
            }
        }
        else
            if ( testType == TestType.ONE_SAMPLE_T_TEST ) {
                opt = "One class vs. mean ";
                if ( singleGrpMeanText.getText().trim().length() > 0 ) {
                    opt += singleGrpMeanText.getText().trim();
                }
            }
        return opt;
    }

    /**
     * Asks for a gene list and match field in a dialog that starts from the current filter. A null
     * answer leaves the filter unchanged.
     */
    protected void promptSetGeneListFilter( List<DbDataSetDescr> dset_descrs ) {
        Pair<SigGeneList, String> gl_and_matchfield = SigGeneListFilterPanel.promptGetGeneListAndMatchField( dset_descrs,
                                                                                                            geneListFilter,
                                                                                                            geneListFilterMatchField,
                                                                                                            SigGeneListFilterPanel.SourcesOption.FILE_OR_DB );
        if ( gl_and_matchfield == null )
            return;

        setGeneListFilter( gl_and_matchfield.fst(), gl_and_matchfield.snd() );
    }
    
    /**
     * Builds the filter panel, starting from the current filter, and widens its gene list combo to
     * the width of the file path field so that long list names fit.
     */
    protected SigGeneListFilterPanel getSetGeneListFilterPanel( List<DbDataSetDescr> dset_descrs ) {
        final SigGeneListFilterPanel gl_sel_pnl =
        		new SigGeneListFilterPanel( dset_descrs,
                                            SigGeneListFilterPanel.SourcesOption.FILE_OR_DB,
                                            geneListFilter,
                                            geneListFilterMatchField,
                                            true, 
                                            true );
        final JComboBox geneListComboBox = gl_sel_pnl.getGeneListCombo();
        final JTextField geneListFilePathBox = gl_sel_pnl.getGeneListFilePathText();
        if ( geneListComboBox == null ) return gl_sel_pnl; // the user can read no gene lists
        Dimension size = geneListComboBox.getPreferredSize();
        Dimension size2 = geneListFilePathBox.getPreferredSize();
        // The width follows the file path field, or 400 if that field reports none. The height
        // uses the combo's own height, then the path field's, then 25.
        geneListComboBox.setPreferredSize( new Dimension( ( size2.width > 0 ) ? size2.width : 400,
                                                          ( size.height > 0 ) ? size.height :
                                                                                ( size2.height > 0 ? size2.height : 25 ) ) );
        geneListComboBox.updateUI();
        geneListComboBox.addPopupMenuListener( new PopupMenuListener() {
                    @Override
                    public void popupMenuCanceled( PopupMenuEvent evt ) {
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible( PopupMenuEvent evt ) {
                    }

                    @Override
                    public void popupMenuWillBecomeVisible( PopupMenuEvent evt ) {
                        if ( geneListComboBox.getItemCount() == 0 )
                            return;

                        Object comp = geneListComboBox.getUI().getAccessibleChild( geneListComboBox, 0 );
                        if ( !(comp instanceof JPopupMenu) )
                            return;

                        JPopupMenu popup = (JPopupMenu) comp;
                        JScrollPane scrollPane = (JScrollPane) popup.getComponent( 0 );
                        if ( scrollPane.getHorizontalScrollBar() == null )
                            scrollPane.setHorizontalScrollBar( new JScrollBar( JScrollBar.HORIZONTAL ) );
                        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                    }
                } );
        
        return gl_sel_pnl;
    }

    /**
     * Stores the filter that launchTests reads; a null list turns filtering off.
     */
    public void setGeneListFilter( SigGeneList gl, String match_field ) {
        geneListFilter = gl;
        geneListFilterMatchField = match_field;
    }

    /**
     * Turns each group's data column indexes into column names with the same nesting; for example,
     * groups [[2,5],[7]] become [[name2,name5],[name7]].
     */
    public static List<List<String>> getGroupsColumnNames( List<String> all_col_names,
                                                            List<List<DataSetCixs>> grps_cixs ) {
        List<List<String>> grps_col_names = new ArrayList<List<String>>( grps_cixs.size() );
        for ( List<DataSetCixs> cixs : grps_cixs ) {
            List<String> col_names = new ArrayList<String>( cixs.size() );
            for ( DataSetCixs data_col_sel : cixs ) {
                col_names.add( all_col_names.get( data_col_sel.dataCix ) );
            }
            grps_col_names.add( col_names );
        }
        return grps_col_names;
    }

    /**
     * Display text for each test type, also used as the progress dialog title, the base name of
     * the temporary file and the results title.
     */
    protected String getTestTypeDescription() {
        if ( testType == TestType.NONE )
            return "T-Test/ANOVA/Pairwise T-Tests: No group selections";
        if ( testType == TestType.ANOVA )
            return "ANOVA";
        if ( testType == TestType.ONE_SAMPLE_T_TEST )
            return "One Sample T-Test";
        if ( testType == TestType.T_TEST )
            return "T-Test";
        if ( testType == TestType.PAIRWISE_T_TESTS )
            return "Pairwise T-Tests";
        throw new IllegalArgumentException( "Unrecognized test type: " + testType );
    }

    /**
     * Column indexes in the exported file for one dataset: its values, its numeric flags and its
     * original flags. -1 means the file has no such column.
     */
    public static class DataSetCixs {

        public DataSetCixs() {
        }
        public int dataCix = -1;
        public int intFlagCix = -1;
        public int origFlagCix = -1;
    }
}
