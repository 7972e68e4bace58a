package NCTR.database;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/** Provides in-place editing capability to a JTable for a DATE field (date and
  * date/time).
  */
public class DateCellEditor extends AbstractCellEditor
                                  implements TableCellEditor, StringToCellValueConverter
{
  DateFormats       dateFormats;
  protected SimpleDateFormat wrkDateFmt;
  protected JTextField       dateText;
  protected int              clickCountToStart;

  protected int     jdbcColumnType;
  protected boolean isOracleDriver;

  public DateCellEditor(final DateFormats date_formats, final boolean is_oracle_driver)
  {
    dateFormats = date_formats;
    isOracleDriver = is_oracle_driver;
    // Used only to format existing values for display; parsing goes through dateFormats.
    wrkDateFmt = new SimpleDateFormat();
    wrkDateFmt.setLenient(false);
    dateText = new JTextField(10);
    dateText.addKeyListener(new DateEntryHotKeyListener(dateFormats));
    // Editing starts on a double click unless changed.
    clickCountToStart = 2;
  }

//-----------------------------------------------------------------------------
  public Component getTableCellEditorComponent(final JTable table, final Object value,
                                               final boolean isSelected, final int row,
                                               final int column)
  {
    // One editor serves many cells, so the column type is refreshed on every edit before any
    // conversion.
    setConversionContext( table, row, column);

    if ( value != null)
    {
      if ( value instanceof java.util.Date)
      {
        // Shown in the date-time format so that editing does not drop the time of day; that format
        // is also accepted when parsing.
        wrkDateFmt.applyPattern( dateFormats.getDateTimeFormat());
        dateText.setText( wrkDateFmt.format((java.util.Date)value));
      }
      else
        dateText.setText( value.toString());
    }
    else
    { dateText.setText( "");  }
    dateText.selectAll();

    return dateText;
  }

//-----------------------------------------------------------------------------
  public boolean stopCellEditing()
  {
    boolean stopped;

    try {
      // Parsed only to validate; the value is rebuilt in getCellEditorValue. Bad input beeps and
      // keeps the editor open.
      cellValueFromString( dateText.getText().trim());
      stopped = super.stopCellEditing();
    } catch (IllegalArgumentException iae)
      {
        Toolkit.getDefaultToolkit().beep();
        stopped = false;
      }

    return stopped;
  }

//-----------------------------------------------------------------------------
  public Object getCellEditorValue()
  {
    String  date_str = dateText.getText().trim();
    Object  val;

    try
    {
      // Unparseable text yields null, although stopCellEditing normally refuses such text first.
      val = cellValueFromString( date_str);
    } catch (IllegalArgumentException iae)
      {  val = null;  }

    return val;
  }

  /** Takes the JDBC column type of the edited column when the JTable is a TableEdit.
    */
  public void setConversionContext( final JTable table, final int rix, final int view_col_ix)
  {
    // For other tables the previous type is kept. The initial 0 matches neither TIMESTAMP nor
    // DATE, so without the Oracle flag conversion throws.
    if (table instanceof TableEdit)
      jdbcColumnType = ((TableEdit) table).getJdbcColumnType( view_col_ix);
  }
  /** Converts a string to a cell value (java object) to be stored in an SQL db.
   *  Returns null for zero length string.
   */
  public Object cellValueFromString( final String date_str) throws IllegalArgumentException
  {
    Object sql_jud = null;
    String udstr;

    if ( date_str != null)
    {
      // Blank or whitespace-only text gives null.
      if ( (udstr = date_str.trim()).length()>0)
      {
        try {
          final java.util.Date jud = dateFormats.parse( udstr);
          // With the Oracle driver every value becomes a Timestamp, matching how DataLoadingTask
          // reads its DATE columns.
          if (jdbcColumnType==Types.TIMESTAMP || isOracleDriver)
          {
            sql_jud = new Timestamp( jud.getTime());
          }
          else if (jdbcColumnType==Types.DATE)
          {
            sql_jud = new java.sql.Date(jud.getTime());
          }
          else
            throw new IllegalArgumentException( "Unrecognized column type: "+jdbcColumnType);
        } catch( ParseException pe)
          {
            // Parse failures are rethrown as IllegalArgumentException, so callers catch a single
            // type.
            throw new IllegalArgumentException( "Undecipherable date format: "+udstr);
          }
      }
    }

    return sql_jud;
  }

//-----------------------------------------------------------------------------
  /** Sets the # of mouse clicks necessary to begin the edit of a cell in this
    * column.
    */
  public void setClickCountToStart( final int count)
  {  clickCountToStart = count;  }
  /** Returns the # of mouse clicks necessary to begin the edit of a cell in
    * this column.
    */
  public int getClickCountToStart()
  {  return clickCountToStart;  }

  /** Returns true if <code>anEvent</code> is <b>not</b> a MouseEvent.  Otherwise,
    * returns true only if the click count on the MouseEvent is at least as
    * large as clickCountToStart.
    *
    * @param   anEvent The event being processed to determine editability
    * @return  True if <code>anEvent</code> is not a MouseEvent; else, true only if
    *          the click count on <code>anEvent</code> is at least as large as
    *          clickCountToStart
    */
  public boolean isCellEditable( final EventObject anEvent)
  {
    if (anEvent instanceof MouseEvent)
    {
      if ( ((MouseEvent)anEvent).getClickCount() >= clickCountToStart)
        return true;
      else
        return false;
    }

    return true;
  }

  /**
   * Uses toString(), not the date-time pattern used when editing starts.
   */
  public void setValue( final Object value)
  {  dateText.setText( value != null ? value.toString() : "");  }
}
