/*
 * Stores a sparse grid of objects in a Hashtable keyed by Point(row, column), with row 0 holding
 * the column names. The largest row and column ever written define the reported size. Names and
 * widths are also kept as Column entries in a ColumnList indexed by column.
 */
package NCTR.swing.table;

import java.awt.Point;
import java.util.Hashtable;

public class ObjectMatrix {
  /**
   * Keys are java.awt.Point values, which compare by their x and y, so a new Point with the same
   * row and column finds the stored cell.
   */
  Hashtable hash;
  int maxRow = 0;
  int maxColumn = 0;

  String [] hiddenColumns = null;
  ColumnList columnList;

  public ObjectMatrix() {
    hash = new Hashtable(5000);
    columnList = new ColumnList();
  }

  public void setElement(int r, int c, Object obj) {
    try {
      hash.put(new Point(r,c), obj);
      if (r>maxRow) maxRow = r;
      if (c>maxColumn) maxColumn = c;
    } catch (Exception e) { System.out.println(e.toString()); 
    }
  }

  public Object getElement(int r, int c) {
    return hash.get(new Point(r, c));
  }
  /**
   * Sizes come from the largest indices written, so gaps count: if only cell (7,2) is set, rows()
   * is 8 and columns() is 3.
   */
  public int rows() { return maxRow+1; }
  public int columns() { return maxColumn+1; }

  public void clear() { 
    if (hash!=null) hash.clear(); 
    columnList.clear();
  }

  public void setColumnName(int col_index, String col_name) {
    // The name is written both into the header cell of row 0 and into the Column entry.
    setElement(0,col_index,col_name);
    Column the_col = columnList.get(col_index);
    if (the_col!=null) {
      the_col.setColumnName(col_name);
    } else { //new column
      the_col = new Column();
      the_col.setColumnName(col_name);
      // Columns must be added in index order: a col_index larger than the list size makes the
      // insert throw.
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
    // A missing column is logged and gives null.
    if (the_col==null) {
      System.out.println("ObjectMatrix::getColumnName("+col_index+") : out of range");
      return null;
    }
    return the_col.getColumnName();
  }
  
  public int getColumnWidth(int col_index) {
    Column the_col = columnList.get(col_index);
    if (the_col==null) {
      System.out.println("ObjectMatrix::getWidth("+col_index+") : out of range");
      return 0;
    }
    return the_col.getWidth();
  }
  
  public void setHiddenColumnNames(String [] hidden_cols) {
  //remember the column names
  //these columns will have to be removed from the displayed table afterwards, of course
    hiddenColumns = (String [])hidden_cols.clone();
}

public String [] getHiddenColumnNames() {
  // With no names set, an empty array is returned; otherwise a copy is returned, so callers cannot
  // change the stored array.
  if (hiddenColumns==null) return new String[] {};
  return (String [])hiddenColumns.clone();
}

public ColumnList getColumnList() { return columnList; }

}
