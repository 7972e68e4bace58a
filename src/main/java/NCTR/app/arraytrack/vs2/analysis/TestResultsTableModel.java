package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.util.IntVector;
import NCTR.util.math.Common;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class TestResultsTableModel extends AbstractTableModel
{
	// Variables
	protected List<ISignificanceTestResult> filteredTestResults = new ArrayList<ISignificanceTestResult>();
	protected List<String> testResultAttributeNames;
	protected NumberFormat nFmt4;
	protected List<String> availableSpotGeneIdTypes;
	protected IntVector sortCixs;
	protected IntVector sortDirections;
	
	// ******************************************************************************************************
	// Constructor
	// ******************************************************************************************************
	/**
	 * 
	 * @param attr_names - the names of the attributes whose values to display in the table
	 */
	public TestResultsTableModel(List<String> attr_names, List<String> available_geneid_types)
	{
		this(attr_names, available_geneid_types, 4);
	}

	/**
	 * 
	 * @param attr_names - the names of the attributes whose values to display in the table
	 * @param maxFractionDigits - the max fraction digits to use in formatting numbers
	 */
	public TestResultsTableModel(List<String> attr_names, List<String> available_geneid_types, int maxFractionDigits)
	{
		// attr_names is kept by reference, while the gene id types are copied.
		testResultAttributeNames = attr_names;
		sortCixs = new IntVector(5);
		sortDirections = new IntVector(5);
		nFmt4 = NumberFormat.getInstance();
		// Formatting uses the default locale and no grouping separators. With 4 digits,
		// 12345.678912 prints as "12345.6789".
		nFmt4.setMaximumFractionDigits(maxFractionDigits);
		nFmt4.setGroupingUsed(false);
		availableSpotGeneIdTypes = new ArrayList<String>(available_geneid_types);
	}

	// ******************************************************************************************************
	// TableModel implementation
	// ******************************************************************************************************
	public List<String> getSpotGeneIdTypes()
	{
		// This returns the internal list, which drives the column layout and the P column index.
		return availableSpotGeneIdTypes;
	}
	
	public void setTestResults(List<ISignificanceTestResult> test_results, boolean add_sorting_if_none)
	{
		filteredTestResults = new ArrayList<ISignificanceTestResult>(test_results); // copy so that any sorting doesn't disturb the original list
		
		// Set the default sort order if none already exists
		if (sortCixs.size() == 0 && add_sorting_if_none)
		{
			sortCixs.add(getPValueColumnIndex());
			sortDirections.add(1);
		}
		
		sort(); // note - this fires a fireTableDataChanged() event
	}
	

	public List<ISignificanceTestResult> getTestResults()
	{
		return filteredTestResults;
	}

	public ISignificanceTestResult getTestResult(int rix)
	{
		return filteredTestResults.get(rix);
	}

	public int getPValueColumnIndex()
	{
		// Return display index
		return availableSpotGeneIdTypes.size();
	}    	
	
	@Override
	public int getRowCount() 
	{
		return filteredTestResults.size();
	}

	@Override
	public int getColumnCount() 
	{
		// Columns are laid out as gene id types first, then the P column, then the attributes.
		// With 2 id types and 3 attributes this gives 6 columns, and attribute index 1 sits at
		// column 4.
		return availableSpotGeneIdTypes.size() + 1 + testResultAttributeNames.size();
	}

	@Override
	public String getColumnName(int cix)
	{
		if ( cix < availableSpotGeneIdTypes.size() )
		{
			final String spot_geneid_type = availableSpotGeneIdTypes.get(cix);
			return SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
		}
		else if ( cix == availableSpotGeneIdTypes.size() )
		{
			return "P";
		}
		else
		{
			return testResultAttributeNames.get(cix - 1 - availableSpotGeneIdTypes.size());
		}
	}

	@Override
	public Object getValueAt(int rix, int cix)
	{
		final ISignificanceTestResult test_res = filteredTestResults.get(rix);
		
		return getFormattedValue(cix, test_res);
	}

	@Override
	public Class<?> getColumnClass(int cix)
	{
		// Every cell is rendered as a String. Ordering comes from sort(), not from the column
		// class.
		return String.class;
	}

	// ******************************************************************************************************
	// Utility methods
	// ******************************************************************************************************
	/**
	 * 
	 * @param cix
	 * @param test_res
	 * @return formatted value
	 */
	protected String getFormattedValue(int cix, ISignificanceTestResult test_res)
	{
		Object val = getValue(cix, test_res);
		if (val == null)
			return null;
		else if (val instanceof Number)
		{
			// Going through floatValue means a double beyond float range becomes infinite and is
			// shown blank, just as NaN and infinity are.
			if (!Common.isFiniteNum(((Number)val).floatValue()))
				return null;
			return nFmt4.format((Number)val);
		}
		else
			return val.toString();
	}

	/**
	 * 
	 * @param cix
	 * @param test_res
	 * @return value at the given column for the specified TestResult object
	 */
	protected Object getValue(int cix, ISignificanceTestResult test_res)
	{
		// Column to get the value of, based on the column index
		if ( cix < availableSpotGeneIdTypes.size() )
		{
			// The test id must be a SpotGeneIds, or this cast throws.
			final SpotGeneIds spot_gene_ids = (SpotGeneIds)test_res.getTestId();
			final String spot_geneid_type = availableSpotGeneIdTypes.get(cix);
			return spot_gene_ids.get(spot_geneid_type);
		}
		else if (cix == availableSpotGeneIdTypes.size())
		{
			return new Float(test_res.getPValue());
		}
		else
		{
			final String attr = testResultAttributeNames.get(cix - 1 - availableSpotGeneIdTypes.size());
			Object val = test_res.getValue(attr);
			return val;
		}
	}	

	// ******************************************************************************************************
	// Sort-related methods
	// ******************************************************************************************************
	/**
	 * Get the rank of sort for this column, if any; otherwise return -1
	 * 
	 * @param cix
	 * @return the rank of sort for this column, if any; otherwise return -1
	 */
	public int getSortRank(int cix)
	{
		final int sort_ix = sortCixs.indexOf(cix);
		return sort_ix == -1? -1: (sort_ix + 1);
	}

	/**
	 * Get the direction the specified column is sorted on (ascending = +1; descending = -1); returns 0 if column not sorted on
	 * 
	 * @param cix
	 * @return the direction the specified column is sorted on (ascending = +1; descending = -1); 0 if column not sorted on
	 */
	public int getSortDirection(int cix)
	{
		final int sort_ix = sortCixs.indexOf(cix);
		return sort_ix == -1? 0: sortDirections.get(sort_ix);
	}
	
	/**
	 * Set the next sorting for the specified column.
	 * This method simulates the standard sorting behavior of an Excel table, i.e. first click => sort ascending;
	 * second click => sort descending; third click => remove sorting on this column.
	 * 
	 * @param cix
	 */
	public void nextSortingForColumn(int cix)
	{
		// This only changes the sort keys. The caller must call sort() to reorder rows and refresh
		// the table.
		final int cix_pos = sortCixs.indexOf(cix); // get position of sorting that has been applied to this column (if any)
		if (cix_pos != -1) // exists
		{
			final int cur_sort_dir = sortDirections.get(cix_pos); // get direction of sorting on this column
			if (cur_sort_dir == -1)
			{
				// Remove this sorting for this column; other existing sorts remain intact
				sortCixs.removeAt(cix_pos);
				sortDirections.removeAt(cix_pos);
			}
			else // sort order is ascending, so set it to descending
			{
				sortDirections.set(cix_pos, -1);
			}
		}
		else // column doesn't already have a sort, so sort on this field (ascending)
		{
			sortCixs.add(cix);
			sortDirections.add(1);
		}
	}
	
	/**
	 * 
	 * @param col_name
	 * @param asc
	 */
	public void sortByColumnWithName(String col_name, boolean asc)
	{
		// Clear current sorts
		sortCixs.clear();
		sortDirections.clear();
		
		if (col_name == null)
			return;
		
		// Find the column
		for (int cix = getColumnCount() - 1; cix >= 0; cix--)
		{
			// The search runs from the last column down, so if several columns share a name, the
			// highest index is used.
			if (getColumnName(cix).equals(col_name))
			{
				sortCixs.add(cix);
				sortDirections.add(asc? 1: -1);
				sort();
				return;
			}
		}
		
		throw new IllegalArgumentException("Column not found in test results table: " + col_name);
	}
	
	/**
	 * 
	 */
	public void sortByPValue()
	{
		// Clear current sorts
		sortCixs.clear();
		sortDirections.clear();
		
		// Like nextSortingForColumn, this does not call sort().
		sortCixs.add(getPValueColumnIndex());
		sortDirections.add(1);
	}
	
	/**
	 * 
	 * @return boolean
	 */
	public boolean isSortingByPValues()
	{
		// Only true when the P column is the first key and is ascending. Later keys are not
		// checked.
		return sortCixs.size() > 0 && sortCixs.get(0) == getPValueColumnIndex() && sortDirections.get(0) == 1 ? true: false;
	}

	/**
	 * Sort the test results based on the input criteria (sort columns and directions).
	 */
	public void sort()
	{
		// With no sort keys, nothing is sorted and no table event is fired, including from
		// setTestResults.
		if (sortCixs.size() > 0)
		{
			Comparator<ISignificanceTestResult> cmpr = new Comparator<ISignificanceTestResult>()
			{
				@Override
				public int compare(ISignificanceTestResult test1, ISignificanceTestResult test2)
				{
					// Keys are applied in rank order, and a later key only breaks ties left by
					// earlier ones. sortCixs and sortDirections are parallel lists and must always
					// be the same length.
					for (int ix = 0; ix < sortCixs.size(); ix++)
					{
						final int sort_cix = sortCixs.get(ix); // get column to sort on
						final int sort_dir = sortDirections.get(ix); // get direction to sort on
				  
						// Every column used as a sort key must yield values that are Comparable
						// with each other. The P column yields Float, and Float.compareTo ranks
						// NaN above every number.
						@SuppressWarnings("unchecked")
						final Comparable val1 = (Comparable)getValue(sort_cix, test1);
						@SuppressWarnings("unchecked")
						final Comparable val2 = (Comparable)getValue(sort_cix, test2);
				        
						int comparison;
						if (val1 == null)
						{
							if (val2 == null)
								comparison = 0;
							else // val1 is null, val2 is not
								comparison = 1;
						}
						else // val1 is not null
						{
							if (val2 == null)
								comparison = -1;
							else // neither val1 nor val2 is null
								comparison = val1.compareTo(val2);
						}
						
						if (comparison != 0)
							return comparison * sort_dir;
					}

					return 0;
				}
	    	  
				@Override
				public boolean equals(Object cmpr2)
				{
					if (this == cmpr2)
					{
						return true;
					}
					return false;
				}
			};
	    	  
			Collections.sort(filteredTestResults, cmpr);
			fireTableDataChanged();
		}
	}		
}
