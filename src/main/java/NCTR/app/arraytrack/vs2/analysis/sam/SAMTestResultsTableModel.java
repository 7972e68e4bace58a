package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.util.IntVector;
import NCTR.util.math.Common;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * A table model for displaying SAM test results with an arbitrary number of SpotGeneId columns and test result attribute columns. It
 * doesn't support changing the data in the table model or editing values.
 */
class SAMTestResultsTableModel extends AbstractTableModel
{
	/** SAM test results currently displayed in the table. */
	protected List<ISignificanceTestResult> filteredTestResults = new ArrayList<ISignificanceTestResult>();
	/** Names of SAM test results attributes to include in the table. */
	protected List<String> testResultAttributeNames;
	/**
	 * Formats numeric cells in US style with at most 4 fraction digits and no grouping, e.g.
	 * 1234.56789 becomes "1234.5679" and 0.5 stays "0.5".
	 */
	protected NumberFormat nFmt4;
	protected List<String> availableSpotGeneIdTypes;
	/** Current sorting column indices. */
	protected IntVector sortCixs;
	/** Current sorting directions for the corresponding columns in the <code>sortCixs</code> array. */
	protected IntVector sortDirections;

	/**
	 * Constructor.
	 * 
	 * @param testResultAttributeNames column name list
	 * @param available_geneid_types SpotGeneId types for which table columns will be created
	 */
	public SAMTestResultsTableModel(List<String> testResultAttributeNames, List<String> available_geneid_types)
	{
		this.testResultAttributeNames = testResultAttributeNames;
		sortCixs = new IntVector(5);
		sortDirections = new IntVector(5);

		nFmt4 = NumberFormat.getInstance(Locale.US);
		nFmt4.setMaximumFractionDigits(4);
		nFmt4.setGroupingUsed(false);

		// Copied, so later changes to the caller's list do not shift the column layout.
		availableSpotGeneIdTypes = new ArrayList<String>(available_geneid_types);
	}

	/**
	 * Returns the spot-gene ID types for which table columns will be created.
	 */
	public List<String> getSpotGeneIdTypes()
	{
		return availableSpotGeneIdTypes;
	}

	/**
	 * Sets test results to display.
	 * 
	 * @param add_sorting_if_none set to true to sort the table by p-value with ascending order initially if the current table sorting
	 * criteria is empty.
	 */
	public void setTestResults(List<ISignificanceTestResult> testResults, boolean add_sorting_if_none)
	{
		// Copied so that sorting reorders only this model's rows, never the caller's list.
		filteredTestResults = new ArrayList<ISignificanceTestResult>(testResults);
		//add default sorting (by p-values ascending)
		if (sortCixs.size() == 0 && add_sorting_if_none)
		{
			sortCixs.add(getPValueColumnIndex());
			sortDirections.add(1);
		}
		sort();
	}

	/**
	 * Returns test results currently being displayed. This method must be called after {@link #setTestResults(List, boolean)} method if
	 * the results are to be consistent.
	 */
	public List<ISignificanceTestResult> getTestResults()
	{
		return filteredTestResults;
	}
	
	/**
	 * Returns test result with specified index.
	 */
	public ISignificanceTestResult getTestResult(int row_ix)
	{
		return filteredTestResults.get(row_ix);
	}

	/**
	 * Returns index of the column displaying p-values.
	 */
	public int getPValueColumnIndex()
	{
		// The first attribute column follows the SpotGeneId columns, so this index is correct only
		// while the first attribute name is the p-value.
		return availableSpotGeneIdTypes.size();
	}

	/**
	 * Returns number of table rows (test results).
	 */
	public int getRowCount()
	{
		return filteredTestResults.size();
	}

	/**
	 * Returns number of table columns (SpotGeneIds + test result properties).
	 */
	public int getColumnCount()
	{
		return availableSpotGeneIdTypes.size() + testResultAttributeNames.size();
	}

	/**
	 * Returns string name of the specified column.
	 */
	public String getColumnName(int col_ix)
	{
		if (col_ix < availableSpotGeneIdTypes.size())
		{
			String spot_geneid_type = availableSpotGeneIdTypes.get(col_ix);
			return SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
		}
		return testResultAttributeNames.get(col_ix - availableSpotGeneIdTypes.size());
	}

	public Object getValueAt(int row_ix, int col_ix)
	{
		ISignificanceTestResult test_res = filteredTestResults.get(row_ix);
		return getFormattedValue(col_ix, test_res);
	}

	/**
	 * Returns String.class for all columns.
	 */
	public Class<?> getColumnClass(int col_ix)
	{
		return String.class;
	}
	
	/**
	 * Returns properly formatted value to be displayed at specified column for the given test result.
	 */
	protected String getFormattedValue(int col_ix, ISignificanceTestResult test_res)
	{
		Object val = getValue(col_ix, test_res);
		if (val == null)
			return null;
		
		if (val instanceof Number)
		{
			// Checked as a float, so NaN and infinite values show as an empty cell rather than
			// being formatted.
			if (!Common.isFiniteNum(((Number) val).floatValue()))
				return null;
			return nFmt4.format((Number) val);
		}

		return val.toString();
	}

