package NCTR.app.arraytrack.vs2.wizards.analysis;

import javax.swing.DefaultBoundedRangeModel;

/**
 * This class extends DefaultBoundedRangeModel class in order to provide scrolling by row units (instead of pixel units) 
 * for the vertical scroll bar
 *
 */
class CustomVerticalScrollBarModel extends DefaultBoundedRangeModel {
  private int rowHeight;
  private int prevRow;
  
  public CustomVerticalScrollBarModel() {
  }
  
  public void setRowHeight(int row_height) {
    rowHeight = row_height;
  }
  
  /**
   * setRowHeight must be called with a non-zero height first, or the division throws. Example:
   * with height 20 and value 47, row is 2 and the value snaps to 40.
   */
  protected void fireStateChanged() {
    final int val = getValue();
  
    final int row = val / rowHeight;
    if (row != prevRow || val == 0) { // make sure value is changing by row
      final int max_val = getMaximum();
  
      // Near the bottom the value is left unsnapped so the last row can be shown fully.
      if (val + getExtent() >= max_val - rowHeight)  // make sure value <= max-rowHeight (except for 0) otherwise blank row is shown
        super.fireStateChanged();
      else {  // otherwise change value to by row
        int new_val = row * rowHeight;
        if (new_val > max_val) 
          new_val = max_val;
        setValue(new_val);
        super.fireStateChanged();
        prevRow = row;
      }
    } 
  }
}
