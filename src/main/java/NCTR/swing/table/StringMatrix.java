/*
 * Keeps table text in a dense String[][] whose row 0 is the header of column names. Rows grow on
 * demand up to a fixed column count, and lastRowNum tracks the highest row written. Column names,
 * widths and hidden flags sit in a ColumnList. setHiddenColumnNames matches those entries by name,
 * and visibleColumns counts them for the scroll range.
 */
package NCTR.swing.table;

import java.util.Vector;

//limited editing functions of ObjectMatrix
//advantage : the data is directly accessible
public class StringMatrix implements Cloneable {
  /**
   * Capacity can exceed the used rows; only rows 0..lastRowNum count as content.
   */
  private String [][] data;
  private int lastRowNum = -1;
  private int numColumns = -1;
  private ColumnList columnList;

  public StringMatrix(int max_rows, int num_cols) {
    numColumns = num_cols;
    data = new String[max_rows][numColumns];
    lastRowNum = -1;
    columnList = new ColumnList();
  }
 
  /**
   * Cell arrays are copied per row, with the String values shared. The ColumnList clone shares its
   * Column objects, so hiding a column in the copy also hides it in the original.
   */
  public Object clone() { 
    StringMatrix new_copy = null;
    try { 
      new_copy = (StringMatrix)super.clone(); 
      if (data!=null) {
        new_copy.data = new String[data.length][numColumns]; //copy each row, so the rows are not shared
        for (int ix=data.length-1; ix>=0; ix--)
          for (int jx=numColumns-1; jx>=0; jx--)
            new_copy.data[ix][jx] = data[ix][jx];
      }

      if (columnList!=null)
        new_copy.columnList = (ColumnList)columnList.clone();
    } catch (CloneNotSupportedException e) { 
        System.err.println(e); 
    }
    return new_copy;
  }


  public void setElement(int r, int c, String str) {
    // Growth happens only past the last used row and at least doubles the capacity. For example,
    // writing row 25 with a capacity of 20 allocates 25*2+10 = 60 rows. The column count never
    // grows, so c must be below numColumns.
    if (r>lastRowNum) {
      lastRowNum = r;
      if (r>=data.length) { //have to increase the capacity
          String [][] new_data = new String[r*2+10][numColumns];
          System.arraycopy(data,0,new_data,0,data.length);
          data = new_data;
      }
    }
    data[r][c] = str;
  }

  public String getElement(int r, int c) {
    return data[r][c];
  }
  
  /**
   * Counts row 0, the header, as a row.
   */
  public int rows() { return lastRowNum+1; }
  public int columns() { return numColumns; }
  
  /**
   * Counts only columns that have a Column entry, so a column never named or sized is not counted
   * even if it holds data.
   */
  public int visibleColumns() {
    int count = 0;
    for (int ix=columnList.getSize()-1; ix>=0; ix--) 
      if (!columnList.get(ix).isHidden()) count++;
    return count;
  }

  /**
   * Keeps the allocated array and only clears the cells, so later writes do not reallocate.
   */
  public void removeRows() {
    lastRowNum = -1;
    for (int rx=data.length-1; rx>=0 ; rx--)
      for (int cx=numColumns-1; cx>=0; cx--)
        data[rx][cx] = null;
  }

  /**
   * surviving_rows holds old row indices as Integers, header excluded. New row k takes old row
   * surviving_rows[k-1]. For example, [3, 7] gives header, old row 3, old row 7, and lastRowNum
   * becomes 2. The new array has no spare capacity, so the next write past row 2 triggers growth.
   */
  public void limitRows(Vector surviving_rows) { //surviving_rows - Integers
    //maintain the 0-th one - header!
    String [][] new_data = new String[surviving_rows.size()+1][];
    new_data[0] = data[0];  //preserve the header
    // The old array is cleared slot by slot as rows move over, so the old array holds no reference
    // to any moved row.
    data[0] = null;
    for (int row_ix=surviving_rows.size();row_ix>0;row_ix--) {
      int old_row_ix = ((Integer)surviving_rows.elementAt(row_ix-1)).intValue();
      new_data[row_ix] = data[old_row_ix];
      data[old_row_ix] = null;
    }
    data = new_data;
    lastRowNum = surviving_rows.size();
  }

  public void setColumnName(int col_index, String col_name) {
    // Writing the header cell also extends lastRowNum to at least 0, so a named column makes
    // rows() at least 1.
    setElement(0,col_index,col_name);
    Column the_col = columnList.get(col_index);
    if (the_col!=null) {
      the_col.setColumnName(col_name);
    } else { //new column
      the_col = new Column();
      the_col.setColumnName(col_name);
      // As in ColumnList.put, col_index must not be larger than the current number of entries.
      columnList.put(col_index, the_col);
    }
  }

  public void setColumnWidth(int col_index, int col_width) {
    Column the_col = columnList.get(col_index);
    if (the_col!=null) {
      the_col.setWidth(col_width);
    } else { //new column
      the_col = new Column();
      the_col.setWidth(col_width);
      columnList.put(col_index, the_col); 
    }
  }

  public String getColumnName(int col_index) {
    Column the_col = columnList.get(col_index);
    if (the_col==null) {
      System.err.println("StringMatrix::getColumnName("+col_index+") : out of range");
      return null;
    }
    return the_col.getColumnName();
  }

  public int getColumnWidth(int col_index) {
    Column the_col = columnList.get(col_index);
    if (the_col==null) {
      System.err.println("StringMatrix::getWidth("+col_index+") : out of range");
      return 0;
    }
    return the_col.getWidth();
  }

  public boolean isColumnHidden(int col_ix) {
    return columnList.get(col_ix).isHidden();
  }
  
  /**
   * Each listed column's flag is reset. It is set true on a case-insensitive name match and false
   * otherwise, so columns not named in hidden_cols become visible again.
   */
  public void setHiddenColumnNames(String [] hidden_cols) {
    for (int ix=columnList.getSize()-1; ix>=0; ix--) {
      Column col = columnList.get(ix);
      String col_name = col.getColumnName();
      boolean found = false;
      for (int jx=hidden_cols.length-1; jx>=0; jx--) 
        if (col_name.equalsIgnoreCase(hidden_cols[jx])) {
          found = true;
          break;
        }
      col.setHidden(found);
    }
  }
  
  public String [] getHiddenColumnNames() {
    // The array is sized to the exact hidden count: the number of entries minus the visible ones.
    String [] hidden_cols = new String[columnList.getSize()-visibleColumns()];
    int next_hidden_ix = 0;
    // The scan runs from the highest index down, so names come out in reverse column order. If
    // columns 1 and 3 are hidden, the result is {name of 3, name of 1}.
    for (int ix=columnList.getSize()-1; ix>=0; ix--) {
      Column col = columnList.get(ix);
      if (col.isHidden())
        hidden_cols[next_hidden_ix++] = col.getColumnName();
    }
    return hidden_cols;
  }
  
  public ColumnList getColumnList() { return columnList; }
}
