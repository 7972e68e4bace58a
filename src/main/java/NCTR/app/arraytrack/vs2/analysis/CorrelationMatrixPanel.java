/*
 * Shows a symmetric grid with one cell per pair of data sets from a CorrelationMatrix, and lets
 * the user choose whether cells reflect raw R, its z-score, or flag concordancy (FC). The
 * constructor first computes thresholds and population statistics over every unordered pair. It
 * then builds the control and summary rows, places a label for each data set on the diagonal with
 * two mirrored CorrCellPanels per pair, and adds struts wherever the group changes. Sliders, radio
 * buttons and the Default button write the shared threshold and mode fields, then call
 * updateCorrelationPanels so every cell refreshes. The panel also opens a heatmap frame and writes
 * the R matrix as tab-separated text to a file or the clipboard.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.DoubleVector;
import NCTR.util.Pair;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
   Panel to view the correlation matrix between multiple data sets.
*/
public class CorrelationMatrixPanel extends JPanel {

  /**
   * Bar mode chosen by the radio buttons; it decides which of the three sensitivity panels is
   * visible, and cells can read it through getCorrelationBarMode.
   */
  enum CorrelationBarMode {R, RZ, FC};

  /** the correlation matrix to display */
  CorrelationMatrix corrMatrix;

  /** cell_ix1_ix2 -> cell panel in row_ix1, col_ix2 ; NOTE : symmetric matrix */
  Map<Pair<Integer,Integer>, CorrCellPanel> cellPanels;

  /** dataset -> group index */
  Map<DbDataSetDescr, Integer> dsetToGrpIx;

  /**
   * Half-width of the z range in standard deviations; the z slider stores it in hundredths, so 2.0
   * becomes slider value 200.
   */
  double maxDistinguishableRZScore;
  /**
   * Lower end of the R range; it starts at the smallest pairwise R, or at 0.5 when there is no
   * finite value.
   */
  double minDistinguishableRValue;
  /**
   * Lower end of the FC range; unlike R, it starts at the mean of the pairwise concordancies, or
   * at 0.5 when that is not finite.
   */
  double minDistinguishableFCValue;

  /**
   * Population mean and SD of R (and FC below) over the n(n-1)/2 upper-triangle pairs; they feed
   * each cell's rz and the z range label.
   */
  double meanRs, sdevRs;
  double meanFCs, sdevFCs;

  CorrelationBarMode corrBarMode;

  /**
   * Pixel size of the struts placed between data sets of different groups.
   */
  int groupSeparationWidth;

  /** border thickness around the data set labels (in pixels) */
  static int CELL_SEP_THICKNESS = 2;

  static double DEFAULT_MAX_DISTINGUISHABLE_RZ = 2.0;

  /**
   * rFmt, zFmt and fcFmt follow the default locale for display; rusFmt is fixed to Locale.US so
   * exported text always uses '.' as the decimal separator.
   */
  static NumberFormat rFmt, rusFmt, zFmt, fcFmt;

  /** heatmap frame */
  JInternalFrame heatmap;
  /**
   * Content of the heatmap frame; it stays null until showHeatmapPanel first runs, so the mode and
   * Reorganized listeners check for null before using it.
   */
  CMatrixHeatmapPanel hmap_pnl;

  final JButton heatmap_btn = new JButton("Heatmap");

  /**
   * Selected in createSummaryStatsPanel; toggling it passes the state to the open heatmap's
   * changeSampleOrderState.
   */
  final JCheckBox heatmap_sample_order = new JCheckBox("Reorganized");

  /** Restores the default sensitivity settings. */
  final JButton btn_default_color = new JButton("Default");

