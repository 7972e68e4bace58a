package NCTR.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * AncientDate provides a java.util.Date-like date/time class that uses a GregorianCalendar.
 * <p><code><pre>
 *    AncientDate ad1 = new AncientDate();
 *    AncientDate ad2 = new AncientDate(new Date());
 *    AncientDate ad3 = new AncientDate(1,2,3,4,5,6);
 *    Date d = new Date(9988);
 *    System.out.println("AncientDate d watchamacallit= " + ad1.diff(d));
 *</pre></code>
 */
public class AncientDate {

    private GregorianCalendar gcal;

    public AncientDate() {
        gcal = new GregorianCalendar();
    }

    public AncientDate(Date d) {
        gcal = new GregorianCalendar();
        gcal.setTimeInMillis(d.getTime());
    }

    public AncientDate(int year, int month, int date) {
        this(year, month, date, 0, 0, 0);
    }

    public AncientDate(int year, int month, int date, int hrs, int min) {
        this(year, month, date, hrs, min, 0);
    }

    public AncientDate(int year, int month, int date, int hrs, int min, int sec) {
        gcal = new GregorianCalendar(year, month, date, hrs, min, sec);
    }

    private static final String month_list[] = {
            "jan", "feb", "mar", "apr", "may", "jun", 
            "jul", "aug", "sep", "oct", "nov", "dec" };

    /** Returns the zero-based index of the month named by the first three
     * letters of s, or -1 if there is no such month.
     */
    public int monthToInt(String s) {
        // Throws if s is shorter than three characters. Longer names match on their first three
        // letters, so "march" gives 2.
        s = s.substring(0,3).toLowerCase();
        int i=11;
        // Counting down leaves i at -1 when no name matches.
        for (; i>=0; i--) if (s.equals(month_list[i])) break;
        return i;
    }

    /** Takes in a string with any field separator as follows:
     *<p>
     * date: - and /<br>
     * time: : and .
     *<p>
     * Then it tries to find the data among the mess using assumptions on context.<p>
     */
    public AncientDate(String s) {
        gcal = new GregorianCalendar();

        // With a null s these defaults give 1900-01-01 00:00:00, because year 0 has 1900 added
        // below.
        int yy=0,mm=1,dd=1,hh=0,mi=0,ss=0;
        if (s != null) {
            String tokens = "/-:. ";
            // Delimiters come back as tokens, so each value can be classified by its neighbours.
            StringTokenizer st = new StringTokenizer(s, tokens, true);
            int cnt = st.countTokens();
            String tok[] = new String[cnt];
            int tok_cnt=0;
            while (st.hasMoreTokens())
                tok[tok_cnt++] = st.nextToken();
            // At most four date values and four time values are accepted, and only the first three
            // of each are used.
            int d[] = new int[4],t[] = new int[4]; int di=0,ti=0;
            int digit=0;
            for (int i=0; i<tok_cnt; i++)
                if (tokens.indexOf(tok[i].charAt(0)) == -1) {
                    char before = i>0?tok[i-1].charAt(0):' ';
                    char after = i<tok_cnt-1?tok[i+1].charAt(0):' ';
                    // A value next to '-' or '/' is a date field, one next to ':' or '.' is a time
                    // field, and any other value is dropped. Month names count as 1 to 12 and
                    // unknown words count as 0.
                    if (before=='-' || before=='/' || after=='-' || after=='/') {
                        String s1 = tok[i];
                        char c = s1.charAt(0);
                        if ('0' <= c && c <= '9') digit=Integer.valueOf(s1).intValue();
                             else digit = monthToInt(s1) + 1;
                        d[di++]=(digit<0)?0:digit;
                    } else if (before==':' || before=='.' || after==':' || after=='.') t[ti++]=Integer.valueOf(tok[i]).intValue();
                }
            yy = d[0]; mm=d[1]; dd=d[2];
            // Year first is assumed. If the first field could be a month and the third cannot be a
            // day, the order is month-day-year, so "3/15/1999" gives 1999-03-15.
            if (yy <= 12 && dd > 12) { // mm dd yyyy
                mm=d[0]; dd=d[1]; yy=d[2];
            }
            hh = t[0]; mi=t[1]; ss=t[2];
        }
        // Two-digit years are taken as 19xx, so "99" gives 1999.
        if (yy < 100) yy+=1900;
        // The month is stored zero-based, as Calendar expects.
        setYear(yy); setMonth(mm-1); setDate(dd); setHours(hh); setMinutes(mi); setSeconds(ss);
    }

