package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import NCTR.util.StringUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/*
 * This is essentially a static class, containing function to be used globally
 * in the EDKB.
 *
 */

public class Utils {

  /**
   * Create an ArrayList object, either from a View, or an Index table. The
   * initial size of the ArrayList is a hint, since we know how many items to
   * expect.
   *
   * @param conn an open connection.
   * @param sql the sql query string, which should be of the form 'SELECT
   *   colname FROM tablename [WHERE] [ORDER BY]'
   * @param init_size the initial size of the ArrayList. Since we know it, it is
   *   a hint to speed initialization by reducing reallocations.
   * @return the ArrayList object, or null, on error, or where no values were
   *   returned from the DB for the query.
   */
  public static final ArrayList getArrayListFromSql(Connection conn, String sql,
                                              int init_size) {
    // init_size only presizes the list, and a negative value makes ArrayList throw.
    ArrayList al = new ArrayList(init_size);
    Statement st = null;
    ResultSet rs = null;

    try {
      st = conn.createStatement();
      rs = st.executeQuery(sql);
      while (rs.next()) {
        String s = rs.getString(1);
        // Null and one-character values are skipped, so single-letter values never reach the list.
        if (s != null && s.length() > 1) {
          al.add(s);
        }
      }

      rs.close();
      if (st != null) {
        st.close();
      }
    }
    catch (SQLException sqle) {
      // On an SQLException a dialog is shown, and the values read before the failure are kept.
      JOptionPane.showMessageDialog(null, "Utils.getArrayListFromSql: " +
                                    sqle.getMessage());
    }

    // No values collected - return null.
    if (al.size() < 1) {
      return null;
    }
    else {
      return al;
    }
  }

  /**
   * Create an ArrayList from a CSV-type sequence in a single string.
   *
   * @param line the String to parse.
   * @param delim the delimeter between the elements of the string. It is
   *   specified as a String and matched with String.indexOf(), so it is not
   *   a regular expression.
   */
  public static final ArrayList getArrayListFromLine(String line, String delim) {
    // The line is consumed from the left one delimiter at a time, and empty fields become empty
    // strings. Example: "a,,b," with "," gives ["a", "", "b", ""].
    ArrayList al = new ArrayList(20);
    int delim_ix = 0;
    String val = "";

    while ((delim_ix = line.indexOf(delim)) != -1) {
      if (delim_ix == 0) {
        // Nothing there - just add an empty string.
        val = "";
      }
      else {
        val = line.substring(0, delim_ix);
      }

      if (delim_ix + 1 < line.length()) {
        // Exactly one character is skipped past the delimiter's start, so delim is expected to be
        // a single character. A longer delim leaves its remaining characters at the front of the
        // next value.
        line = line.substring(delim_ix + 1);
      }
      else {
        // We've removed the last delim - ie. nothing past it.
        line = "";
      }

      al.add(val);
    }

    // Add last value.
    if (line.length() > 0) {
      val = line;

      // Cut off eol characters.
      if ((delim_ix = line.indexOf("\n")) != -1) {
        val = val.substring(0, delim_ix);
      }

      al.add(val);
    }
    else {
      // We removed the last delimeter - add an empty val.
      al.add("");
    }

    return al;
  }


  /**
   * Convenience method to escape single quotes with extra single quotes - esp
   * for Oracle DB, and the SQL syntax.
   *
   * @param str the String to escape.
   * @return the escaped String.
   */
  public static final String escapeQuotes(String str) {
    return StringUtilities.escapeQuotesForSQL(str);
  }



  /**
   * Takes an ArrayList and returns the string forms of its non-null
   * elements in reverse order.
   */
  public static ArrayList getReverseList(ArrayList al) {
    int lsize = al.size();
    ArrayList al_opposit = new ArrayList(lsize);
    Object[] o = al.toArray();
    // Null elements are dropped, so the result can be shorter than the input.
    for (int i = lsize -1; i >= 0; i--) {
      if (o[i] != null) {
        al_opposit.add(o[i].toString());
      }
    }
    return al_opposit;
  }

  /**
   * Returns only the first token in a line.
   * String s is the line to be parsed.  Chars is probably " ".
   *
   */
  public static String getFirstToken(String s, String chars) {
    // Null and strings of length 0 or 1 are returned unchanged. A string made only of delimiter
    // characters has no token and is also returned unchanged.
    if (s != null && s.length() > 1) {
      StringTokenizer tkr = new StringTokenizer(s, chars);
      if (tkr.hasMoreTokens()) {
        s = tkr.nextToken();
      }
    }
    return s;
  }

