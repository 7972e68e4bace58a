/*
 * Declares the contract for a Swing table model whose rows come from a database table or a
 * free-form query. Besides the usual table-model methods, it covers sorting, filtering, paging,
 * query control, writing rows back to the database, and calculated or dynamic columns. It holds no
 * state and implements nothing, so subclasses supply every method. Rows are addressed by data row
 * index, and query-by-example rows, insert rows and data rows are told apart through index-range
 * and row-kind methods. Several column-reshaping methods declare QueryInProgressException.
 */
package NCTR.database;

import NCTR.util.IntVector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/** AbstractTableModel backed by a database table or query.
 */
public abstract class DatabaseTableModel extends AbstractTableModel
{
  /**
   * The two kinds of source, reported by getDataSourceType.
   */
  public enum DataSourceType { TABLE_DATASOURCE, FREEFORM_QUERY_DATASOURCE }

  public abstract String               getPrimaryTableName();
  public abstract String               getPrimaryTableAlias();

  public abstract DataSourceType       getDataSourceType();

  public abstract int                  getOptions();

  public abstract ConnectAbility       getConnectAbility();

  /**
   * Takes column indexes and their ascending/descending codes as two IntVectors, named as parallel
   * lists.
   */
  public abstract void                setOrderByColumns( final IntVector col_ixs, final IntVector asc_desc_codes);
  public abstract void                setSortingForColumn(int col_ix, int asc_desc_code);
  public abstract int                 getSortingForColumn(final int col_ix);
  public abstract int                 getNumberOfSortColumns();
  public abstract int                 getSortRankForColumn(final int col_ix);
  /**
   * Filters are kept per column index as strings, with an optional separate description through
   * the three-argument setFilter.
   */
  public abstract String              getFilter(int col_ix);
  public abstract String              getFilterDescription(final int col_ix);
  public abstract void                setFilter( final int col_ix, final String filter);
  public abstract void                setFilter( final int col_ix, final String filter, final String desc);
  public abstract String              getQbeFilter();
  public abstract String              getQbeFilterDescription();
  /**
   * Builds and returns a filter string from a set of values for one column; toInclude chooses
   * between keeping and excluding them. Declares SQLException.
   */
  public abstract String              createAlternativesFilter( final int col_ix, final Set<String> filter_values,
                                               boolean toInclude) throws SQLException;
  /**
   * launchQuery returns nothing, while doQueryAndWaitForCompletion is named as the blocking form;
   * stopQuery takes a flag for whether to block until stopped.
   */
  public abstract void                launchQuery();
  public abstract void                stopQuery(boolean blockTillDone);
  public abstract void                doQueryAndWaitForCompletion();
  /**
   * Both paging methods return a boolean.
   */
  public abstract boolean             nextPage();
  public abstract boolean             previousPage();
  public abstract boolean             isQueryInProgress();
  public abstract void                addQueryListener(QueryListener ql);
  public abstract void                removeQueryListener(QueryListener ql);
  public abstract String              getCompleteQueryString();
  public abstract String              getLastCompletedSQLQuery();