    public int getYear() { return gcal.get(Calendar.YEAR); }
    public int getMonth() { return gcal.get(Calendar.MONTH); }
    public int getDate()  { return gcal.get(Calendar.DATE); }
    public int getHours() { return gcal.get(Calendar.HOUR_OF_DAY); }
    public int getMinutes() { return gcal.get(Calendar.MINUTE); }
    public int getSeconds() { return gcal.get(Calendar.SECOND); }
    public long getTimeInMillis() { return gcal.getTimeInMillis(); }

    public void setYear(int year) { gcal.set(Calendar.YEAR, year); }
    public void setMonth(int month) { gcal.set(Calendar.MONTH, month); }
    public void setDate(int day) { gcal.set(Calendar.DATE, day); }
    public void setHours(int hour) { gcal.set(Calendar.HOUR_OF_DAY, hour); }
    public void setMinutes(int min) { gcal.set(Calendar.MINUTE, min); }
    public void setSeconds(int sec) { gcal.set(Calendar.SECOND, sec); }
    public void setTimeInMillis(long mil) { gcal.setTimeInMillis(mil); }

    /** Like Java Date.
     */
    public void setFullYear(int year) {
        setYear(year);
    }

    /** Like Java Date.
     */
    public int getFullYear() {
        return getYear();
    }

    /** Returns true if this date is before 1970.
     */
    public boolean isAncient() {
        if (getYear() < 1970) return true;
        return false;
    }

    public long diff(Date when) { return diff(when.getTime()); }
    public long diff(AncientDate when) { return diff(when.getTimeInMillis()); }
    /**
     * Positive when this date is later than millis.
     */
    public long diff(long millis) { return gcal.getTimeInMillis() - millis; }

    public boolean before(AncientDate when) { if (diff(when)<0) return true; return false; }
    public boolean after(AncientDate when) { if (diff(when)>0) return true; return false; }

    /** Equals if milliseconds are the same, works with AncientDate and Date comparisons.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof AncientDate) {
            if (diff((AncientDate)obj) == 0) return true;
            return false;
        } else if (obj instanceof Date) {
            if (diff((Date)obj) == 0) return true;
            return false;
        }
        return false; // Not comparable to that object.
    }

    /** Standard y-m-d h:m:s display.
     */
    public String toString() {
        // Fields are not zero-padded, so the output looks like "1999-3-5 7:4:9".
        return getFullYear()
            + "-" + (getMonth()+1)
            + "-" + getDate()
            + " " + getHours()
            + ":" + getMinutes()
            + ":" + getSeconds();
    }

    /**
     * Returns an Oracle TO_DATE expression for this date.
     */
    public String toSQLString() {
        // The month comes first to match the 'MM-DD-YYYY HH24:MI:SS' mask passed to TO_DATE.
        return new StringBuilder()
            .append("TO_DATE('")
            .append(getMonth()+1)
            .append("-")
            .append(getDate())
            .append("-")
            .append(getFullYear())
            .append(" ")
            .append(getHours())
            .append(":")
            .append(getMinutes())
            .append(":")
            .append(getSeconds())
            .append("', 'MM-DD-YYYY HH24:MI:SS')")
            .toString();
    }

    public java.sql.Date getSqlDate()
    {
        return new java.sql.Date( getTimeInMillis( ));
    }

    public java.sql.Time getSqlTime()
    {
        return new java.sql.Time( getTimeInMillis( ));
    }

    public java.sql.Timestamp getSqlTimestamp()
    {
        return new java.sql.Timestamp( getTimeInMillis( ));
    }
}
