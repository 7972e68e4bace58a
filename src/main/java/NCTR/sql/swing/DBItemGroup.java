package NCTR.sql.swing;

/**
    used by DBPageItem for objects such as a DBForm or DBTableView that
    are configured through arg1 and arg2 at run time
 */
public interface DBItemGroup{

    /** used to pass arguments from properties database
     * so objects can be configurable and interlock
     * For example, the DBForm and DBTableView can be linked up*/
    public void setArgs(String arg1, String arg2)
                throws Exception;
}
