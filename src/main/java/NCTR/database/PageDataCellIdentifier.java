package NCTR.database;

/** Class for uniquely identifying an entry in 
	 *	PageModel.pageDataRows and PageModel.origPageVals;
	 */
class PageDataCellIdentifier
{
	public Object[] rowRef;
	public int cix;

	public PageDataCellIdentifier(Object[] row_ref, int col_ix)
	{
		rowRef = row_ref;
		cix = col_ix;
	} // constructor

	/**
	 * Keyed on the identity of the row array plus the column, not on the row's contents, so rows
	 * with equal values stay distinct.
	 */
	public int hashCode()
	{
		return rowRef.hashCode() + cix;
	} // hashCode()

	public boolean equals(Object o)
	{
		PageDataCellIdentifier other = (PageDataCellIdentifier) o;
		if ((other.rowRef == rowRef) && (other.cix == cix))
		{
			return true;
		}
		else
		{
			return false;
		}
	} // equals

} // end class PageDataCellIdentifier