  /**
   * Order matters here: the statistics and thresholds must be set before createControlPanel runs,
   * because the sliders and range labels read them.
   */
  public CorrelationMatrixPanel( final CorrelationMatrix cmatrix ) {
    super( new BorderLayout() );

    this.corrMatrix = cmatrix;
    dsetToGrpIx = new HashMap<DbDataSetDescr, Integer>();
    corrBarMode = CorrelationBarMode.R;
    groupSeparationWidth = 10;

    // Groups are walked from last to first, so a data set listed in several groups keeps the
    // lowest group index, because later puts overwrite earlier ones.
    List<Set<DbDataSetDescr>> grps = corrMatrix.getDataSetGroups();
    for( int grp_ix = grps.size()-1; grp_ix >= 0; --grp_ix ){
      for( DbDataSetDescr dset : grps.get( grp_ix ) ){
        dsetToGrpIx.put( dset, grp_ix );
      }
    }

    List<DbDataSetDescr> dsets = corrMatrix.getDataSetDescriptions();
    final int num_dsets = dsets.size();

    // compute r values for all data set pairs
    DoubleVector r_vals = new DoubleVector( Math.max( num_dsets*num_dsets/2 - num_dsets, 0 ) );
    DoubleVector fc_vals = new DoubleVector( Math.max( num_dsets*num_dsets/2 - num_dsets, 0 ) );
    // Only pairs with dset2_ix > dset1_ix are visited, so each unordered pair contributes once; 4
    // data sets give 6 values.
    for( int dset1_ix = 0; dset1_ix < num_dsets; ++dset1_ix ){
      for( int dset2_ix = dset1_ix+1; dset2_ix < num_dsets; ++dset2_ix ){
        r_vals.add( corrMatrix.getCorrelation( dsets.get( dset1_ix ), dsets.get( dset2_ix ) ) );
        fc_vals.add( corrMatrix.getConcordancy( dsets.get( dset1_ix ), dsets.get( dset2_ix ) ) );
      }
    }
    double[] rs = r_vals.toArray();
    double[] fcs = fc_vals.toArray();
    maxDistinguishableRZScore = DEFAULT_MAX_DISTINGUISHABLE_RZ;
    // min returns NaN when rs is empty (fewer than two data sets); the finiteness checks below
    // then fall back to 0.5.
    minDistinguishableRValue = min( rs );
    minDistinguishableFCValue = Common.mean( fcs );
    if( !Common.isFiniteNum( minDistinguishableRValue ) ) minDistinguishableRValue = 0.5;
    if( !Common.isFiniteNum( minDistinguishableFCValue ) ) minDistinguishableFCValue = 0.5;
    meanRs = Common.mean( rs );
    // Uses population variance; if every pair has the same R, sdevRs is 0 and each rz computed
    // below becomes infinite or NaN.
    sdevRs = Math.sqrt( Common.populationVariance( rs ) );
    meanFCs = Common.mean( fcs );
    sdevFCs = Math.sqrt( Common.populationVariance( fcs ) );
    cellPanels = new HashMap<Pair<Integer,Integer>, CorrCellPanel>();

    // Control row above, summary row below, both stacked in the NORTH slot; the scrollable cell
    // grid fills the center.
    JPanel top_pnl = new JPanel( null );
    top_pnl.setLayout( new BoxLayout( top_pnl, BoxLayout.Y_AXIS ) );
    add( top_pnl, BorderLayout.NORTH );

    top_pnl.add( createControlPanel() );
    top_pnl.add( createSummaryStatsPanel() );

    JPanel cells_pnl = new JPanel( new GridBagLayout() );

    JScrollPane cells_scroller = new JScrollPane( cells_pnl );
    cells_scroller.setPreferredSize( new Dimension( 600, 600 ) );
    add( cells_scroller, BorderLayout.CENTER );

    GridBagConstraints gbc = new GridBagConstraints();
    for( int dset1_ix = 0; dset1_ix < num_dsets; ++dset1_ix ){
      final DbDataSetDescr dset1 = dsets.get( dset1_ix );

      // The label is sized at 120% of its minimum width and 1.2× its minimum height; a label wider
      // than 65 px is capped at 65×48 (0.75×65 truncated) and wraps. For example, a minimum width
      // of 100 gives w0 = 120, which becomes 65×48.
      int max_cell_side = 65;
      String dset1_descr_str = dset1.hybName();
      JTextArea dset1_txt = new JTextArea( dset1_descr_str );
      int w0 = dset1_txt.getMinimumSize().width + (int)( 0.2*dset1_txt.getMinimumSize().width );
      int h0 = (int)( 1.2*dset1_txt.getMinimumSize().height );
      int w = w0, h = h0;
      if( w0 > max_cell_side ){
        w = max_cell_side;
        h = (int)( 0.75*max_cell_side );
      }
	    
      dset1_txt.setPreferredSize( new Dimension( w, h ) );
      dset1_txt.setEditable( false );
      dset1_txt.setLineWrap( true );
      dset1_txt.setForeground( Color.GREEN.darker() );
      dset1_txt.setBorder( BorderFactory.createLineBorder( Color.BLACK, CELL_SEP_THICKNESS ) );
      // Data set i sits at column and row 2(i+1), so data set 0 is at (2,2) and data set 1 at
      // (4,4); odd indices 2i+1 are left free for group separators.
      gbc.gridx = 2*( dset1_ix+1 );
      gbc.gridy = gbc.gridx;
      cells_pnl.add( dset1_txt, gbc );

      for( int dset2_ix = dset1_ix+1; dset2_ix < num_dsets; ++dset2_ix ){
        DbDataSetDescr dset2 = dsets.get( dset2_ix );

	double r = corrMatrix.getCorrelation( dset1, dset2 );
        double rz = ( r-meanRs )/sdevRs;
	double cr = corrMatrix.getConcordancy( dset1, dset2 );
        // Two separate panels are built for each pair with identical arguments: one goes below the
        // diagonal at (col i, row j), the other mirrored above it, keyed (i,j) and (j,i).
        CorrCellPanel cell_pnl_12 = new CorrCellPanel( this, dset1, dset2, r, rz, cr );
        CorrCellPanel cell_pnl_21 = new CorrCellPanel( this, dset1, dset2, r, rz, cr );
        cellPanels.put( Pair.make( dset1_ix, dset2_ix ), cell_pnl_12 );
        cellPanels.put( Pair.make( dset2_ix, dset1_ix ), cell_pnl_21 );
        gbc.gridx = 2*( dset1_ix+1 );
        gbc.gridy = 2*( dset2_ix+1 );
        cells_pnl.add( cell_pnl_12, gbc );
        // Swapping gridx and gridy places the mirror cell at (col j, row i).
        int tmp = gbc.gridx;
        gbc.gridx = gbc.gridy;
        gbc.gridy = tmp;
        cells_pnl.add( cell_pnl_21, gbc );
      }
    }

    // A strut pair is added before each data set whose group differs from the previous one.
    // last_grp_ix starts at -1, so a leading ungrouped set gets no strut; groups [0,0,1] get
    // struts at index 1 and index 5.
    int last_grp_ix = -1;
    for( int dset_ix = 0; dset_ix < num_dsets; ++dset_ix ){
      DbDataSetDescr dset = dsets.get( dset_ix );
      Integer grp_ix_ = dsetToGrpIx.get( dset );
      int grp_ix = ( grp_ix_ == null ) ? -1 : grp_ix_.intValue();

      if( grp_ix != last_grp_ix ){
        gbc.gridx = 2*dset_ix+1;
        gbc.gridy = 0;
        // The horizontal strut in column 2i+1 spans all rows, giving the column its width; the
        // vertical strut in row 2i+1 spans all columns, giving the row its height.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = 1;
        Component sep = Box.createHorizontalStrut( groupSeparationWidth );
        cells_pnl.add( sep, gbc );

        gbc.gridx = 0;
        gbc.gridy = 2*dset_ix+1;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        sep = Box.createVerticalStrut( groupSeparationWidth );
        cells_pnl.add( sep, gbc );
      }

      last_grp_ix = grp_ix;
    }

    // All cells are built before this first refresh, so every cell reflects the initial thresholds
    // and mode.
    updateCorrelationPanels();
  }

