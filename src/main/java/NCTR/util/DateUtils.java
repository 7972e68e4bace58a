package NCTR.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DateUtils {

    /**
          Value used for Oracle formats. If you pass this value as the output_format
          argument to guessDateFormat(), that method will use the
          Oracle style format specifiers.
      */
     public static final int ORACLE_FMT = 0;

     /**
          Value used for Java SimpleDateFormat(). If you pass this value as the output_format
          argument to guessDateFormat(), that method will use the
          SimpleDateFormat style format specifiers.
      */
     public static final int SIMPLEDATEFORMAT_FMT = 1;

     /**
      * Returns null on Cancel or an empty date. Also returns null after showing an error dialog
      * for a bad date or time. Seconds and milliseconds are zero because the date pattern has no
      * time fields.
      */
     public static Date userGetDateTime( String prompt_msg, boolean include_time) {
        SimpleDateFormat dfmt = new SimpleDateFormat("MM/dd/yyyy");
        JTextField date_text = new JTextField();
        JTextField hour_text = null, min_text = null;
        if (include_time) {
          hour_text = new JTextField(2); // short text fields
          hour_text.setText( "00" );
          min_text = new JTextField(2);
          min_text.setText( "00" );
        }

        // assemble Message Panel
        JPanel msg_panel = new JPanel( new BorderLayout() );
        msg_panel.add( new JLabel( prompt_msg ), "North" );

        JPanel date_panel = new JPanel( new FlowLayout() );
        date_panel.add( new JLabel("Date (mm/dd/yyyy): ") );
        date_panel.add( date_text );

        if (include_time) {
          date_panel.add( new JLabel(" time(24h)") );
          date_panel.add( hour_text );
          date_panel.add( new JLabel(":") );
          date_panel.add( min_text );
        }

        msg_panel.add( date_panel, "Center" );

        JTextArea help_text = new JTextArea( "Expected date format is (numerical) month/day/year\n"+
          "   Helpful keystrokes:\n"+
          "   d key -> insert current date\n"+
          "   up/down arrows -> forward/backwards one day"
          );
        help_text.setEnabled(false);
        msg_panel.add( help_text, "South" );

        // display interaction dialog....
        int choice = JOptionPane.showConfirmDialog( null,
           msg_panel, "Enter Date"+(include_time ? "/Time" : "" ), JOptionPane.OK_CANCEL_OPTION );

        String date_str = date_text.getText().trim();
        if (choice == JOptionPane.OK_OPTION &&
                date_str.length() > 0 ) {
            try {
                String user_date_str = date_text.getText().trim();
                String users_date_fmt = guessDateFormat( user_date_str,
                  DateUtils.SIMPLEDATEFORMAT_FMT);
                // Rejects patterns without a year, such as "MM/dd" from "3/7". This test also
                // covers a null result.
                if (users_date_fmt == null || users_date_fmt.indexOf("yy") == -1)
                    throw new ParseException( "date format problem", -1);
                dfmt.applyPattern( users_date_fmt);
                Date date = dfmt.parse( user_date_str);
                // include the entered hours and minutes
                Calendar cal = Calendar.getInstance();
                cal.setTime( date);
                // Hour and minute are not range-checked here. Calendar is lenient by default, so
                // 25:00 rolls into the next day.
                if (include_time) {
                    int hour = Integer.parseInt(hour_text.getText().trim());
                    int min =  Integer.parseInt(min_text.getText().trim());
                    cal.set( Calendar.HOUR_OF_DAY, hour );
                    cal.set( Calendar.MINUTE, min );
                }
                return cal.getTime();
            } catch (ParseException pe) {
                    JOptionPane.showMessageDialog( null,
                      "The date is invalid, it must\nbe in numerical  month/day/year format.", "Bad Date", JOptionPane.ERROR_MESSAGE);
                    return null;
            } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog( null,
                      "The hour or minute entered is invalid, they\nmust be numeric.", "Bad Hour or Minute", JOptionPane.ERROR_MESSAGE);
                    return null;
            }

        }  else {
            return null;
        }
     }


     /** Date dialog that returns a Date object. User enters date
          and time from this dialog
      */
     public static Date userGetDateTime( String prompt_msg) {
          return userGetDateTime( prompt_msg, true);
    }

     public static Date userGetDate( String prompt_msg) {
          return userGetDateTime( prompt_msg, false);
    }

    /**
        Look at date string and return format String, that can be given to
        SimpleDateFormat.applyPattern() or used in an Oracle to_date() call, based on pattern
        seen in string.
        <p>
        Returns null if method fails to understand it's format.
        <p>
        Important to note that this parsing logic is relatively simple. It is
        quite possible to fool it.
    */
    public static String guessDateFormat( String date_str, int output_format) {
          // Examples: "1/5/99" gives MM/dd/yy, "12/25/2000" gives MM/dd/yyyy and "3/7" gives
          // MM/dd. A three-digit year, a third slash or any other non-digit yields null.
          String month_pattern = null, day_pattern = null, year2_pattern = null,
           year4_pattern = null;
          String ret = null; // String to return
          // Any other output_format throws IllegalArgumentException before date_str is read.
          if (output_format == SIMPLEDATEFORMAT_FMT) {
                   month_pattern = "MM"; day_pattern = "dd";
                   year2_pattern = "yy"; year4_pattern = "yyyy";
          } else if (output_format == ORACLE_FMT) {
                   month_pattern = "MM"; day_pattern = "DD";
                   year2_pattern = "YY"; year4_pattern = "YYYY";
          } else  throw new IllegalArgumentException( "date format argument");

          // The month must be one or two digits, so the first slash may only sit at index 1 or 2.
          int first_slash_ix = date_str.indexOf('/');
          if (first_slash_ix == 1 || first_slash_ix == 2){
              int second_slash_ix = date_str.indexOf( '/', first_slash_ix+1);
              for (int ix=0; ix<date_str.length(); ix++)
                  if (ix!=first_slash_ix && ix!=second_slash_ix && !Character.isDigit(date_str.charAt(ix)))
                      return null; // we expect only digits in our date string
              if (second_slash_ix == -1) { // only one '/'
                        if( date_str.length() == first_slash_ix+3 ||
                            date_str.length() == first_slash_ix+2 ) {
                              ret = month_pattern+"/"+day_pattern;
                        } else return null;
              } else {  // second '/' found
                        // The day must also be one or two digits. If it is not, ret stays null.
                        if ( (second_slash_ix == first_slash_ix+2 ||
                            (second_slash_ix == first_slash_ix+3))) {
                          if( date_str.length() == second_slash_ix+3) {
                              ret = month_pattern+"/"+day_pattern+"/"+year2_pattern;
                          } else if ( date_str.length() == second_slash_ix+5) {
                              ret = month_pattern+"/"+day_pattern+"/"+year4_pattern;
                          }
                        } // "if" the '/' are not in proper places
              }  // else -- only one '/'
          } // if first '/' is not at index 1 or 2
          return ret;
    }

}
