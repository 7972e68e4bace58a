/*
 * Carries a table action of one of the kinds below, together with the row and column it applies
 * to, to TableActionListener objects.
 */
package NCTR.swing.table;

import java.awt.AWTEvent;

public class TableActionEvent extends AWTEvent {
  /**
   * These codes are passed as the AWTEvent id, so getID() on the event returns them.
   */
  public static final int HILITE_ROW = 0;
  public static final int SELECT_ROW = 1;
  public static final int SELECT_COLUMN = 2;
  public static final int SELECT_ELEMENT = 3;
  public static final int MOVETO_ROW = 4;
  public static final int MOVETO_COLUMN = 5;
  public static final int MOVETO_ELEMENT = 6;

  int row, column;

  public TableActionEvent(Object src, int action_type, int sel_row, int sel_col) {
    super(src, action_type);
    row = sel_row; column = sel_col;
  }

  public int getRow() { return row; }
  public int getColumn() { return column; }
}
