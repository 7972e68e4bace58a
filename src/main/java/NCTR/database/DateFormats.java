package NCTR.database;

import NCTR.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Prescribes the date formats that will be used when converting strings to java
  * dates before registering them into a SQL database.
  */
public class DateFormats
{
  private String[] acceptedFormats;
  private int      dateOnlyFmtIx;
  private int      dateTimeFmtIx;

  /**
   * Parsed dates before this instant are rejected. "1/5/23" parses under "M/d/yyyy" as year 23 and
   * under "yyyy/M/d" as year 1, so both are skipped and parsing fails.
   */
  protected static long FORTY_AD_MILLIS;

  static
  {
    final Calendar cal = new GregorianCalendar();
    cal.set( 40, Calendar.JANUARY, 1);
    FORTY_AD_MILLIS = cal.getTimeInMillis();
  }

  public DateFormats()
  {
    // Fuller patterns come first because parse(String) need not consume the whole text; "M/d/yyyy"
    // alone would accept "1/5/2023 10:30" and drop the time. Index 3 is the date-only pattern and
    // index 0 the date-time pattern.
    this
      (
        new String[]
        {
          "M/d/yyyy H:mm:ss", "M/d/yyyy H:mm", "M/d/yyyy H", "M/d/yyyy",
          "M-d-yyyy H:mm:ss", "M-d-yyyy H:mm", "M-d-yyyy H", "M-d-yyyy",
          "yyyy/M/d H:mm:ss", "yyyy/M/d H:mm", "yyyy/M/d H", "yyyy/M/d",
          "yyyy-M-d H:mm:ss", "yyyy-M-d H:mm", "yyyy-M-d H", "yyyy-M-d",

        "d-MMM-yy H:mm:ss", "d-MMM-yy H:mm:ss", "d-MMM-yy H:mm", "d-MMM-yy",
        "d MMM yy H:mm:ss", "d MMM yy H:mm", "d MMM yy",
        "d MMM, yy H:mm:ss", "d MMM, yy H:mm", "d MMM, yy",
        "MMM d, yy H:mm:ss", "MMM d, yy H:mm", "MMM d, yy"
        },
        3, 0
      );
  }

//-----------------------------------------------------------------------------
  /**
   * @param accepted_fmts The accepted format patterns, tried in order when parsing.
   * @param date_only_ix Index of the date only format in accepted_fmts.
   * @param date_time_ix Index of the date time format in accepted_fmts.
   */
  public DateFormats( final String[] accepted_fmts, final int date_only_ix,
                      final int date_time_ix)
  { 
    // Copied so later changes to the caller's array do not alter the formats.
    acceptedFormats = (String[]) accepted_fmts.clone();  
    dateOnlyFmtIx = date_only_ix;
    dateTimeFmtIx = date_time_ix;
  }

//-----------------------------------------------------------------------------
  public String[] getAcceptedFormats()
  {  return acceptedFormats;  }

  public String getDateOnlyFormat()  { return acceptedFormats[dateOnlyFmtIx]; }
  public String getDateTimeFormat()  { return acceptedFormats[dateTimeFmtIx]; }

//-----------------------------------------------------------------------------
  /** Tries to parse the passed string using each accepted format in sequence
    * (earliest one in the list of accepted formats first).
    * Throws a ParseException exception if none of the formats sufficed.
    */
  public java.util.Date parse( final String date_str) throws ParseException
  {  return parseRetrieveFormat( date_str).fst();  }
//-----------------------------------------------------------------------------
  /** Tries to parse the passed string using each accepted format in sequence
    * (earliest one in the list of accepted formats first).
    * Throws a ParseException exception if none of the formats sufficed.
    */
  public Pair<java.util.Date,String> parseRetrieveFormat( final String date_str)
              throws ParseException
{
  java.util.Date           date;
  // A new formatter on every call, so no formatter state is shared between calls.
  final SimpleDateFormat dfmt = new SimpleDateFormat();

  // Non-lenient, so "13/1/2023" fails instead of rolling into the next year.
  dfmt.setLenient( false);

  for (final String cur_fmt_pat : getAcceptedFormats())
  {
    try
    {
      dfmt.applyPattern(cur_fmt_pat);
      date = dfmt.parse( date_str);

      // Dates before 40 AD are taken as a mismatch of the pattern.
      if (date.getTime() < FORTY_AD_MILLIS)
        continue;

      return Pair.make( date, cur_fmt_pat);
    } catch (ParseException pe) {}
  }

  // Error offset 0; the message is the input text.
  throw new ParseException( date_str, 0);
}
}
