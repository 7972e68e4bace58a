package NCTR.app.arraytrack.vs2.log;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows and exports what LogTtestInfo logged for a significant gene list: the test that made it
 * (table log_ttest), the list's filter mode and group (log_ttest_genelistinfo) and the samples of
 * the test groups (log_ttest_sampleInfo). LogTtestInfo writes these tables by column position, so
 * they are read by position here too; the key and match columns are named from the tables'
 * metadata.
 */
public class LogExport {

   static final String[] TEST_LABELS = {
      "User", "Date", "Test", "Test options", "Filtering gene list", "Identifiers", "Data set naming", "Data options" };

   static final String[] SAMPLE_LABELS = { "Sample", "Group", "Dye swapped", "Hybridization", "Experiment" };

   /**
    * listName comes quote-escaped for SQL (Utils.escapeQuotes). With readOnly only tells whether
    * log information exists for the list; otherwise shows it in a frame of the desk, from where it
    * can be exported as an HTML file. The experiment column of the gene-list log holds the
    * experiment's id or its title, depending on the logging panel, so both are matched.
    */
   public static boolean ShowGeneListLogInfo(long expId, String listName, boolean readOnly) {
      ArrayTrackDesk desk = ArrayTrackDesk.getSharedInstance();
      String schema = desk.getSchemaName();
      String list_name = listName.replace("''", "'");
      Connection conn = null;
      try {
         conn = desk.getNewConnection();
         String exp_title = null;
         PreparedStatement ps = conn.prepareStatement("SELECT exptitle FROM " + schema + ".EXP WHERE expid = ?");
         ps.setLong(1, expId);
         ResultSet rs = ps.executeQuery();
         if (rs.next()) exp_title = rs.getString(1);
         ps.close();

         String gl_table = schema + ".log_ttest_genelistinfo";
         String[] gl_cols = columnNames(conn, gl_table);
         ps = conn.prepareStatement("SELECT * FROM " + gl_table + " WHERE " + gl_cols[2] + " = ? AND " +
                                    gl_cols[3] + " IN (?, ?)");
         ps.setString(1, list_name);
         ps.setString(2, String.valueOf(expId));
         ps.setString(3, exp_title != null ? exp_title : String.valueOf(expId));
         List<String[]> gl_rows = readRows(ps);
         if (readOnly) return !gl_rows.isEmpty();
         if (gl_rows.isEmpty()) {
            JOptionPane.showMessageDialog(desk, "No log information was found for gene list " + list_name + ".",
                                          "Log Info", JOptionPane.INFORMATION_MESSAGE);
            return false;
         }

         StringBuilder html = new StringBuilder("<html><body>");
         html.append("<h3>Gene list ").append(list_name).append(" (").append(exp_title).append(")</h3>");
         for (String[] gl_row : gl_rows) {
            html.append("<p>Filter mode: ").append(gl_row[1]).append(", group: ").append(gl_row[4]).append("</p>");
            html.append("<table border=1>");
            for (String[] test_row : rowsForLogId(conn, schema + ".log_ttest", gl_row[0])) {
               for (int ix = 0; ix < TEST_LABELS.length && ix + 2 < test_row.length; ix++) {
                  html.append("<tr><td>").append(TEST_LABELS[ix]).append("</td><td>").append(test_row[ix + 2]).append("</td></tr>");
               }
            }
            html.append("</table><p>Samples:</p><table border=1><tr>");
            for (String label : SAMPLE_LABELS) html.append("<th>").append(label).append("</th>");
            html.append("</tr>");
            for (String[] sample_row : rowsForLogId(conn, schema + ".log_ttest_sampleInfo", gl_row[0])) {
               html.append("<tr>");
               for (int ix = 1; ix < sample_row.length; ix++) html.append("<td>").append(sample_row[ix]).append("</td>");
               html.append("</tr>");
            }
            html.append("</table>");
         }
         html.append("</body></html>");

         final String log_html = html.toString();
         JEditorPane pane = new JEditorPane("text/html", log_html);
         pane.setEditable(false);
         JButton export_btn = new JButton("Export...");
         export_btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               Utils.promptSaveLogFile(log_html);
            }
         });
         JPanel pnl = new JPanel(new BorderLayout());
         JScrollPane scroll = new JScrollPane(pane);
         scroll.setPreferredSize(new Dimension(600, 400));
         pnl.add(scroll, BorderLayout.CENTER);
         pnl.add(export_btn, BorderLayout.SOUTH);
         desk.showComponentInFrame(pnl, "Log Info - " + list_name);
         return true;
      } catch (SQLException se) {
         se.printStackTrace();
         if (!readOnly) {
            JOptionPane.showMessageDialog(desk, "Error reading the log information:\n" + se.getMessage(),
                                          "Log Info", JOptionPane.ERROR_MESSAGE);
         }
         return false;
      } finally {
         if (conn != null) try { conn.close(); } catch (SQLException se) { System.err.println(se); }
      }
   }

   static String[] columnNames(Connection conn, String table) throws SQLException {
      Statement stmt = conn.createStatement();
      ResultSetMetaData md = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=0").getMetaData();
      String[] names = new String[md.getColumnCount()];
      for (int ix = 0; ix < names.length; ix++) names[ix] = md.getColumnName(ix + 1);
      stmt.close();
      return names;
   }

   /** Rows of table whose first column, the log id, equals log_id. */
   static List<String[]> rowsForLogId(Connection conn, String table, String log_id) throws SQLException {
      PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE " +
                                                   columnNames(conn, table)[0] + " = ?");
      ps.setLong(1, Long.parseLong(log_id.trim()));
      return readRows(ps);
   }

   static List<String[]> readRows(PreparedStatement ps) throws SQLException {
      List<String[]> rows = new ArrayList<String[]>();
      ResultSet rs = ps.executeQuery();
      int ncols = rs.getMetaData().getColumnCount();
      while (rs.next()) {
         String[] row = new String[ncols];
         for (int ix = 0; ix < ncols; ix++) row[ix] = rs.getString(ix + 1);
         rows.add(row);
      }
      ps.close();
      return rows;
   }
}
