package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.util.IntVector;
import NCTR.util.math.Common;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the test results of a two-way ANOVA analysis to determine 
 * significant genes related to the factors A, B and the interaction of A and B
 * (A*B). The test results can be sorted by one or more columns, and also by
 * p-values. The available spot gene ID types are displayed first, followed by
 * the attributes of the test results.
 */
class TestResultsTableModel extends AbstractTableModel {
    
    // test results before or after filtering
    protected List<ISignificanceTestResult> filteredTestResults;
    
    // names of test result attributes
    protected List<String> testResultAttributeNames;
    
    // number format for F and P values
    protected NumberFormat nFmt4;
    
    // list of spot gene ID types in the test results
    protected List<String> availableSpotGeneIdTypes;
    
    // attributes for which the test results are sorted, in order of ranking
    // contain column indexes and sorting directions
    protected IntVector sortCixs, sortDirections;
    
    /**
     * Source of selectedPID, which is read on every p-value column lookup and on every cell value.
     */
    protected TwowayANOVAResultPanel parent;
    
    /**
     * The attribute names are kept by reference. The ID types are copied, so later changes to the
     * caller's list don't alter the columns.
     */
    public TestResultsTableModel(List<String> attr_names, 
            List<String> available_geneid_types, TwowayANOVAResultPanel parent) {
        this.parent = parent;
        filteredTestResults = new ArrayList<ISignificanceTestResult>();
        testResultAttributeNames = attr_names;
        
        // These are parallel lists: entry i of sortDirections is the direction (1 or -1) of column
        // sortCixs[i], so every change must touch both.
        sortCixs = new IntVector(5);
        sortDirections = new IntVector(5);
        
        // Uses the default locale with grouping off and at most four fraction digits. For example,
        // 12345.67891 shows as 12345.6789 and 0.00003 shows as 0.
        nFmt4 = NumberFormat.getInstance();
        nFmt4.setMaximumFractionDigits(4);
        nFmt4.setGroupingUsed(false);
        
        availableSpotGeneIdTypes = 
                new ArrayList<String>(available_geneid_types);
    }
    
    /**
     * @return the spot gene ID types in the test results
     */
    public List<String> getSpotGeneIdTypes() {
        return availableSpotGeneIdTypes;
    }

    // public methods
    public void setTestResults(List<ISignificanceTestResult> test_results, 
            boolean add_sorting_if_none) {
        // Copied so that sorting reorders only this model's list, never the caller's.
        filteredTestResults = new ArrayList<ISignificanceTestResult>(test_results);
        // The default ascending p-value sort is added only when no sort column exists, so a sort
        // order the user already chose survives new results.
        if (sortCixs.size() == 0 && add_sorting_if_none) { 
            sortCixs.add(getPValueColumnIndex());
            sortDirections.add(1);
        }
        sort(); // sorts test results and populates the table
    }
    
    public List<ISignificanceTestResult> getTestResults() {
        return filteredTestResults;
    }
    
    /**
     * 
     * @param rix the row index in the test resutls table
     * @return the test result in the row 
     */
    public ISignificanceTestResult getTestResult(int rix) {
        return filteredTestResults.get(rix);
    }
    
    public int getPValueColumnIndex() {
        // Index size is the p (A) column, and size + k for k from 1 to 3 lands on attribute k - 1.
        // The attribute names must therefore start with p (B), p (A*B), p (Model) in that order.
        // Example: 2 ID types and selectedPID 2 give column 4, the second attribute.
        return availableSpotGeneIdTypes.size() + parent.selectedPID;
    }
    
    @Override
    public int getRowCount() {
        return filteredTestResults.size();
    }

    @Override
    public int getColumnCount() {
        // Column layout is the ID type columns, then the fixed p (A) column, then one column per
        // attribute name.
        return availableSpotGeneIdTypes.size() + 1 + testResultAttributeNames.size();
    }