  /** Sliders to control the sensitivity. */
  JSlider rSensitivitySlider;
  JPanel rSensitivityPnl;
  JLabel rSensitivityRangeLabel;
  JSlider zSensitivitySlider;
  JPanel zSensitivityPnl;
  JLabel zSensitivityRangeLabel;
  JSlider crSensitivitySlider;
  JPanel crSensitivityPnl;
  JLabel crSensitivityRangeLabel;
  /**
   * Caption before the visible slider; its text changes with the mode in createControlPanel and
   * setCorrelationBarMode.
   */
  JLabel sensitivityControlLabel;
	

  /**
    creates panel w/ controls to select the correlation bar mode and adjust its sensitivity.
  */
  public JPanel createControlPanel(){
    // Radio buttons are laid out in the order Z, R, FC, while the ButtonGroup keeps them mutually
    // exclusive.
    JPanel ctrl_pnl = new JPanel( null );
    ctrl_pnl.setLayout( new BoxLayout( ctrl_pnl, BoxLayout.X_AXIS ) );

    JPanel radio_pnl = new JPanel( new FlowLayout() );
    final JRadioButton corrbar_r_radio = new JRadioButton( "R" );
    final JRadioButton corrbar_rz_radio = new JRadioButton( "Z ( R )" );
    final JRadioButton corrbar_cr_radio = new JRadioButton( "Similarity ( FC )" );
    corrbar_cr_radio.setToolTipText( "FC : Flag Concordancy, to measure the Similarity" );
    corrbar_r_radio.setSelected( corrBarMode == CorrelationBarMode.R );
    corrbar_rz_radio.setSelected( corrBarMode == CorrelationBarMode.RZ );
    corrbar_cr_radio.setSelected( corrBarMode == CorrelationBarMode.FC );
    ButtonGroup bg = new ButtonGroup();
    bg.add( corrbar_r_radio );
    bg.add( corrbar_rz_radio );
    bg.add( corrbar_cr_radio );
    
    
    radio_pnl.add( corrbar_rz_radio );
    radio_pnl.add( corrbar_r_radio );
    radio_pnl.add( corrbar_cr_radio );
    radio_pnl.setBorder( new BevelBorder( BevelBorder.RAISED ) );
    ctrl_pnl.add( radio_pnl );
    
    // With mixed array types the FC option is hidden, matching the summary row, which then omits
    // the FC statistics.
    if(corrMatrix.withMixedArrayTypes())
    corrbar_cr_radio.setVisible(false);

    // One listener serves all three radios and reads the mode from which button is selected
    // instead of from the event source.
    ActionListener cb_mode_al = new ActionListener(){
      public void actionPerformed( ActionEvent ae ){
	if(corrbar_cr_radio.isSelected()){
	  setCorrelationBarMode( CorrelationBarMode.FC );
	}else{
          setCorrelationBarMode( corrbar_r_radio.isSelected() ? CorrelationBarMode.R : CorrelationBarMode.RZ );
	}
	
	heatmap_btn.setEnabled( true );
	
	// After a mode change, an open heatmap re-runs its sample ordering.
	if( hmap_pnl != null )
	hmap_pnl.orderSamples();
      }
    };

    corrbar_r_radio.addActionListener( cb_mode_al );
    corrbar_rz_radio.addActionListener( cb_mode_al );
    corrbar_cr_radio.addActionListener( cb_mode_al );

    ctrl_pnl.add( new JSeparator() );

    ctrl_pnl.add( sensitivityControlLabel = new JLabel() );
    // Three slider panels are built but only the one for the current mode is shown;
    // setCorrelationBarMode swaps their visibility later.
    zSensitivityPnl = new JPanel( null );
    zSensitivityPnl.setLayout( new BoxLayout( zSensitivityPnl, 0 ) ); // X_AXIS
    ctrl_pnl.add( zSensitivityPnl );
    zSensitivityPnl.add( zSensitivitySlider = createZSensitivitySlider() );
    zSensitivityPnl.add( zSensitivityRangeLabel = new JLabel( getZSensitivityRangeDescription() ) );

    rSensitivityPnl = new JPanel( null );
    rSensitivityPnl.setLayout( new BoxLayout( rSensitivityPnl, 0 ) ); // X_AXIS
    ctrl_pnl.add( rSensitivityPnl );
    rSensitivityPnl.add( rSensitivitySlider = createRSensitivitySlider() );
    rSensitivityPnl.add( rSensitivityRangeLabel = new JLabel( getRSensitivityRangeDescription() ) );

    crSensitivityPnl = new JPanel( null );
    crSensitivityPnl.setLayout( new BoxLayout( crSensitivityPnl, 0 ) ); // X_AXIS
    ctrl_pnl.add( crSensitivityPnl );
    crSensitivityPnl.add( crSensitivitySlider = createCRSensitivitySlider() );
    crSensitivityPnl.add( crSensitivityRangeLabel = new JLabel( getCRSensitivityRangeDescription() ) );
    crSensitivityRangeLabel.setToolTipText( "FC : Flag Concordancy, to measure the Similarity" );

    if( corrBarMode == CorrelationBarMode.FC )
      sensitivityControlLabel.setText( "FC Sensitivity" );
    else sensitivityControlLabel.setText( ( corrBarMode == CorrelationBarMode.R ) ? "R Sensitivity" : "Z Range: +-" );

    rSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.R );
    zSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.RZ );
    crSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.FC );

    // All three range labels take the preferred size of the wider of the R and Z labels; the FC
    // label's own width is not compared.
    Dimension larger_pref_size = ( rSensitivityRangeLabel.getPreferredSize().width < zSensitivityRangeLabel.getPreferredSize().width ) ? zSensitivityRangeLabel.getPreferredSize() : rSensitivityRangeLabel.getPreferredSize();
    rSensitivityRangeLabel.setPreferredSize( larger_pref_size );
    zSensitivityRangeLabel.setPreferredSize( larger_pref_size );
    crSensitivityRangeLabel.setPreferredSize( larger_pref_size );

    return ctrl_pnl;
  }

  /**
   * Slider units are hundredths of an SD over 0.5 to 3 SD, widened to include the current value;
   * 3.5 gives 350 and raises the maximum to 350.
   */
  protected JSlider createZSensitivitySlider(){
    int zslider_min = 50, zslider_max = 300;
    int zslider_val = (int)( 100.0*maxDistinguishableRZScore );
    if( zslider_val < zslider_min ){
      zslider_min  = zslider_val;
    }
    else if( zslider_val > zslider_max ) zslider_max = zslider_val;
    JSlider z_slider = new JSlider( zslider_min, zslider_max );
    // With the slider inverted, larger z values lie toward the left.
    z_slider.setInverted( true );
    // The value is set before the listener is attached, so building the slider does not call
    // setMaxDistinguishableRZScore while zSensitivityRangeLabel is still null.
    z_slider.setValue( zslider_val );
    z_slider.setPaintLabels( true );
    Hashtable<Integer,JComponent> tick_lbls = new Hashtable<Integer,JComponent>();
    tick_lbls.put( 50, new JLabel( ".5sd" ) );
    tick_lbls.put( 100, new JLabel( "1sd" ) );
    tick_lbls.put( 200, new JLabel( "2sd" ) );
    tick_lbls.put( 300, new JLabel( "3sd" ) );
    z_slider.setLabelTable( tick_lbls );
    z_slider.addChangeListener( new ChangeListener(){
      public void stateChanged( ChangeEvent e ){
        setMaxDistinguishableRZScore( z_slider.getValue()/100.0 );
      }
    } );

    return z_slider;
  }

  /**
   * setValue fires the change listener only if the value changes; the explicit label update covers
   * the case where it doesn't.
   */
  protected void setDefaultZSensitivitySlider(){
    int zslider_val = (int)( 100.0*maxDistinguishableRZScore );
    zSensitivitySlider.setValue( zslider_val );
    zSensitivityRangeLabel.setText( getZSensitivityRangeDescription() );
  }

  /**
   * R is scaled by 100 and truncated toward zero, so -0.257 becomes -25; the range -100..99
   * stretches to 100 if the minimum R is 1.0.
   */
  protected JSlider createRSensitivitySlider(){
    int rslider_min = -100, rslider_max = 99;
    int rslider_val = (int)( 100.0*minDistinguishableRValue );
    if( rslider_val < rslider_min ){
      rslider_min  = rslider_val;
    }
    else if( rslider_val > rslider_max ) rslider_max = rslider_val;
    JSlider r_slider = new JSlider( rslider_min, rslider_max );
    r_slider.setValue( rslider_val );
    r_slider.setPaintLabels( true );
    Hashtable<Integer,JComponent> tick_lbls = new Hashtable<Integer,JComponent>();
    tick_lbls.put( -100, new JLabel( "-1" ) );
    tick_lbls.put( 0, new JLabel( "0" ) );
    tick_lbls.put( 50, new JLabel( ".5" ) );
    tick_lbls.put( 75, new JLabel( ".75" ) );
    tick_lbls.put( 100, new JLabel( "1" ) );
    r_slider.setLabelTable( tick_lbls );
    r_slider.addChangeListener( new ChangeListener(){
      public void stateChanged( ChangeEvent e ){
        setMinDistinguishableRValue( r_slider.getValue()/100.0 );
      }
    } );

    return r_slider;
  }

  protected void setDefaultRSensitivitySlider(){
    int rslider_val = (int)( 100.0*minDistinguishableRValue );
    rSensitivitySlider.setValue( rslider_val );
    rSensitivityRangeLabel.setText( getRSensitivityRangeDescription() );
  }
	
  /**
   * FC uses the same hundredths scale over 0..99, stretched to include the current value.
   */
  protected JSlider createCRSensitivitySlider(){
    int crslider_min = 0, crslider_max = 99;
    int crslider_val = (int)( 100.0*minDistinguishableFCValue );
    if( crslider_val < crslider_min ){
      crslider_min  = crslider_val;
    }
    else if( crslider_val > crslider_max ) crslider_max = crslider_val;
    JSlider cr_slider = new JSlider( crslider_min, crslider_max );
    cr_slider.setValue( crslider_val );
    cr_slider.setPaintLabels( true );
    Hashtable<Integer,JComponent> tick_lbls = new Hashtable<Integer,JComponent>();
    tick_lbls.put( 0, new JLabel( "0" ) );
    tick_lbls.put( 25, new JLabel( ".25" ) );
    tick_lbls.put( 50, new JLabel( ".5" ) );
    tick_lbls.put( 75, new JLabel( ".75" ) );
    tick_lbls.put( 100, new JLabel( "1" ) );
    cr_slider.setLabelTable( tick_lbls );
    cr_slider.setToolTipText( "0."+cr_slider.getValue() );
    cr_slider.addChangeListener( new ChangeListener(){
      public void stateChanged( ChangeEvent e ){
        setMinDistinguishableCRValue( cr_slider.getValue()/100.0 );
        cr_slider.setToolTipText( "0."+cr_slider.getValue() );
      }
    } );

    return cr_slider;
  }

  protected void setDefaultCRSensitivitySlider(){
    int crslider_val = (int)( 100.0*minDistinguishableFCValue );
    crSensitivitySlider.setValue( crslider_val );
    crSensitivityRangeLabel.setText( getCRSensitivityRangeDescription() );
  }
	
  // summary stats

  public double getMeanRs(){ return meanRs; }

  public double getSDevRs(){ return sdevRs; }
  /**
   * The CR getters return the FC statistics meanFCs and sdevFCs.
   */
  public double getMeanCRs(){ return meanFCs; }

  public double getSDevCRs(){ return sdevFCs; }
  
  /**
   * The label is HTML so that R and FC statistics can sit on two lines; the FC line is shown only
   * without mixed array types.
   */
  public JPanel createSummaryStatsPanel(){
    JPanel stats_pnl = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    String lab = "<html><body><tr>Mean(R) = "+rFmt.format( meanRs )+",  SD(R) = "+rFmt.format( sdevRs )+"</tr></body></html>";
    
    if(!corrMatrix.withMixedArrayTypes()){
      lab = "<html><body><tr>Mean(R) = "+rFmt.format( meanRs )+",  SD(R) = "+rFmt.format( sdevRs )+
            "</tr><br><tr>Mean(FC) = "+fcFmt.format( meanFCs )+",  SD(FC) = "+fcFmt.format( sdevFCs )+"</tr></body></html>";
      stats_pnl.setToolTipText( "FC : Flag Concordancy, to measure the Similarity" );
    }
    stats_pnl.add( new JLabel( lab ) );

    stats_pnl.add( heatmap_btn );
    
    stats_pnl.add( heatmap_sample_order );

    heatmap_sample_order.setSelected( true );

    heatmap_btn.addActionListener( new ActionListener (){
      public void actionPerformed( ActionEvent ae ) {
        showHeatmapPanel();
      }
    } );
    
    heatmap_sample_order.addActionListener( new ActionListener (){
      public void actionPerformed( ActionEvent ae ) {
	if( hmap_pnl == null ) return;
	hmap_pnl.changeSampleOrderState( heatmap_sample_order.isSelected() );
	hmap_pnl.repaint();
      }
    } );
    
    stats_pnl.add( btn_default_color );

    // Thresholds are recomputed first, then each slider and label is reset, and the final refresh
    // also covers sliders whose value did not change.
    btn_default_color.addActionListener( new ActionListener(){
      public void actionPerformed( ActionEvent e ){
	  setDefaultColor();
	  setDefaultZSensitivitySlider();
	  setDefaultRSensitivitySlider();
	  setDefaultCRSensitivitySlider();
	  updateCorrelationPanels();
      }
    } );

    return stats_pnl;
  }    

  /**
    shows the heatmap panel
  */
  public void showHeatmapPanel(){
    // The frame is created on first use, or again after it was closed, and is placed just right of
    // the internal frame that holds this panel.
    if( heatmap == null ||
        heatmap.isClosed() ){
      hmap_pnl = new CMatrixHeatmapPanel( this, corrMatrix );
      heatmap = ArrayTrackDesk.getSharedInstance().showComponentInFrame( hmap_pnl,
                                                                         "Heatmap for Correlation Matrix" );
      Container ctn = getParent();
      // The test holds when a fresh JInternalFrame is an instance of the ancestor's class, meaning
      // that class is JInternalFrame or one of its superclasses.
      while( !( ctn.getClass().isInstance( new JInternalFrame() )) )
        ctn = ctn.getParent();
      heatmap.setLocation( ctn.getLocation().x+ctn.getSize().width, ctn.getLocation().y );
    }
    heatmap.toFront();
  }
  
  /**
   * The heatmap is moved to the enclosing frame's origin and iframe is placed to its right, 10 px
   * smaller than the heatmap. If the right edge falls within 20 px of the visible desktop width,
   * iframe moves to 3/4 of that width (or 1/2 when the width is 60 or less) and is raised instead
   * of the heatmap. For example, frame x 100 + heatmap width 950 = 1050 > 980 for width 1000, so
   * loc_x becomes 750.
   */
  public void adjustHeatmapFrame( JInternalFrame iframe ){
    boolean is_heatmap_on_top = true;
    
    if( heatmap == null ){
    }else{
      if( !heatmap.isClosed() ){
		
	Container ctn =  getParent();
	while( !( ctn.getClass().isInstance( new JInternalFrame() )) )
	  ctn = ctn.getParent();
	
	heatmap.setLocation( ctn.getLocation().x, ctn.getLocation().y );
	
	if( iframe != null ){
	  Rectangle rec = ArrayTrackDesk.getSharedInstance().getDesktopPane().getVisibleRect();
	  int loc_x = ctn.getLocation().x+heatmap.getSize().width;
	  
	  if( loc_x > ( rec.width - 20) ){
	    if( rec.width > 60 )
	      loc_x = 3*rec.width/4;
	    else
	      loc_x = rec.width/2;
	    is_heatmap_on_top = false;
	  }
	  iframe.setPreferredSize( new Dimension( heatmap.getSize().width-10, heatmap.getSize().height-10 ) );
	  iframe.setLocation( loc_x, ctn.getLocation().y );
	}
	
	if( is_heatmap_on_top )
	  heatmap.toFront();
	else
	  iframe.toFront();
      }
    }
  }

  /**
    menu bar with the output options, created lazily by getMenuBar().
  */
  JMenuBar menuBar;
  /**
   * Built once and reused on later calls.
   */
  public JMenuBar getMenuBar(){
    if( menuBar == null ){
      menuBar = new JMenuBar();
      JMenu io_menu = new JMenu( "Output" );
      menuBar.add( io_menu );
      JMenuItem export_rs_to_file_mi = new JMenuItem( "Export R values to File" );
      export_rs_to_file_mi.addActionListener( new ActionListener(){
        public void actionPerformed( ActionEvent ae ){
          promptExportRMatrixToFile();
        }
      } );
      io_menu.add( export_rs_to_file_mi );

      JMenuItem copy_rs_to_clipboard_mi = new JMenuItem( "Copy R values to clipboard" );
      copy_rs_to_clipboard_mi.addActionListener( new ActionListener(){
        public void actionPerformed( ActionEvent ae ){
          try{
            copyRMatrixToClipboard();
          } catch( IOException ioe ){
            System.err.println( "Couldn't write R data to clipboard: "+ioe );
            Toolkit.getDefaultToolkit().beep();
          }
        }
      } );
      io_menu.add( copy_rs_to_clipboard_mi );

    }

    return menuBar;
  }
  
  /**
   * Both mirror panels of every pair are refreshed; the heatmap frame is re-laid out only once it
   * exists.
   */
  protected void updateCorrelationPanels(){
    for( CorrCellPanel cell_pnl : cellPanels.values() )
      cell_pnl.updateCell();
      
    if(heatmap != null)
    heatmap.updateUI();
  }
	
  /**
   * Repeats the constructor's threshold computation for the Default button; means and SDs are not
   * recomputed, since they depend only on the matrix, and the sliders are reset by the caller.
   */
  protected void setDefaultColor(){
    List<DbDataSetDescr> dsets = corrMatrix.getDataSetDescriptions();
    final int num_dsets = dsets.size();

    // compute r values for all data set pairs
    DoubleVector r_vals = new DoubleVector( Math.max( num_dsets*num_dsets/2 - num_dsets, 0 ) );
    DoubleVector fc_vals = new DoubleVector( Math.max( num_dsets*num_dsets/2 - num_dsets, 0 ) );
    for( int dset1_ix = 0; dset1_ix < num_dsets; ++dset1_ix ){
      for( int dset2_ix = dset1_ix+1; dset2_ix < num_dsets; ++dset2_ix ){
        r_vals.add( corrMatrix.getCorrelation( dsets.get( dset1_ix ), dsets.get( dset2_ix ) ) );
        fc_vals.add( corrMatrix.getConcordancy( dsets.get( dset1_ix ), dsets.get( dset2_ix ) ) );
      }
    }
    double[] rs = r_vals.toArray();
    double[] fcs = fc_vals.toArray();
    maxDistinguishableRZScore = DEFAULT_MAX_DISTINGUISHABLE_RZ;
    minDistinguishableRValue = min( rs );
    minDistinguishableFCValue = Common.mean( fcs );
    if( !Common.isFiniteNum( minDistinguishableRValue ) ) minDistinguishableRValue = 0.5;
    if( !Common.isFiniteNum( minDistinguishableFCValue ) ) minDistinguishableFCValue = 0.5;
  }
	

  // z range

  public double getMaxDistinguishableRZScore(){ return maxDistinguishableRZScore; }

  /**
   * Called by the z slider listener with value/100, e.g. 150 becomes 1.5; it updates the label and
   * then redraws every cell.
   */
  public void setMaxDistinguishableRZScore( double max ){
    maxDistinguishableRZScore = max;
    zSensitivityRangeLabel.setText( getZSensitivityRangeDescription() );
    updateCorrelationPanels();
  }
	
  /**
    returns a description of the range of distinguishable z values.
  */
  public String getZSensitivityRangeDescription(){
    String max_str = zFmt.format( maxDistinguishableRZScore );
    double r_max = meanRs+maxDistinguishableRZScore*sdevRs;
    double r_min = meanRs-maxDistinguishableRZScore*sdevRs;
    return " -"+max_str+"sd("+rFmt.format( r_min )+") -> +"+max_str+"sd("+rFmt.format( r_max )+") ";
  }

  public double getMinDistinguishableRValue(){ return minDistinguishableRValue; }

  public void setMinDistinguishableRValue( double min ){
    minDistinguishableRValue = min;
    rSensitivityRangeLabel.setText( getRSensitivityRangeDescription() );
    updateCorrelationPanels();
  }
	
  public double getMinDistinguishableFCValue(){ return minDistinguishableFCValue; }

  public void setMinDistinguishableCRValue( double min ){
    minDistinguishableFCValue = min;
    crSensitivityRangeLabel.setText( getCRSensitivityRangeDescription() );
    updateCorrelationPanels();
  }
	
  public String getRSensitivityRangeDescription(){
    String min_str = rFmt.format( minDistinguishableRValue );
    return "R:   "+min_str+" -> "+"1";
  }

  public String getCRSensitivityRangeDescription(){
    String min_str = fcFmt.format( minDistinguishableFCValue );
    return "FC:   "+min_str+" -> "+"1";
  }
  
  public CorrelationBarMode getCorrelationBarMode(){ return corrBarMode; }

  /**
   * Only the fields, caption and visible panel change here; the radio buttons are not updated, so
   * callers outside the radio listener leave them as they were.
   */
  public void setCorrelationBarMode( CorrelationBarMode mode ){
    corrBarMode = mode;
    if( corrBarMode == CorrelationBarMode.FC ){
      sensitivityControlLabel.setText( "FC Range" );
      sensitivityControlLabel.setToolTipText( "FC : Flag Concordancy, to measure the Similarity" );
    }
    else{
      sensitivityControlLabel.setText( ( corrBarMode == CorrelationBarMode.R ) ? "R Range" : "Z Range: +-" );
      sensitivityControlLabel.setToolTipText( null );
    }
    rSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.R );
    zSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.RZ );
    crSensitivityPnl.setVisible( corrBarMode == CorrelationBarMode.FC );
    updateCorrelationPanels();
  }

  /**
    prompts user for a file, and exports the R matrix for all data set pairs
    to it.
  */
  protected void promptExportRMatrixToFile(){
    // The chooser opens in the user's home directory. Writing runs on a new thread behind a
    // non-modal progress dialog, and the data set list is fetched before the thread starts.
    JFileChooser file_dlg = new JFileChooser( System.getProperty( "user.home" ) );
    int ret_code = file_dlg.showSaveDialog( ArrayTrackDesk.getSharedInstance() );
    if( ret_code != JFileChooser.APPROVE_OPTION ) return;
    final File output_file = file_dlg.getSelectedFile();
    // create a progress dialog
    final ProgressDialog prog_dlg = new ProgressDialog( ArrayTrackDesk.getSharedInstance(),
                                                        "Exporting Correlation Values", false );
    prog_dlg.setLocationRelativeTo( ArrayTrackDesk.getSharedInstance().getDesktopPane() );
    prog_dlg.setVisible( true );
    final List<DbDataSetDescr> dsets = corrMatrix.getDataSetDescriptions();
    new Thread(){
      public void run(){
        try{
          BufferedWriter bw = new BufferedWriter( new FileWriter( output_file ) );
          writeCorrelationData( dsets, bw );
          bw.close();
          Utils.postDialog( "The correlation values export has finished.",
                            "Export Finished", JOptionPane.INFORMATION_MESSAGE );
        } catch( IOException ioe ){
          Utils.postDialog( "There was an error writing the data to the output file:\n"+ioe,
                            "Error", JOptionPane.ERROR_MESSAGE );
        } finally{
          // The progress dialog is closed on both success and error.
          prog_dlg.postClose();
        }
      }
    }.start();
  }

  /**
    copies the R matrix for all data set pairs to the clipboard.
  */
  protected void copyRMatrixToClipboard() throws IOException {
    // The same selection object serves as both the clipboard contents and its owner.
    StringWriter sw = new StringWriter( 5000 );
    writeCorrelationData( corrMatrix.getDataSetDescriptions(), sw );
    StringSelection str_sel = new StringSelection( sw.getBuffer().toString() );
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    cb.setContents( str_sel, str_sel );
  }
  
  /**
    writes the r matrix data, formatted with rusFmt, to the given Writer.
  */
  protected void writeCorrelationData( List<DbDataSetDescr> dsets, Writer bw ) throws IOException {
    // The output is tab-separated text: a header row with a leading empty cell and then one name
    // per column, followed by one row per data set. Both triangles are written, while the diagonal
    // and non-finite values stay empty. For two sets A and B with r = 0.9, it gives
    // "\tA\tB\nA\t\t0.900\nB\t0.900\t\n".
    final int num_dsets = dsets.size();

    for( int dset_ix = 0; dset_ix < num_dsets; ++dset_ix ){
      DbDataSetDescr dset = dsets.get( dset_ix );
      String dset_descr_str = dset.hybName();
      bw.write( "\t" );
      bw.write( dset_descr_str );
    }
    bw.write( "\n" );

    for( int dset1_ix = 0; dset1_ix < num_dsets; ++dset1_ix ){
      DbDataSetDescr dset1 = dsets.get( dset1_ix );
      String dset1_descr_str = dset1.hybName();

      bw.write( dset1_descr_str );

      for( int dset2_ix = 0; dset2_ix < num_dsets; ++dset2_ix ){
        DbDataSetDescr dset2 = dsets.get( dset2_ix );
        bw.write( "\t" );
        if( dset1_ix == dset2_ix ){
        }else{
	  double r = corrMatrix.getCorrelation( dset1, dset2 );
          if( Common.isFiniteNum( r ) ){
	    bw.write( rusFmt.format( r ) );
          }else{
	  }
        }
      }

      bw.write( "\n" );
    }

    bw.flush();
  }

  /**
    placeholder for exporting the original data; currently does nothing.
  */
  protected void promptExportOriginalDataToFile(){
  }
    	
  // static accessors for rFmt, zFmt, fcFmt

    public static NumberFormat getRFmt(){ return rFmt; }

    public static NumberFormat getZFmt(){ return zFmt; }

    public static NumberFormat getFCFmt(){ return fcFmt; }

    /**
      computes min of values (NaN's are skipped).
    */
    protected double min( double[] vals ){
	// The scan runs from the end of the array. While min is NaN any value is taken, and once min
	// is a number, NaN entries fail the < test, so the result is NaN only when the array is empty
	// or all NaN; [0.3, NaN, 0.7] yields 0.3.
	if( vals.length == 0 ) return Double.NaN;
	double min = Double.NaN;
	for( int ix = vals.length-1; ix >= 0; --ix )
	    if( Double.isNaN( min ) || vals[ix] < min ) min = vals[ix]; 
	return min;
    }
  
  static {
    // Every formatter shows exactly three decimals and at least one integer digit, so 0.5 prints
    // as 0.500.
    rFmt = NumberFormat.getInstance();
    rFmt.setMaximumFractionDigits( 3 );
    rFmt.setMinimumFractionDigits( 3 );
    rFmt.setMinimumIntegerDigits( 1 );
    
    rusFmt = NumberFormat.getInstance( Locale.US );  
    rusFmt.setMaximumFractionDigits( 3 );
    rusFmt.setMinimumFractionDigits( 3 );
    rusFmt.setMinimumIntegerDigits( 1 );

    zFmt = NumberFormat.getInstance();
    zFmt.setMaximumFractionDigits( 3 );
    zFmt.setMinimumFractionDigits( 3 );
    zFmt.setMinimumIntegerDigits( 1 );
    
    fcFmt = NumberFormat.getInstance();
    fcFmt.setMaximumFractionDigits( 3 );
    fcFmt.setMinimumFractionDigits( 3 );
    fcFmt.setMinimumIntegerDigits( 1 );
  }

}
