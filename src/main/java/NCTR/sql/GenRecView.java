/*
 * Pops up a form that shows one row of another DBObject as label and text-field pairs, and passes
 * the DBObject calls it gets on to that source. The first selectObs builds the form for the
 * source's columns, and later calls only reload values for the new row. DataSource stays null
 * until that first call: until then reads return null or throw, and writes do nothing.
 */
package NCTR.sql;

import NCTR.swing.PopUpFrame;
import NCTR.swing.table.Column;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.ResultSetMetaData;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GenRecView extends PopUpFrame implements DBObject {
  private       DBObject DataSource;
  private       int      DataRow;
  private       JPanel   FieldsPanel;

  /**
   * Shows the frame at once with an empty fields panel and two buttons. addNotify creates the
   * native peer before pack sizes the frame.
   */
  public GenRecView() {
    super.init();
    DataSource= null;
    DataRow= -1;

    setLayout(new BorderLayout());
    addNotify();

    FieldsPanel= new JPanel();
    add("Center", FieldsPanel);

    JPanel ButtonsPanel= new JPanel();
    ButtonsPanel.setLayout(new GridLayout(1,2));
    ButtonsPanel.add(new JButton("OK"));
    ButtonsPanel.add(new JButton("Cancel"));
    add("South", ButtonsPanel);

    pack();
    setVisible(true);
  }



  /**
   * Only the first call builds labels and fields. Later calls keep the existing layout even if the
   * source changes.
   */
  public void selectObs(int row, DBObject source) {
    if (DataSource==null) {
      DataSource= source;
      BuildForm(row);
    } else {
      DataSource= source;
      LoadForm(row);
    }
  }


  public void selectColumn(int col, DBObject source) {
    if (DataSource!=null)
        DataSource.selectColumn(col, source);
  }



  /**
   * The local row is updated and redisplayed before the source is told, so the form follows
   * element selection.
   */
  public void selectElement(int obs, int col,  DBObject source) {
    DataRow= obs;
    DataUpdate();
    if (DataSource!=null)
        DataSource.selectElement(obs, col, source);
  }


  public Column getColumn(int col) 
             throws RuntimeException {
    if (DataSource!=null)
        return DataSource.getColumn(col);
    throw new RuntimeException("GenRecView: Empty DataSet");
  }


  public Object getElement(int obs, int col) {
    if (DataSource!=null)
        return DataSource.getElement(obs,col); 
    return null;
  } 


  public void setElement(int row, int col, Object val) {
    if (DataSource!=null)
        DataSource.setElement(row, col, val);
  } 


  /**
   * Column metadata can change names, sizes or hidden flags, so the form is rebuilt for the
   * current row.
   */
  public void setColumn(int col, Column info) {
    if (DataSource!=null) {
        DataSource.setColumn(col, info);

        BuildForm(DataRow);
    }
  } 

  public void setRowName(int row, String rowName) {
    if (DataSource!=null)
        DataSource.setRowName(row, rowName);
  } 


  public ResultSetMetaData getRSMetaData()  {
    if (DataSource!=null)
        return DataSource.getRSMetaData();
    return null;
  }  


  public void setRSMetaData(ResultSetMetaData md) {
    if (DataSource!=null)
        DataSource.setRSMetaData(md);
  }  


  public void setActualWidthFlag(boolean flag) { 
  } 


  public void refresh() { 
    DataUpdate(); 
  }




  /** GUI support functions
   */

  private void BuildForm(int row) {
    DataRow= row;
    System.out.println("BuildForm("+row+") ");
    if (DataSource!=null) { 
      if (FieldsPanel!=null) FieldsPanel.removeAll();

      int cols= 2;

      // Counts consecutive non-null columns from index 0 and uses that count as the grid height.
      // Hidden columns get no label or field.
      int rows= 0;
      while (DataSource.getColumn(rows)!= null) rows++;

      FieldsPanel.setLayout(new GridLayout(rows, cols, 5, 4));

      for(int i= 0; i< rows; i++) {
        Column colInfo= DataSource.getColumn(i+1);
        if ((colInfo!= null)&&!colInfo.hidden()) {
          String name= colInfo.getColumnName();
          JLabel label= new JLabel(name+":", SwingConstants.RIGHT);
          FieldsPanel.add(label);
          int width= colInfo.getDisplaySize();
          JTextField fld= new JTextField(width);
          FieldsPanel.add(fld);
        }
      }

      AdjustSize(); 
    }
    DataUpdate();
  }



  /**
   * Caps the widths of both the panel and the window at 600 pixels and keeps their preferred
   * heights.
   */
  private void AdjustSize() {
    Dimension d= FieldsPanel.getPreferredSize();
    if (d.width > 600) d.width= 600;
    System.out.print("\nFieldsPanel pref["+d+"] ");
    FieldsPanel.setSize(d);

    d= getPreferredSize();
    if (d.width > 600) d.width= 600;
    System.out.println("Ovr pref["+d+"] ");
    setSize(d);

    setVisible(true);
  }




  private void LoadForm(int row) {
    System.out.println("LoadForm("+row+") ");
    DataRow= row;
    DataUpdate();
  }



  private void DataUpdate() {
    if (DataSource!=null) {
      int n= FieldsPanel.getComponentCount();
      // col advances only on text fields, so labels are skipped and each field takes the next
      // column number, starting at 1.
      int col= 1;
	  for(int i= 0; i< n; i++) {
		Component comp= FieldsPanel.getComponent(i);

		if (comp instanceof JTextField) {
		  JTextField tf= (JTextField) comp;
                  String value= (String) DataSource.getElement(DataRow, col);
                  tf.setText(value);
                  // Width is the value length plus one, clamped to 5..20. For example, "abc" gives
                  // 4, raised to 5, and a 30-character value gives 20.
                  int len= (value==null ? 0 : value.length())+1;
                  if (len< 5) len= 5;
                  if (len>20) len=20;
                  tf.setColumns(len);
                  col++;
		}
	  } 
      AdjustSize();
      repaint();
    }
  }

}
