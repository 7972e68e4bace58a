package NCTR.sql.swing;

/** <p>Interface for classes which want to view items in a <tt>DBTableView</tt>.</p>
  */
public interface DBTableViewDetail {
/** Called when a row is selected.
 */
    public void selectedRow(int row_num, DBTableView dbtv);

/** Called when a row is hilited.
 */
    public void hilitedRow(int row_num, DBTableView dbtv);

/** Called when a cell is selected.
 */
    public void selectedCell(int row, DBTableView dbtv, String col_str);

/** Called when table is to be limited to selected rows.
 * @param first Selected row from (1...).
 * @param last Selected row to (... ).
 */
    public void limitedToRows(int first, int last);
}