    @Override
    public String getColumnName(int cix) {
        if (cix < availableSpotGeneIdTypes.size()) {
            String spot_geneid_type = availableSpotGeneIdTypes.get(cix);
            return SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
        }
        if (cix == availableSpotGeneIdTypes.size()) { // the p-value of factor A
            return TwowayANOVAResult.PVA;
        }
        return testResultAttributeNames.get(cix - 1 - availableSpotGeneIdTypes.size());           
    }
    
    @Override
    public Object getValueAt(int rix, int cix) {
        ISignificanceTestResult test_res = filteredTestResults.get(rix);            
        return getFormattedValue(cix, test_res);        
    }
    
    /**
     * 
     * @param cix the column index in the table
     * @return the class of the cells in this column, always String 
     */
    @Override
    public Class<?> getColumnClass(int cix) {
        return String.class;
    }

    /**
     * Obtains the value of the given column index as a string. Numbers are
     * formatted with at most four fraction digits; non-finite numbers give
     * null.
     * 
     * @param cix the column index in the table
     * @param test_res the test result in the row
     * @return the formatted value of the given column index in the test result object
     */
    protected String getFormattedValue(int cix, ISignificanceTestResult test_res) {
        Object val = getValue(cix, test_res);
        if (val == null) {
            return null;
        }
        if (val instanceof Number){
            // The check is made after narrowing to float, so NaN, infinities and doubles beyond
            // float range show as empty cells.
            if (!Common.isFiniteNum(((Number)val).floatValue())){
                return null;
            }
            return nFmt4.format((Number)val);
        }else{
            return val.toString();
        }
    }
    
    /**
     * 
     * @param cix the column index in the table
     * @param test_res the test result in the row
     * @return the value of the given column index in the test result object
     */
    protected Object getValue(int cix, ISignificanceTestResult test_res) {
        // Sets the shared static active p value on every read, so each result's getPValue follows
        // the panel's current choice.
        TwowayANOVAResult.setActiveP(parent.selectedPID);
        if (cix < availableSpotGeneIdTypes.size()) {
            // Test IDs must be SpotGeneIds here, or this cast throws ClassCastException.
            SpotGeneIds spot_gene_ids = (SpotGeneIds)test_res.getTestId();
            String spot_geneid_type = availableSpotGeneIdTypes.get(cix);
            return spot_gene_ids.get(spot_geneid_type);
        }
        if (cix == availableSpotGeneIdTypes.size()) { // the p-value of factor A
            return test_res.getValue(TwowayANOVAResult.PVA);
        }
        String attr = testResultAttributeNames.get(cix - 1 - availableSpotGeneIdTypes.size());
        // TwowayANOVAResult matches attribute names by identity, so these must be the same String
        // instances as its constants.
        Object val = test_res.getValue(attr);
        return val;
    }
    
    /**
     * 
     * @param cix the column index in the table
     * @return the position with regards to sorting of this column, 1 being 
     * first sort column; -1 if not sorted    
     */
    public int getSortRank(int cix) {
        int sort_ix = sortCixs.indexOf(cix);
        return sort_ix == -1 ? -1 : sort_ix + 1;
    }
    
    /**
     *
     * @param cix the column index in the table
     * @return the sorting direction of this column, 1 for ascending, -1 for
     * descending, 0 if not sorted
     */
    public int getSortDirection(int cix) {
        int sort_ix = sortCixs.indexOf(cix);
        return sort_ix == -1 ? 0 : sortDirections.get(sort_ix);
    }
    
    /**
     * Next sorting order for the given column: an unsorted column becomes
     * ascending, an ascending column becomes descending, and a descending
     * column is no longer sorted.
     * 
     * @param cix the column index in the table
     */
    public void nextSortingForColumn(int cix) {
        // This only changes the sort keys; sort() must be called afterwards to reorder the rows. A
        // newly sorted column gets the lowest rank, and removing a column moves every later column
        // up one rank.
        int cix_pos = sortCixs.indexOf(cix);
        if (cix_pos != -1) {            
            int cur_sort_dir = sortDirections.get(cix_pos);
            if (cur_sort_dir == -1) {
                sortCixs.removeAt(cix_pos);
                sortDirections.removeAt(cix_pos);                
            } else {
                sortDirections.set(cix_pos, -1);
            }
        } else {
            sortCixs.add(cix);
            sortDirections.add(1);
        }
    }
    