  /**
   * Builds an Oracle TO_DATE expression for the given date, down to the second.
   */
  public static final String sqlDateFromDateObject(Date date_obj) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date_obj);
    // Calendar months are zero-based, hence the +1. Fields below 10 get a leading zero, for
    // example hour 7 becomes "07". The default time zone is used.
    int mo = cal.get(Calendar.MONTH) + 1;
    String mo_str = mo < 10 ? "0" + mo : String.valueOf(mo);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    String day_str = day < 10 ? "0" + day : String.valueOf(day);

    int hr = cal.get(Calendar.HOUR_OF_DAY);
    String hr_str = hr < 10 ? "0" + hr : String.valueOf(hr);
    int min = cal.get(Calendar.MINUTE);
    String min_str = min < 10 ? "0" + min : String.valueOf(min);
    int sec = cal.get(Calendar.SECOND);
    String sec_str = sec < 10 ? "0" + sec : String.valueOf(sec);

    return "TO_DATE('" + cal.get(Calendar.YEAR) + "-" + mo_str + "-" + day_str +
           " " + hr_str + ":" + min_str + ":" + sec_str +
           "', 'YYYY-MM-DD HH24:MI:SS')";

  }

  /**
   * Inserts the vals from the String array into the specified temporary table.
   *
   * @param temp_table the name of the temp table
   * @param vals the String array of vals to insert.
   * @throws SQLException on DB error.
   */
  public static void insertIntoTempTable(String temp_table, String[] vals,
                                          Connection conn) throws SQLException {
    // The table must take a single numeric column. Each value must parse as a BigDecimal or a
    // NumberFormatException stops the loop.
    PreparedStatement ins_pstmt = conn.prepareStatement(
        "INSERT INTO " + temp_table + " VALUES(?)");
    int stmts_per_batch = 500;
    int stmt_count = 0;

    System.out.println("*** insert total " + vals.length);
    for (int i = 0; i < vals.length; i++) {
      ins_pstmt.setBigDecimal(1, new BigDecimal(vals[i]));
      ins_pstmt.addBatch();
      // The count is pre-incremented and compared with >, so each full batch holds 501 rows. The
      // remainder goes in the final executeBatch.
      if (++stmt_count > stmts_per_batch) {
        ins_pstmt.executeBatch();
        ins_pstmt.clearBatch();
        stmt_count = 0;
      }
    }
    // Sends whatever is left, which is an empty batch when vals is empty.
    ins_pstmt.executeBatch();
    ins_pstmt.clearBatch();
  }

  /**
   * Pop up a small window w a label w text, centered on the parent component.
   * If passed parent is null, pop up at (300, 300) on the screen.
   */
  public static final JWindow showModelessMessageWindow(Component parent,
      String msg) {
    Window parent_win = parent == null ? null :
        SwingUtilities.windowForComponent(parent);
    JWindow msg_window = new JWindow(parent_win);
    msg_window.setBackground(Color.yellow);
    JLabel label = new JLabel(msg, JLabel.CENTER);
    label.setBackground(Color.yellow);
    label.setForeground(Color.blue);
    msg_window.getContentPane().add(label);
    label.setBorder(new EtchedBorder(12));
    Dimension dim = label.getPreferredSize();
    if (parent != null) {
      Rectangle parent_bounds = parent.getBounds();
      // The window is the label's preferred size plus 30 in each direction, with its corner offset
      // by half the label size from the parent's centre. Example: parent at (100,100) sized
      // 400x200 and label 80x20 gives bounds (260,190) sized 110x50.
      msg_window.setBounds(parent_bounds.x + parent_bounds.width / 2
                           - dim.width / 2,
                           parent_bounds.y + parent_bounds.height / 2
                           - dim.height / 2, dim.width + 30, dim.height + 30);
    }
    else {
      msg_window.setBounds(new Rectangle(300, 300, dim.width + 30,
                                         dim.height + 30));
    }
    msg_window.setVisible(true);
    msg_window.repaint(0);
    // Painting the label immediately makes the message visible even if the caller keeps the event
    // thread busy right after this returns.
    label.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    return msg_window;
  }

}