  /**
   * doDelete and doInserts take a Connection from the caller, while both doUpdate overloads take
   * none.
   */
  public abstract void                doDelete( final int row_ix, final Connection conn) throws SQLException;
  public abstract void                doInserts( final int[] row_ixs_to_insert, final Connection conn)
                                                                              throws SQLException;
  public abstract void                doUpdate( final int data_rix) throws SQLException;
  public abstract void                doUpdate( final int data_rix, final int col_ix)
                                                               throws SQLException;
  /**
   * Three lookups from a name to a column index: exact, case-insensitive, and by field name.
   */
  public abstract int                 getColumnIndex( final String col_name);
  public abstract int                 getColumnIndexIgnoreCase( final String col_name);
  public abstract int                 getColumnIndexForFieldName( final String fname);
  /**
   * getRawValueAt returns an Object, while getSQLStringValueAt returns a String for the same row
   * and column.
   */
  public abstract Object              getRawValueAt( final int row_ix, final int col_ix);
  public abstract String              getSQLStringValueAt( final int row_ix, final int col_ix);
  public abstract String              getSQLExpression(final int col_ix);
  /**
   * Takes the row indexes in an IntVector and returns a TableRecordIdentifiers.
   */
  public abstract TableRecordIdentifiers getRecordIdentifiers(final IntVector rows_to_delete);
  public abstract Field               getField( final int col_ix);
  public abstract String              getColumnSQLExpression( final int col_ix);
  public abstract IntVector           getKeyColumns();
  /**
   * Lookup columns are described per column by their table, foreign alias and display fields.
   */
  public abstract boolean             isLookupColumn( final int col_ix);
  public abstract String              getLookupTable( final int col_ix);
  public abstract String              getForeignTableAlias( final int col_ix);
  public abstract String[]            getDisplayFieldsForReferencedTable( final int col_ix);
  public abstract String              buildForeignValueExpression( final String owner_col,
                                               final String[] src_value_fields,
                                               final String dest_key_col);
  public abstract int                 getPageSize();
  public abstract void                setPageSize(final int page_size);
  /**
   * Row-kind tests, one per kind, each taking a data row index.
   */
  public abstract boolean             isQbeRow(final int data_rix);
  public abstract boolean             isInsertRow(final int data_rix);
  public abstract boolean             isDataRow(final int data_rix);
  public abstract int                 getNumberOfFilterLevels();
  public abstract int                 getNumberOfQbeRows();
  public abstract int                 getNumberOfInsertRows();
  public abstract void                setNumberOfQbeRows(final int num_qbe_rows);
  public abstract void                setNumberOfInsertRows(final int num_insert_rows);
  public abstract int                 addQbeRow();
  public abstract void                removeQbeRow( final int data_rix);
  public abstract int                 addInsertRow();
  public abstract void                setInsertRowDefaultValue( final int col_ix,
                                                                final Object default_value);
  public abstract void                clearInsertRowDefaultValues();
  public abstract void                removeInsertRow( final int data_rix);
  public abstract String              getQbeRowOperator( final int data_rix);
  public abstract void                setQbeRowOperator( final int data_rix, final String operator);
  public abstract String[]            getPossibleQbeRowOperators();
  /**
   * First and last index getters for each of the three row kinds.
   */
  public abstract int                 getFirstDataRowIndex();
  public abstract int                 getLastDataRowIndex();
  public abstract int                 getFirstQbeRowIndex();
  public abstract int                 getLastQbeRowIndex();
  public abstract int                 getFirstInsertRowIndex();
  public abstract int                 getLastInsertRowIndex();
  /**
   * Row numbers and totals are long, matching the long first row number kept by DataLoadingTask.
   */
  public abstract long                getFirstRowNumberInResultSet();
  public abstract boolean             getShouldCountTotalRecordsInResultSet();
  public abstract void                setShouldCountTotalRecordsInResultSet( final boolean should_count);
  public abstract long              totalRecordsInResultSet();
  /**
   * Declares QueryInProgressException.
   */
  public abstract void                launchResultsCountingQueryAsync()
                                               throws QueryInProgressException;
  /**
   * Same name and type as the DataLoadingTask getter.
   */
  public abstract boolean             moreRecordsMaybeAvailableOnNextPage();
  public abstract boolean             isRowEmpty( final int data_rix);
  public abstract void                clearRow( final int data_rix);
  /**
   * Returns an int and takes a name, an SQL expression and a JDBC column type; declares
   * QueryInProgressException.
   */
  public abstract int                 addCalculatedColumn( final String colname,
                                               final String sql_expr, final int jdbc_col_type)
                                               throws QueryInProgressException;
  /**
   * Returns an IntVector for the named fields; declares DynamicFieldException and
   * QueryInProgressException.
   */
  public abstract IntVector           addDynamicFieldColumns(
                                               final List<String> field_names)
                                               throws DynamicFieldException,
                                                      QueryInProgressException;
  public abstract void                rebuildDynamicFieldColumns() throws DynamicFieldException,
                                                                         QueryInProgressException;
  public abstract List<String>        getDynamicFieldNames();
  public abstract DynamicFieldsLocator getDynamicFieldsLocator();
  public abstract boolean isNumericStringValued( final int col_ix);
  /**
   * Takes a new query string together with dynamic field names; declares QueryInProgressException
   * and SQLException.
   */
  public abstract void                reInitializeWithQuery( final String new_query,
                                               final List<String> dyn_field_names)
                                               throws QueryInProgressException, SQLException;
  public abstract void setHint(String hint);
}
