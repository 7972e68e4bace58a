/*
 * Holds the display settings of one table column: a name, a display size that the width accessors
 * read and write, and a flag that marks the column as hidden.
 */
package NCTR.swing.table;

public class Column {
  private int displaySize = 10;
  private boolean hiddenFlag = false;  //some columns are not shown at all
  private String colName;
  
  /**
   * The no-argument form starts with an empty name and a size of 1, not the field default of 10.
   */
  public Column() { colName = ""; displaySize = 1; }
  public Column(String col_name, int col_dsp_size) {
    displaySize = col_dsp_size;
    colName = col_name;
  }
 
  public int getWidth() { return getDisplaySize(); }
  public void setWidth(int width) { setDisplaySize(width); }

  public int getDisplaySize() { return displaySize; }
  public void setDisplaySize(int size) { displaySize = size; }
 
  public boolean isHidden() { return hidden(); }
  
  public String getColumnName() { return colName; }
  public void setColumnName(String s) { colName = s; }
 
  public void setHidden(boolean flag) { hiddenFlag = flag; }
  public boolean hidden() { return hiddenFlag; }
  
}
