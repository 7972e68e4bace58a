package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DataSetsLoadingListener;
import NCTR.app.arraytrack.vs2.DatabaseDataSelections;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel for correlation value.
 * 
 */
class CorrCellPanel extends javax.swing.JPanel implements MouseListener
  {
  CorrelationMatrixPanel corrPnl;
  DbDataSetDescr dsetDescr1, dsetDescr2;
  double rVal, rZScore, fcVal;
  javax.swing.JLabel rLabel, zLabel, fcLabel;
  javax.swing.JProgressBar corrBar;

  /**
   * Creates a new correlation cell panel for two datasets.
   * 
   * @param corr_pnl
   *          Owning correlation matrix panel.
   * @param dset_1
   *          First dataset.
   * @param dset_2
   *          Second dataset.
   * @param r
   *          Correlation r value.
   * @param rz
   *          Correlation rz value.
   * @param cr
   *          Concordancy rate.
   */
  public CorrCellPanel(CorrelationMatrixPanel corr_pnl, DbDataSetDescr dset_1, DbDataSetDescr dset_2, 
      double r, double rz, double cr)
    {
    // BoxLayout needs this panel as its target, which does not exist until super returns, so the
    // layout is set on the next line.
    super(null);
    setLayout(new javax.swing.BoxLayout(this,BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createLineBorder(Color.black, CorrelationMatrixPanel.CELL_SEP_THICKNESS));
    corrPnl = corr_pnl;
    dsetDescr1 = dset_1;
    dsetDescr2 = dset_2;
    rVal = r;
    rZScore = rz;
    fcVal = cr;
    // Create ui elements.
    add(rLabel = new javax.swing.JLabel(CorrelationMatrixPanel.getRFmt().format(rVal)));
    add(zLabel = new javax.swing.JLabel(CorrelationMatrixPanel.getZFmt().format(rZScore)));
    add(fcLabel = new javax.swing.JLabel(CorrelationMatrixPanel.getFCFmt().format(fcVal)));
    JPanel cb_pnl = new JPanel(new java.awt.BorderLayout());
    cb_pnl.add(corrBar = new javax.swing.JProgressBar());
    cb_pnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    add(cb_pnl);
    // This must follow the label and bar creation, since updateCell uses all of them.
    updateCell();
    addMouseListener(this);
    }

  /**
   * Get correlation r-value.
   * 
   * @return Correlation r-value.
   */
  public double getR()
    {
    return rVal;
    }

  /**
   * Get correlation rz-score.
   * 
   * @return Correlation rz-score.
   */
  public double getRZ()
    {
    return rZScore;
    }

  /**
   * Get concordancy rate.
   * 
   * @return Concordancy rate.
   */
  public double getFC()
    {
    return fcVal;
    }

  /**
   * Get correlation bar color.
   * 
   * @return Correlation bar color.
   */
  protected java.awt.Color getBarColor()
    {
    int red_ix;
    // Red rises and blue falls with the value: high values draw red, low ones blue. RZ example: rz
    // at half the max gives 128 + 64 = 192, so Color(192, 0, 63).
    if (corrPnl.getCorrelationBarMode() ==
        CorrelationMatrixPanel.CorrelationBarMode.RZ)
      red_ix = (int)(128.0 + 128.0 * (rZScore / corrPnl.getMaxDistinguishableRZScore()));
    else if (corrPnl.getCorrelationBarMode() ==
        CorrelationMatrixPanel.CorrelationBarMode.R)
      red_ix = (int)(255.0 * (rVal - corrPnl.getMinDistinguishableRValue()) / (1.0 - corrPnl.getMinDistinguishableRValue()));
    else
      red_ix = (int)(255.0 * (fcVal - corrPnl.getMinDistinguishableFCValue()) / (1.0 - corrPnl.getMinDistinguishableFCValue()));
    // Values beyond the range are clamped to 0..255, e.g. rz equal to the max gives 256, which
    // becomes 255. A NaN value casts to 0 and draws pure blue.
    if (red_ix < 0)
      red_ix = 0;
    else if (red_ix > 255)
      red_ix = 255;
    return new java.awt.Color(red_ix, 0, 255 - red_ix);
    }

  /**
   * Update cell to reflect current r-values and correlation bar mode.
   */
  public void updateCell()
    {
    int cb_max, cb_min, cb_val;
    if (corrPnl.getCorrelationBarMode() ==
        CorrelationMatrixPanel.CorrelationBarMode.RZ)
      {
      // JProgressBar takes ints, so values are scaled by 100: r = 0.756 becomes 75. The RZ range
      // is symmetric around zero.
      cb_max = (int)(100.0 * corrPnl.getMaxDistinguishableRZScore());
      cb_min = -cb_max;
      cb_val = (int)(100.0 * rZScore);
      rLabel.setVisible(false);
      zLabel.setVisible(true);
      fcLabel.setVisible(false);
      // The bar is sized like the one visible label, so the cell keeps its width when the mode
      // changes.
      corrBar.setPreferredSize(zLabel.getPreferredSize());
      }
    else if (corrPnl.getCorrelationBarMode() == 
        CorrelationMatrixPanel.CorrelationBarMode.R)
      {
      cb_min = (int)(100.0 * corrPnl.getMinDistinguishableRValue());
      cb_max = 100;
      cb_val = (int)(100.0 * rVal);
      rLabel.setVisible(true);
      zLabel.setVisible(false);
      fcLabel.setVisible(false);
      corrBar.setPreferredSize(rLabel.getPreferredSize());
      }
    else if (corrPnl.getCorrelationBarMode() ==
        CorrelationMatrixPanel.CorrelationBarMode.FC)
      {
      rLabel.setVisible(false);
      zLabel.setVisible(false);
      fcLabel.setVisible(true);
      cb_min = (int)(100.0 * corrPnl.getMinDistinguishableFCValue());
      cb_max = 100;
      cb_val = (int)(100.0 * fcVal);
      }
    else
      throw new IllegalArgumentException("Unrecognized correlation bar mode: " + 
          corrPnl.getCorrelationBarMode());
    // NaN values cast to 0, which this clamp raises to cb_min when the minimum is positive.
    if (cb_val < cb_min)
      cb_val = cb_min;
    else if (cb_val > cb_max)
      cb_val = cb_max;
    // The range is set before the value, so the value is taken against the new range.
    corrBar.setMinimum(cb_min);
    corrBar.setMaximum(cb_max);
    corrBar.setValue(cb_val);
    corrBar.setForeground(getBarColor());
    corrBar.repaint();
    }

  /**
   * Handle mouse click.
   * 
   * @param me
   *          Mouse event.
   */
  public void mouseClicked(MouseEvent me)
    {
    // Only a double-click opens the scatter plot; single clicks do nothing.
    if (me.getClickCount() == 2)
      {
      // The plot gets the data-sets in the cell's own order: first, then second.
      List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
      dset_descrs.add(dsetDescr1);
      dset_descrs.add(dsetDescr2);
      DatabaseDataSelections db_data_sels = new DatabaseDataSelections(dset_descrs);
      // Loading runs asynchronously, so the plot opens from this callback once the data arrives,
      // not from this method.
      db_data_sels.loadArrayDatasAsync(new DataSetsLoadingListener() {
        public void dataLoadingFinished(Object src, ArrayData[] array_datas)
          {
          // A null result means nothing was loaded, so no plot is shown.
          if (array_datas != null)
            {
            // If there's only one data-set, pair it with itself.
            if (array_datas.length == 1)
              array_datas = new ArrayData[] { array_datas[0], array_datas[0] };
            ArrayTrackDesk.getSharedInstance().showCrossDataSetScatterPlot(array_datas);
            }
          }
        }, "Loading data...");
      }
    }
  /**
   * Required but not used method (part of MouseListener).
   * 
   * @param me
   *          Mouse event.
   */
  public void mousePressed(MouseEvent me)
    {
    }
  /**
   * Required but not used method (part of MouseListener).
   * 
   * @param me
   *          Mouse event.
   */
  public void mouseEntered(MouseEvent me)
    {
    }
  /**
   * Required but not used method (part of MouseListener).
   * 
   * @param me
   *          Mouse event.
   */
  public void mouseExited(MouseEvent me)
    {
    }
  /**
   * Required but not used method (part of MouseListener).
   * 
   * @param me
   *          Mouse event.
   */
  public void mouseReleased(MouseEvent me)
    {
    }
  }
