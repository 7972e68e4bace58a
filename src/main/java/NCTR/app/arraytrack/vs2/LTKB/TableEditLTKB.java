/*
 * Specializes the inherited query table so that when a query finishes or is interrupted, the query
 * button is re-enabled and the stop button disabled.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.database.ConnectAbility;
import NCTR.database.QueryEvent;
import NCTR.database.TableEdit;

import java.sql.SQLException;

public class TableEditLTKB extends TableEdit
{
  public TableEditLTKB(String qry_sql, String qry_name,ConnectAbility conn_ability)throws SQLException
  {
    super(qry_sql, qry_name, conn_ability);

  }

  @Override
public void queryFinished(QueryEvent qe)
  {
	System.out.println("queryFinished TableEditLTKB");
    queryButton.setEnabled(true);
    stopQueryButton.setEnabled(false);
  }

  @Override
public void queryInterrupted(QueryEvent qe)
  {
    // Column sizing runs at most once per request, because smartSizeColumns is cleared after
    // sizeColumns. Of the two overrides, only this interrupted path does any sizing.
    queryButton.setEnabled(true);
    stopQueryButton.setEnabled(false);

    // post processing
	if(smartSizeColumns)
	{
	  sizeColumns();
	  smartSizeColumns = false;
	}
  }
}
