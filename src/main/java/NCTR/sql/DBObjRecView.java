package NCTR.sql;

import java.util.Properties;

/**
 * Manager of a set of views of object fields. It is a one to one mapping between attributes of a database table and
 * an object view with labels/values which may be related to spreadsheet views.
 * 
 */
public interface DBObjRecView
{

    /** Display the contents of the specified record. */
    public void setValues(Properties values);

}
