/*
 * Watches output lines for a set of substrings and warns the user with a modal dialog when a line
 * contains every one of them. The match list comes either as an array or as one string whose first
 * character is the delimiter, and check tests each line against it.
 */
package NCTR.util;

import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class DBErrorPatternTrigger implements OStreamPatternTrigger {

  String[] matchList;
  String message;
  String action;

  private void init( String[] _matchList, String _message, String _action) {
      matchList = _matchList;
      message = _message;
      action = _action;
  }

  public DBErrorPatternTrigger( String[] _matchList, String _message, String _action) {
    init( _matchList, _message, _action);
  }

  public DBErrorPatternTrigger( String delimitedList, String _message, String _action) {
      String[] _matchList = tokenLine( delimitedList);
      init( _matchList, _message, _action);
  }

  private String[] tokenLine( String s) {
        // Example: "@ORACLE@SUBJECT@Key" splits on '@' into ORACLE, SUBJECT and Key; s must be
        // non-empty for charAt(0).
        StringTokenizer st = new StringTokenizer( s.substring(1), ""+s.charAt(0)); // first char is the delimiter
        String[] list = new String[ st.countTokens() ];
        for (int i=0; st.hasMoreTokens(); i++)
            list[i] = st.nextToken();
        return list;
    }

// OStreamPatternTrigger interface
  public boolean check( String s) {
    boolean match = true; int i = 0;
    // Stops at the first missing substring; with an empty match list, match stays true and the
    // dialog is shown.
    while (match && i<matchList.length) {
      match = s.indexOf( matchList[i]) != -1;
      i++;
    }
    if (match)
      JOptionPane.showMessageDialog( null,
        message, "Database Warning", JOptionPane.WARNING_MESSAGE);
    return match;
  }

}