	/**
	 * @return requested value or null if it doesn't exist
	 */
	protected Object getValue(int col_ix, ISignificanceTestResult test_res)
	{
		if (col_ix < availableSpotGeneIdTypes.size())
		{
			// Every test id must be a SpotGeneIds, or this cast throws.
			SpotGeneIds spot_gene_ids = (SpotGeneIds) test_res.getTestId();
			String spot_geneid_type = availableSpotGeneIdTypes.get(col_ix);
			return spot_gene_ids.get(spot_geneid_type);
		}
		String attr = testResultAttributeNames.get(col_ix - availableSpotGeneIdTypes.size());
		Object val = test_res.getValue(attr);
		return val;
	}

	/**
	 * Returns the sorting rank for the specified column among the columns with the criterion. 1, 2, 3, ..., -1 for no criterion.
	 */
	public int getSortRank(int col_ix)
	{
		int sort_ix = sortCixs.indexOf(col_ix);
		// Rank is 1-based: the primary criterion is 1, and -1 means the column is not sorted.
		return sort_ix == -1 ? -1 : sort_ix + 1;
	}

	/**
	 * Returns the sorting order for the specified column. 1 for ascending, -1 for descending and 0 for no order.
	 */
	public int getSortDirection(int col_ix)
	{
		int sort_ix = sortCixs.indexOf(col_ix);
		return sort_ix == -1 ? 0 : sortDirections.get(sort_ix);
	}

	/**
	 * Adds next sorting order for the specified column.
	 */
	public void nextSortingForColumn(int col_ix)
	{
		int cur_sort_dir;
		// Each call moves the column one step: unsorted, then ascending (added as the
		// lowest-priority criterion), then descending, then removed. The rows are not re-sorted
		// here; the caller must call sort().
		int cix_pos = sortCixs.indexOf(col_ix);
		if (cix_pos != -1)
		{
			cur_sort_dir = sortDirections.get(cix_pos);
			if (cur_sort_dir == -1)
			{
				sortCixs.removeAt(cix_pos);
				sortDirections.removeAt(cix_pos);
			}
			else
			{
				sortDirections.set(cix_pos, -1);
			}
		}
		else
		{
			sortCixs.add(col_ix);
			sortDirections.add(1);
		}
	}

	/**
	 * Sorts results by the specified column.
	 * 
	 * @param col_name column name
	 * @param sort_in_asc sort direction; set to true for ascending and false for descending
	 */
	public void sortByColumnWithName(String col_name, boolean sort_in_asc)
	{
		// Criteria are cleared first, so an unknown or null name leaves the table with no sorting.
		sortCixs.clear();
		sortDirections.clear();

		if (col_name == null)
			return;

		// The scan runs from the last column, so if two columns share a name, the later one is
		// used.
		for (int cix = getColumnCount() - 1; cix >= 0; cix--)
			if (getColumnName(cix).equals(col_name))
			{
				sortCixs.add(cix);
				sortDirections.add(sort_in_asc ? 1 : -1);
				sort();
				return;
			}

		throw new IllegalArgumentException("Column not found in test results table: " + col_name);
	}

	/**
	 * Sorts test results in a table by p-values in ascending order.
	 */
	public void sortByPValue()
	{
		// Only the criteria are replaced; the rows stay in place until sort() is called.
		sortCixs.clear();
		sortDirections.clear();
		sortCixs.add(getPValueColumnIndex());
		sortDirections.add(1);
	}

	/**
	 * Returns true if results are currently being sorted by p-values in ascending order.
	 */
	public boolean isSortingByPValues()
	{
		// Only the primary criterion is checked; any secondary criteria do not matter.
		if (sortCixs.size() > 0 && sortCixs.get(0) == getPValueColumnIndex() && sortDirections.get(0) == 1)
			return true;
		return false;
	}

	/**
	 * Sorts currently specified test results according to the current sorting criteria.
	 */
	public void sort()
	{
		if (sortCixs.size() > 0)
		{
			Comparator<ISignificanceTestResult> cmpr = new Comparator<ISignificanceTestResult>()
			{
				public int compare(ISignificanceTestResult test1, ISignificanceTestResult test2)
				{
					// Criteria are compared in list order, and a later one only breaks ties left
					// by earlier ones.
					for (int ix = 0; ix < sortCixs.size(); ix++)
					{
						int sort_cix = sortCixs.get(ix);
						int sort_dir = sortDirections.get(ix);
						Comparable val1 = (Comparable) getValue(sort_cix, test1);
						Comparable val2 = (Comparable) getValue(sort_cix, test2);
						int comparison;
						// Nulls rank after values before the direction is applied, so they come
						// last when ascending and first when descending.
						if (val1 == null)
						{
							if (val2 == null)
								comparison = 0;
							else
								comparison = 1;
						}
						else if (val2 == null)
							comparison = -1;
						else
							comparison = val1.compareTo(val2);

						if (comparison != 0)
							return comparison * sort_dir;
					}
					return 0;
				}

				public boolean equals(Object cmpr2)
				{
					if (this == cmpr2)
						return true;
					return false;
				}
			};
			// Collections.sort is stable, so rows that tie on every criterion keep their previous
			// order.
			Collections.sort(filteredTestResults, cmpr);
			fireTableDataChanged();
		}
	}
}
