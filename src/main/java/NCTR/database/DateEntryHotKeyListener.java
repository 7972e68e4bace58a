/*
 * Reads the date-only and date-time patterns from a DateFormats once, at construction, and reuses
 * one SimpleDateFormat, applying a pattern before each format. keyPressed handles the arrow keys,
 * since they produce no typed character, and keyTyped handles the letters. Both replace the whole
 * field text and consume the event, so the key has no other effect. setEnabled turns both handlers
 * off or on.
 */
package NCTR.database;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.text.JTextComponent;

/** Date entry shortcuts for a text component: up/down arrows step the date by a
  * day, 'D' enters today's date and 'N' or 'T' the current date and time.
  */
public class DateEntryHotKeyListener implements KeyListener
{
  protected   DateFormats  dateFormats;
  protected   String dateTimePattern;
  protected   String dateOnlyPattern;
  protected   SimpleDateFormat   wrkDateFmtr;
  protected boolean isEnabled;

  public DateEntryHotKeyListener( final DateFormats date_fmts)
  {
    dateFormats = date_fmts;
    dateTimePattern = dateFormats.getDateTimeFormat();
    dateOnlyPattern = dateFormats.getDateOnlyFormat();
    isEnabled = true;
    wrkDateFmtr = new SimpleDateFormat();
  }

  public void keyPressed( final KeyEvent ke)
  {
    if ( ! isEnabled)
      return;

    // The cast requires every event source to be a JTextComponent; any other source throws
    // ClassCastException.
    final JTextComponent text_comp = (JTextComponent) ke.getSource();
    final int kcode = ke.getKeyCode();
  
    if ( kcode==KeyEvent.VK_UP || kcode==KeyEvent.VK_DOWN)
    {
      final Calendar  cal = Calendar.getInstance();
      final String  prev_text = text_comp.getText().trim();
      Date    prev_date, new_date;

      prev_date =     new_date =    null;
      // An empty field gets today's date instead of a step; text that fails to parse beeps and
      // leaves the field and event untouched.
      if ( prev_text.length()>0)
      {
        try
        {
          prev_date = dateFormats.parse( prev_text);
          cal.setTime( prev_date);
          final int delta = (kcode==KeyEvent.VK_UP) ? 1 : -1;
          // Calendar.add rolls over month and year, so the last day of a month steps up to the
          // first day of the next.
          cal.add( Calendar.DATE, delta);
          new_date = cal.getTime();
        }
        catch( ParseException pe)
        { Toolkit.getDefaultToolkit().beep();  }
      }
      else
      { new_date = new Date();  }

      if ( new_date != null)
      {
        // The result always uses the date-only pattern, dropping any time of day in the parsed
        // text.
        wrkDateFmtr.applyPattern( dateOnlyPattern);
        final String new_date_str = wrkDateFmtr.format( new_date);
        text_comp.setText( new_date_str);
        ke.consume();
        text_comp.setCaretPosition( 0);
      }
    }
  }

  public void keyTyped( final KeyEvent ke)
  {
    if ( ! isEnabled)
      return;

    final JTextComponent text_comp = (JTextComponent) ke.getSource();
    // Upper-casing makes 'd' and 'D' (and likewise 'n', 't') act the same.
    final char upper_key_char = Character.toUpperCase(ke.getKeyChar());
    String pattern = null;

    if (upper_key_char=='D')
    {  pattern = dateOnlyPattern;  }
    else if (upper_key_char=='N' || upper_key_char=='T')
      pattern = dateTimePattern;

    if (pattern != null)
    {
      wrkDateFmtr.applyPattern( pattern);
      final String date_str = wrkDateFmtr.format( new java.util.Date());
      text_comp.setText( date_str);
      ke.consume();
    }
  }

  /**
   * Nothing to do on release.
   */
  public void keyReleased( final KeyEvent ke) {  }

  public void setEnabled( final boolean enable) {  isEnabled = enable;  }
}
