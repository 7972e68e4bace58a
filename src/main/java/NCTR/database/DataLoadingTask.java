/*
 * Loads one page of rows, each an Object array with one entry per Field, either by running an SQL
 * query on a new statement or by continuing from a result set left open by an earlier load. doWork
 * does the loading. It moves the cursor back for a previous page, then reads at most pageSize rows
 * and checks for interruption every 50 rows. It keeps any exception in loadingException instead of
 * throwing it. Callers read the results through the getters once loading finishes.
 * setReleaseDatabaseResourcesUponCompletion closes the result set and its statement only after
 * that point.
 */
package NCTR.database;

import NCTR.util.AsyncAction;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class DataLoadingTask extends AsyncAction
{
  /**
   * Non-null only when built with the query constructor; doWork then executes it instead of
   * reusing resultSet.
   */
  private String sqlQuery;
  private ConnectAbility connectAbility;
  private boolean allowBackPaging;
  private boolean countTotalRecordsInResultSet;
  private String pageDirection;
  /**
   * Row count of the page shown before a backward move; used only when the cursor is past the last
   * row.
   */
  private int prevNumDataRcds;

  private ResultSet resultSet;
  public  int         queryId;
  private Field[]     fieldInfo;

  private int          pageSize;
  private List<Object[]> pageData;
  private Exception loadingException;
  private long firstRowNumInPageData;
  private boolean wasInterrupted;
  private boolean moreRecordsMaybeAvailableOnNextPage;
  private boolean readDateColumnsAsTimestamps;

  private static final int CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS = 50;

  /** Constructor (next page).
   */
  public DataLoadingTask( final String sql, final ConnectAbility                 conn_ability,
                          final int        page_size,            final Field[] field_info,
                          final boolean allow_back_paging, final boolean count_total_result_set_records,
                          final int        query_id,             final boolean is_oracle_driver)
  {
    super();
    sqlQuery  = sql;
    countTotalRecordsInResultSet = count_total_result_set_records;
    connectAbility = conn_ability;
    pageSize  = page_size;
    fieldInfo = field_info;
    allowBackPaging       = allow_back_paging;
    readDateColumnsAsTimestamps  = is_oracle_driver;
    queryId   = query_id;
    pageDirection = "next page";
    // Integer.MAX_VALUE marks an unbounded page, and adding 100 to it would overflow to a negative
    // capacity that ArrayList rejects, so 500 is used instead.
    pageData = new ArrayList(pageSize != Integer.MAX_VALUE ? pageSize+100 : 500);
  }

  /** Constructor (loading from an already open result set).
   */
  public DataLoadingTask( final String loading_dir, final ResultSet rs,
                          final int prev_num_data_rcds,
                          final int page_size, final Field[] field_info,
                          final int query_id, final boolean is_oracle_driver)
  {
    super();
    pageDirection  = loading_dir;
    prevNumDataRcds = prev_num_data_rcds;
    resultSet      = rs;
    pageSize       = page_size;
    fieldInfo      = field_info;
    queryId        = query_id;
    readDateColumnsAsTimestamps  = is_oracle_driver;
    // Counting is left off here, since this constructor continues an open result set rather than
    // running a query.
    countTotalRecordsInResultSet = false;
    pageData = new ArrayList(pageSize != Integer.MAX_VALUE ? pageSize+100 : 500);
  }

  //-----------------------------------------------------------------------------
  /** The main driver of this class that does the loading of the data.
   *  The resultSet returned by conn.createStatement() is not scrollable.
   *  We need a scrollable version to enable going back a page.
   */
  public void doWork()
  {
    // Every exception, including SQLException from positioning or reading, ends up in
    // loadingException, so callers must check it; pageData keeps any rows read before the failure.
    try {
      if (sqlQuery != null)
      {
        // The fetch size of 500 is a hint to the driver for rows fetched per round trip.
        resultSet = createStatementForLoadingData().executeQuery(sqlQuery);
        resultSet.setFetchSize(500);

      }
      else if (pageDirection == "prev page")
      {
        // For an unbounded page the whole result set is reread from the start.
        if (pageSize == Integer.MAX_VALUE)
          resultSet.beforeFirst();
        else if (! resultSet.isBeforeFirst())
        {
          if (resultSet.isAfterLast())
          {
             // last() lands on the final row, and moving back by the previous page's rows plus one
             // page leaves the cursor just before the wanted page. Example: 230 rows, pageSize
             // 100, previous page 201-230 (30 rows): relative(-130) reaches row 100, so next()
             // reads 101-200.
             if (resultSet.last())
               resultSet.relative(-prevNumDataRcds-pageSize);
          }
          else
          {
            // After a full page the cursor sits on that page's last row, so backing two pages
            // starts one page earlier. Example: current page 201-300, relative(-200) reaches row
            // 100 and rows 101-200 are read.
            resultSet.relative(-2*pageSize);
          }
        }

        resultSet.setFetchSize(500);
      }

      // next() advances before the first read, so the first loaded row is one past the cursor; a
      // cursor before the first row gives 1.
      firstRowNumInPageData = resultSet.getRow() + 1;
      // getRow returns 0 for no current row.
      int cur_row_ix=0, cur_col_ix;
      final int PAST_PAGE_RIX = (pageSize != Integer.MAX_VALUE)
                                     ? pageSize : Integer.MAX_VALUE;
      final int NUM_COLS = fieldInfo.length;
      Object  cur_val, cur_row[];

      // An interrupt raised before the loop stops it before any row is read.
      wasInterrupted = Thread.interrupted();
      // Clears the interrupt flag of the current thread
      while (! wasInterrupted && cur_row_ix < PAST_PAGE_RIX && resultSet.next())
      {
        // Tested only on rows 0, 50, 100 and so on; when set, the current row is still read and
        // the loop ends at its next condition check.
        if (cur_row_ix % CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS == 0 &&
            Thread.interrupted())
        {
          wasInterrupted = true;
        }

        cur_row = new Object[NUM_COLS];
        for (cur_col_ix=0; cur_col_ix < NUM_COLS; cur_col_ix++)
        {
          // With this flag, which is set from is_oracle_driver, DATE columns are read as
          // Timestamp, which keeps the time of day.
          if (fieldInfo[cur_col_ix].jdbcType() == Types.DATE &&
              readDateColumnsAsTimestamps)
          {
            cur_val = resultSet.getTimestamp(cur_col_ix+1);
          }
          else
          {
            cur_val = resultSet.getObject(cur_col_ix+1);
          }

          // Non-null BLOBs are wrapped; a null stays null.
          if (fieldInfo[cur_col_ix].jdbcType() == Types.BLOB && cur_val != null)
            cur_val = new BlobCellValue((Blob) cur_val);

          cur_row[cur_col_ix] = cur_val;
        }
        pageData.add(cur_row);
        // The row limit is tested before next(), so after a full page the cursor stays on the last
        // row read, which the backward move depends on.
        cur_row_ix++;
      }
      // After a full page the cursor is not past the end even if no rows follow, hence only
      // "maybe".
      moreRecordsMaybeAvailableOnNextPage = ! resultSet.isAfterLast();
    } catch (Exception e) {  loadingException = e;  }
  }

  /**
   * The backward move calls beforeFirst, last and relative, which need a scroll-insensitive
   * statement; the default statement is forward-only.
   */
  protected Statement createStatementForLoadingData() throws SQLException
  {
    Statement stmt;
    if (allowBackPaging)
    {
      stmt = connectAbility.getConnection().createStatement(
                          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    else
    {
      stmt = connectAbility.getConnection().createStatement();
    }

    return stmt;
  }

  /** Closes the result set and its statement once the loading has completed,
    * waiting on a separate thread if the loading is still running.
    */
  public void setReleaseDatabaseResourcesUponCompletion()
  {
    Runnable resource_releaser = new Runnable()
    {
      public void run()
      {
        try {
          // Blocks until loading ends so the result set is not closed while doWork still reads it.
          waitForCompletion();
          if (resultSet != null)
          {
            // The statement is taken before closing, since getStatement fails on a closed result
            // set.
            final Statement stmt = resultSet.getStatement();
            resultSet.close();
            if (stmt != null)
              stmt.close();
          }
        } catch (SQLException se) {
          System.err.println("While trying to release database resources in data loader: "+se);
        }
      }

    };

    // If the loading thread has ended, resources are released at once on the calling thread;
    // otherwise a new thread does the waiting, so the caller never blocks.
    if (! getThread().isAlive())
      resource_releaser.run();
    else
      (new Thread(resource_releaser)).start();
  }

  // gettors
  public List<Object[]> pageData() {  return  pageData; }

  public String executedQuery()                  {  return sqlQuery;            }
  public int    queryId()                        {  return queryId;             }
  public ResultSet   processedResultSet()              {  return resultSet;           }
  public Exception loadingException()           {  return loadingException;    }
  public long   firstRowNumInPageData()          {  return firstRowNumInPageData; }
  public boolean  wasInterrupted()                 {  return wasInterrupted;      }
  public boolean moreRecordsMaybeAvailableOnNextPage() {  return moreRecordsMaybeAvailableOnNextPage; }
  public boolean countTotalRecordsInResultSet()    {  return countTotalRecordsInResultSet;        }
  public String pageDirection()                    {  return pageDirection;       }
}
