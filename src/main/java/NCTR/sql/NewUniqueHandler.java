package NCTR.sql;

import java.sql.SQLException;

/*****************************************************************************
 * This interface is implemented by objects that define specialized routines
 * for assigning new unique keys to a DBRecord.
 */

public interface NewUniqueHandler {

  /**
   * Assigns fresh unique key values in rec. Failures come back as SQLException.
   */
  public void makeNewUniqueKeys( DBRecord rec)
                                throws SQLException;

}
