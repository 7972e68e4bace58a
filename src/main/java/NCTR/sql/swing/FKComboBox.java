package NCTR.sql.swing;

import NCTR.sql.DBSession;

import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** A JComboBox which automatically loads and displays values matching user input.
* An instance of the class should correspond with a non-unique key, i.e. a foreign
* key column in a database.
*/
public class FKComboBox extends JComboBox {
    private StringBuffer selectBuf = new StringBuffer(250);
    private int selectBaseLen;
    private String whereStringBase;
    private FKComboKeySelectionManager keySelMgr;

    /** The general method is used to instantiate the combobox.
    * An intermediate string builder is used to generate the query.
    * This task benefits from a class which maintains sql queries.
    */
    public FKComboBox(String table_name, String display_fields_expr, String table_alias,
            boolean load_all_initially) {

        selectBuf.append("SELECT ");
        selectBuf.append(display_fields_expr);
        selectBuf.append(" FROM ");
        selectBuf.append(table_name);
        selectBuf.append(' ');
        selectBuf.append(table_alias);

        // Each load cuts the buffer back to this length, dropping the previous where and order
        // clause.
        selectBaseLen = selectBuf.length();

        // Both sides are uppercased, so the match ignores case. The pattern is bound as a
        // parameter after like.
        whereStringBase = "\nWHERE UPPER(" + display_fields_expr + ") like ";
        char reload_char;
        if ( load_all_initially ) {
            reload_char = KeyEvent.CHAR_UNDEFINED;
        } else {
            reload_char = KeyEvent.VK_ENTER;
        }
        keySelMgr = new FKComboKeySelectionManager(this, reload_char);
        // load needs the key selection manager
        if ( load_all_initially ) {
            load(null);
        }
    }

    /** Load the values matching the pattern, all values if the pattern is null or empty.
    */
    public void load(String pattern_str) {
        keySelMgr.setSearchString("Loading...");
        keySelMgr.updatePopupSearchStringDisplay();

        selectBuf.setLength(selectBaseLen);

        boolean has_pattern = pattern_str != null && pattern_str.length() != 0;
        if ( has_pattern ) {
            selectBuf.append(whereStringBase);
            // the pattern is bound as a parameter
            selectBuf.append("?");
        }

        // Sorted by the first display field.
        selectBuf.append("\nORDER BY 1");
        String query_str = selectBuf.toString();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Vector values_vec = new Vector(100);
            // The empty first entry is always present, even when no rows match.
            values_vec.add("");
            // Each load opens its own connection, closed in the finally block with the result set
            // and statement; errors on close are ignored.
            conn = DBSession.getNewConnection();
            stmt = conn.prepareStatement(query_str);
            if ( has_pattern ) {
                // Example: pattern ab is bound as %AB%, matching ab anywhere in the value.
                stmt.setString(1, "%" + pattern_str.toUpperCase() + "%");
            }
            rs = stmt.executeQuery();
            while ( rs.next() ) {
                values_vec.addElement(rs.getString(1));
            }
            // The model is replaced only on success. On SQLException the old values stay and the
            // search string still reads Loading....
            setModel(new DefaultComboBoxModel(values_vec));
            keySelMgr.setSearchString("");
            keySelMgr.updatePopupSearchStringDisplay();
        }
        catch (SQLException se) {
            System.err.println(se);
        } finally {
            try {
               if (rs != null) {
                  rs.close();
               }
               if (stmt != null) {
                  stmt.close();
               }
               if (conn != null) {
                  conn.close();
              }

            } catch (SQLException e) {
            }
        }
    }

    public static void main(String[] args) {
        TestFrame test_frame = new TestFrame();
        test_frame.setVisible(true);
    }
}
