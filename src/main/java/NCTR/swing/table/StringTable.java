/*
 * Lays out a StringGrid in the centre of a panel with horizontal and vertical scroll bars. Moving
 * a bar sets the grid's anchor column or row and repaints it. Calls that change selection, columns
 * or the matrix call refreshScrollBars, which reads the grid's anchor and size back into the bars.
 * Most other methods pass straight through to the grid.
 */
package NCTR.swing.table;

import NCTR.sql.DBObject;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class StringTable extends JPanel {
  JScrollBar verticalBar, horizontalBar;
  StringGrid theGrid = null;

  public StringTable() {
    this(null);
  }
  public StringTable(StringMatrix obj_matrix) {
    theGrid = new StringGrid(obj_matrix);
    buildPanel(obj_matrix);
  }

  public StringMatrix getMatrix() { return theGrid.getMatrix(); }

  /**
   * Each bar starts with value 1, extent 1 and minimum 1. The maximum is the grid's last row or
   * column index, raised to 2 when it would be 1 or less, so the bar has a range to move in.
   */
  void buildPanel(StringMatrix obj_matrix) {
    setLayout(new BorderLayout());
    add("Center", theGrid);
    int horizontal_max = theGrid.columns()-1;
    int vertical_max = theGrid.rows()-1;
    if (horizontal_max<=1) horizontal_max = 2;
    if (vertical_max<=1) vertical_max = 2;
    horizontalBar = new JScrollBar(
      JScrollBar.HORIZONTAL, 1, 1, 1, horizontal_max);
    add("South", horizontalBar);
    verticalBar = new JScrollBar(
      JScrollBar.VERTICAL, 1, 1, 1, vertical_max);
    add("East", verticalBar);
    // One listener serves both bars; it tells them apart by their identity.
    StringTableScrollBarListener scroll_listener =
      new StringTableScrollBarListener();
    horizontalBar.addAdjustmentListener(scroll_listener);
    verticalBar.addAdjustmentListener(scroll_listener);
  }

  public void selectUp(int cnt) {
    // The move is relative to the current selection: cnt rows above it, or, in selectDown, below
    // it.
    theGrid.selectRow(theGrid.getSelectedRow() - cnt);
    refreshScrollBars();
  }
  public void selectDown(int cnt) {
    theGrid.selectRow(theGrid.getSelectedRow() + cnt);
    refreshScrollBars();
  }
  
  public void selectRow(int row) {
    theGrid.selectRow(row);
    refreshScrollBars();
  }

  public void selectRowRange(int r1, int r2) {
    // Any earlier selection is cleared before the range is added. Only a repaint follows; the
    // scroll bars are not resynced here.
    theGrid.clearSelections();
    theGrid.addSelectedRowRange(r1, r2);
    repaint();
  }
  
  public void setSelectedRow(int row) {
    selectRow(row);
  }
  public int getSelectedRow() { return theGrid.getSelectedRow(); }

  public void invertSelection() {
    theGrid.invertSelection();
  }
  
  public void selectColumn(String ColumnName) {
    // A failed name lookup, if it shows as a RuntimeException, is printed and no column is
    // selected.
    try {
      int col = getColumnNumber(ColumnName);
      selectColumn(col);
    } catch (RuntimeException e) {
      System.out.println(e);
    }
  }
  
  public void selectColumn(int col) {
    theGrid.selectColumn(col);
    refreshScrollBars();
  }
  
  public int getSelectedColumn() { return theGrid.getSelectedColumn(); }

  public void selectElement(int obs, int col) {
    theGrid.selectElement(obs, col);
    refreshScrollBars();
  }

  public void selectRow(int row, DBObject source) {
    theGrid.selectRow(row);
    refreshScrollBars();
  }

  public void selectColumn(int col, DBObject source) {
    theGrid.selectColumn(col);
    refreshScrollBars();
  }

  public void selectElement(int obs, int col, DBObject source) {
    theGrid.selectElement(obs, col);
    refreshScrollBars();
  }

  public void limitRowsToSelection() {
    theGrid.limitRowsToSelection();
    refreshScrollBars();
  }

  public void setActualWidthFlag(boolean val) {
  //to increase the max char counts
    theGrid.setActualWidthFlag(val);
  }
  public int getNumColumns() { return theGrid.columns(); }
  public int getNumRows() { return theGrid.rows(); }

  public void setColumn(int c, String s, int size) {
  //this is total width of the column on the screen
  //(size might be in pixels or in #characters)
    theGrid.setColumn(c, s, size);
    refreshScrollBars();
  }

   public void setRowName(int r, String s) {
     theGrid.setRowName(r, s);
     refreshScrollBars();
  }

  public void refreshScrollBars() {
    // An anchor of -1 is clamped to 0 so setValues is not given a value below the range.
    int horz_val = theGrid.getAnchorColumn();
    int vert_val = theGrid.getAnchorRow();
    if (horz_val==-1) horz_val=0; //when switching to a table w/o any columns
    if (vert_val==-1) vert_val=0;
    //the horizontal range covers only the visible columns
    horizontalBar.setValues(horz_val, horizontalBar.getVisibleAmount(),
       horizontalBar.getMinimum(), theGrid.visibleColumns()-1);
    // When the grid reports a single row, the vertical bar is disabled and its range is set to
    // zero.
    if (theGrid.rows()!=1) {
      verticalBar.setEnabled(true);
      verticalBar.setValues(
        vert_val, verticalBar.getVisibleAmount(),
        verticalBar.getMinimum(), theGrid.rows()-1);
    } else {
      verticalBar.setEnabled(false);
      verticalBar.setValues(0, 0, 0, 0);
    }
  }

  public void setElement(int r, int c, Object o) {
    // Only the toString text of o is stored, so o must not be null.
    theGrid.setElement(r, c, o.toString());
  }

  public void setElement(String rowName, String columnName, Object o)
    throws Exception {
    theGrid.setElement(rowName, columnName, o.toString());
  }

  public int getRowNumber(String rowName) throws RuntimeException {
    return theGrid.getRowNumber(rowName);
  }

  public int getColumnNumber(String columnName) throws RuntimeException {
    return theGrid.getColumnNumber(columnName);
  }
  
  public String getRowName(int row) throws RuntimeException {
    return theGrid.getRowName(row);
  }

  public String getColumnName(int column) throws RuntimeException {
    return theGrid.getColumnName(column);
  }

  public Column getColumn(String columnName) throws RuntimeException {
    return theGrid.getColumn(columnName);
  }

  public Column getColumn(int col) throws RuntimeException {
    return theGrid.getColumn(col);
  }

  public void setColumn(int col, Column info) {
    theGrid.setColumn(col, info);
    refreshScrollBars();
  }

  public Object getElement(String rowName, String columnName) throws Exception {
    return theGrid.getElement(rowName, columnName);
  }

  public Object getElement(int r, int c) {
    return theGrid.getElement(r, c);
  }

  public Color getPanelColor() { return theGrid.getPanelColor(); }
  public Color getVertGridLineColor() { return theGrid.getVertGridLineColor(); }
  public Color getHorzGridLineColor() { return theGrid.getHorzGridLineColor(); }
  public Color getRowLabelBkgndColor() { return theGrid.getRowLabelBkgndColor(); }
  public Color getColumnLabelBkgndColor() { return theGrid.getColumnLabelBkgndColor(); }
  public Color getCellHilightColor() { return theGrid.getCellHilightColor(); }
  public Color getCellNormColor() { return theGrid.getCellNormColor(); }
  public Color getCellFontColor() { return theGrid.getCellFontColor(); }
  public Color getCellHiFontColor() { return theGrid.getCellHiFontColor(); }
  public Color getRowLabelFontColor() { return theGrid.getRowLabelFontColor(); }
  public Color getColumnLabelFontColor() { return theGrid.getColumnLabelFontColor(); }

  public void setPanelColor(Color c) { theGrid.setPanelColor(c); }
  public void setVertGridLineColor(Color c) { theGrid.setVertGridLineColor(c); }
  public void setHorzGridLineColor(Color c) { theGrid.setHorzGridLineColor(c); }
  public void setRowLabelBkgndColor(Color c) { theGrid.setRowLabelBkgndColor(c); }
  public void setColumnLabelBkgndColor(Color c) { theGrid.setColumnLabelBkgndColor(c); }
  public void setCellHilightColor(Color c) { theGrid.setCellHilightColor(c); }
  public void setCellNormColor(Color c) { theGrid.setCellNormColor(c); }
  public void setCellFontColor(Color c) { theGrid.setCellFontColor(c); }
  public void setCellHiFontColor(Color c) { theGrid.setCellHiFontColor(c); }
  public void setRowLabelFontColor(Color c) { theGrid.setRowLabelFontColor(c); }
  public void setColumnLabelFontColor(Color c) { theGrid.setColumnLabelFontColor(c); }

  public void setFont(Font f) {
    // The null check is needed because JPanel's constructor can install a font through setFont
    // before theGrid has been assigned.
    super.setFont(f);
    if (theGrid!=null) theGrid.setFont(f);
  }

  public Thread printInNewThread(PrinterJob pj, PageFormat pf) {
    return theGrid.printInNewThread(pj, pf);
  }

  public void addTableActionListener(TableActionListener tal) {
    theGrid.addTableActionListener(tal);
  }

  public void removeTableActionListener(TableActionListener tal) {
    theGrid.removeTableActionListener(tal);
  }

  public void setMatrix(StringMatrix object_matrix) {
    theGrid.setMatrix(object_matrix);
    // validate lays the panel out for the new data first, then the bars are resynced to the new
    // sizes.
    validate();
    refreshScrollBars();
  }
  
  public void setColumnHidden(int col_ix, boolean hide) {
    getColumn(col_ix).setHidden(hide);
    // Only a repaint follows; the scroll bars keep their range, unlike in unhideAllColumns.
    repaint(); //grid and column label, or perhaps the whole thing,
               //needs to be refreshed/revalidated
  }
  
  public void unhideAllColumns() {
    for (int cx=getNumColumns()-1; cx>=0; cx--)
      getColumn(cx).setHidden(false);
    refreshScrollBars();
    repaint();
  }
  
  public void toTextStream(PrintWriter text_os) throws IOException {
    theGrid.toTextStream(text_os);
  }
  
/**
 * Copies the moved bar's value into the grid's anchor and repaints only the grid.
 */
class StringTableScrollBarListener implements AdjustmentListener {
  public void adjustmentValueChanged(AdjustmentEvent ae) {
    Adjustable scroll_bar = ae.getAdjustable();
    if (scroll_bar==verticalBar) {
      theGrid.setAnchorRow(scroll_bar.getValue());
      theGrid.repaint();
    }
    if (scroll_bar==horizontalBar) {
      theGrid.setAnchorColumn(scroll_bar.getValue());
      theGrid.repaint();
    }
  }
}
}
