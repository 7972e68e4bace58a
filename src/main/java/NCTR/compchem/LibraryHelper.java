/*
 * Batch-converts locus tags to locus ids through a temporary table, and prints timestamped
 * progress messages. click toggles a shared start time that ps uses to add the elapsed seconds,
 * and pd prints only when debug mode is on. The DEBUG and GOFFAONLY system properties are read
 * once, when the class loads.
 */
package NCTR.compchem;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LibraryHelper {

    final static int BATCH_SIZE = 500;
    public static boolean isGOFFAONLY = false;
    static boolean isDEBUGMODE = false;
    static long preTime = 0;

    static {
        // Any value of the property turns the mode on, even an empty one; only an absent property
        // leaves it off.
        String s1 = System.getProperty("DEBUG");
        if (s1 != null)
            isDEBUGMODE = true;
        s1 = System.getProperty("GOFFAONLY");
        if (s1 != null)
            isGOFFAONLY = true;
    }

    /**
     * Toggles timing: the first call records the current time, the next one clears it, so paired
     * calls bracket a timed stretch.
     */
    public static void click() {
        if (preTime == 0)
            preTime = System.currentTimeMillis();
        else
            preTime = 0;
    }

    /**
     * Get the locusid associated with the locustag.
     * 
     * @param locustag_list
     * @return 
     */
    public static List<GeneInfo> locusTag2LocusID(String[] locustag_list) {
        // Sends the tags in batches, then left-joins them to gene_info, so a tag with no match
        // still appears with locus id 0, since getInt returns 0 for SQL NULL. It returns null on a
        // database error.
        List<GeneInfo> ret_locusid = new ArrayList<GeneInfo>();

        try {
            pd("Start convert the locustag to locusid");
            click();
            Connection con = ArrayTrackDesk.getSharedInstance().getNewConnection();
            PreparedStatement ps = con
                    .prepareCall("insert into tmp_one_string values(?)");
            for (int i = 0; i < locustag_list.length; i++) {
                ps.setString(1, locustag_list[i]);
                ps.addBatch();
                // Flushes at i = 0, 500, 1000 and so on; the call after the loop sends whatever
                // rows remain.
                if (i % BATCH_SIZE == 0)
                    ps.executeBatch();
            }
            ps.executeBatch();
            ps.close();

            Statement st = con.createStatement();

            String strSql = "select a.key1 input_locustag, b.locusid from tmp_one_string a left join gene_info b on a.key1 = b.locustag";
            ResultSet rs = st.executeQuery(strSql);
            while (rs.next()) {
                GeneInfo g1 = new GeneInfo();
                g1.setLocusid(rs.getInt(2));
                g1.setLocusTag(rs.getString(1));

                ret_locusid.add(g1);
            }
            rs.close();
            con.close();
            pd("Finish converting the locustag to locusid");
            click();
            return ret_locusid;
        }
        catch (SQLException ex) {
            ps("Can not get the locusTag converted to locusid/EntrezGeneID. Please send the following error log to the NCTR support group.");
            ex.printStackTrace();
        }
        return null;
    }

    public static void ps(String _msg) {
        Date d1 = new Date();
        long duration = 0l;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");

        // While timing is on, prints the seconds since the last message or click and restarts the
        // clock, e.g. 3000 ms later it prints "-3".
        if (preTime != 0) {
            duration = (System.currentTimeMillis() - preTime) / 1000;
            preTime = System.currentTimeMillis();
        }

        if (preTime != 0)
            System.out.println("[" + format.format(d1) + "-" + duration + "] "
                    + _msg);
        else
            System.out.println("[" + format.format(d1) + "] " + _msg);
    }

    public static void pd(String _msg) {
        if (isDEBUGMODE)
            ps(_msg);
    }
}