    /**  
     * Determine column index of column with name <code>col_name</code> and 
     * sort ascending (<code>asc</code> is <code>true</code>) or descending
     * ({@code asc} is {@code false}) given this column as a single sort column.
     * 
     * @param col_name the name of the column by which the results are to be sorted
     * @param asc whether the table is sorted ascending ({@code true}) or
     * descending ({@code false})
     */
    public void sortByColumnWithName(String col_name, boolean asc) {
        // The keys are cleared first. A null name leaves the table unsorted without reordering or
        // notifying. An unknown name throws with the keys already cleared.
        sortCixs.clear();
        sortDirections.clear();
        if (col_name == null) {
            return;
        }
        // The search runs from the last column, so with duplicate names the rightmost column wins.
        for (int cix = getColumnCount()-1; cix >= 0; --cix) {    
            if (getColumnName(cix).equals(col_name)) {
                sortCixs.add(cix);
                sortDirections.add(asc ? 1 : -1);
                sort();
                return;
            }
        }
        throw new IllegalArgumentException("Column not found in test results table: " + col_name);                        
    }
    
    /**
     * Sort by the p-value column.
     */
    public void sortByPValue(){
        sortCixs.clear();
        sortDirections.clear();
        // As in nextSortingForColumn, rows are not reordered until sort() runs.
        sortCixs.add(getPValueColumnIndex());
        sortDirections.add(1);
    }
    
    /**
     * @return whether the test results table is sorted by p-value
     */
    public boolean isSortingByPValues(){
        // True only when p value is the primary key and sorts ascending; lower-ranked keys are
        // ignored.
        if (sortCixs.size() > 0 && 
                sortCixs.get(0) == getPValueColumnIndex() && 
                sortDirections.get(0) == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Sort the test results by the sort columns and notify the table that
     * its data changed.
     */
    public void sort() {
        // With no sort columns, rows keep their order and no change is fired.
        if (sortCixs.size() > 0) {
            Comparator<ISignificanceTestResult> cmpr = new Comparator<ISignificanceTestResult>(){
                @Override
                public int compare(ISignificanceTestResult test1, ISignificanceTestResult test2) {
                    for (int ix = 0; ix < sortCixs.size(); ++ix) {
                        int sort_cix = sortCixs.get(ix);
                        int sort_dir = sortDirections.get(ix);                    
                        // Values in one column must be mutually comparable; mixing types there
                        // throws ClassCastException.
                        Comparable val1 = (Comparable)getValue(sort_cix, test1);
                        Comparable val2 = (Comparable)getValue(sort_cix, test2);                     
                        int comparison = 0;
                        // Nulls order after non-null values before the direction is applied. They
                        // therefore go last when ascending and first when descending.
                        if (val1 == null) {
                            if (val2 == null) {
                                comparison = 0;
                            } else {
                                comparison = 1;
                            }
                        } else if (val2 == null) {
                            comparison = -1;
                        } else {
                            comparison = val1.compareTo(val2);
                        }
                        if (comparison != 0) {
                            return comparison * sort_dir;
                        } 
                    }
                    // Ties on all keys return 0. Collections.sort is stable, so tied rows keep
                    // their previous order.
                    return 0;
                }
                @Override
                public boolean equals(Object cmpr2){
                    // equal only to itself
                    if(this == cmpr2) 
                        return true;
                    else 
                        return false;
                }
            };
            Collections.sort(filteredTestResults, cmpr);
            fireTableDataChanged();
        }
    }  
}
