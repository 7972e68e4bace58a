package NCTR.database;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Vertical scroll bar model that snaps its value to whole rows.
 */
class CustomVerticalScrollBarModel extends DefaultBoundedRangeModel
{

    private int rowHeight;

    private int prevRow;

    public CustomVerticalScrollBarModel()
    {
    }

    public void setRowHeight (int row_height)
    {
	rowHeight = row_height;
    }

    // When the user drags the scroll bar or presses the arrows (buttons
    // that scroll by the small increment), this will be called to tell
    // other folks that changed position.
    protected void fireStateChanged()
    {
	int val = getValue();
	// rowHeight must be set to a nonzero value before the first change, or this divides by zero.
	// Example: height 16 and value 37 give row 2, which snaps to 32.
	int row = val / rowHeight;
	if (row != prevRow || val == 0)
	{
	    int max_val = getMaximum();
	    // Near the bottom the value is not snapped, so the last rows remain reachable.
	    if (val + getExtent() >= max_val - rowHeight)
	    {
		super.fireStateChanged();
	    }
	    else
	    {
		int new_val = row * rowHeight;
		if (new_val > max_val)
		    new_val = max_val;
		setValue (new_val);
		super.fireStateChanged();
		prevRow = row;
	    }
	}
    }

}
