/*
 * Receives TableActionEvent notifications; StringTable registers listeners with its grid.
 */
package NCTR.swing.table;

public interface TableActionListener {
  public abstract void tableActionPerformed(TableActionEvent tab_ev);
}
