package NCTR.app.arraytrack.vs2;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameListener;

/**
 * Base internal frame for the data-entry forms. It holds the shared cascade deletes and id
 * lookups, which build SQL by concatenating values into the statement text.
 */
public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener,  Printable {
    /**
     * Used both to parse user-entered dates and to format dates, so it must be assigned before
     * getMDY or getSqlDate runs.
     */
    SimpleDateFormat sdf;

    JInternalFrame inframe;
    /**
     * Holds the text of the most recent error. Each failure overwrites it and nothing here clears
     * it, so it can describe an earlier call.
     */
    String errorMsg = "";

    /**
     * Returns every getidfield value whose idfield equals id. It returns null, not an empty array,
     * both when no row matches and when the query fails, so callers must check for null.
     */
    protected long[] getIDsbyID(String tableName, String getidfield, String idfield, long id) {
        long[] ids = null;
        try {
            ArrayList al = new ArrayList();
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery("SELECT "+getidfield+" from "+tableName+" where "+idfield+" = "+id);

            while(rs.next()) {
                al.add(new Long(rs.getLong(1)));
            }
            if(al.size() != 0) {
                ids = new long[al.size()];
                Iterator it = al.iterator();
                int ix = 0;
                while(it.hasNext()) {
                    ids[ix++] = ((Long) it.next()).longValue();
                }
            }

            rs.close();
            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error when getidsbyID";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return ids;
    }

    /**
     * Deletes a sample and everything hanging off it in one transaction on a fresh connection, so
     * a failure at any step rolls back the whole set.
     */
    protected void deleteSample(long sample_id) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            System.out.println("1) Delete from HUMANINFO where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from HUMANINFO where sampleid = "+sample_id);

            System.out.println("2) Delete from RODENTINFO where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from RODENTINFO where sampleid = "+sample_id);
            
            // The VIVOTRT ids must be read before VIVOTRT rows are deleted, because VIVODOSE rows
            // are found only through them. The lookup runs on the shared connection, not on conn.
            long[] vivotrt_ids = getIDsbyID("VIVOTRT","VIVOTRTID","SAMPLEID", sample_id);
            if(vivotrt_ids != null) {
                for(int i =0;i < vivotrt_ids.length; i++) {
                    System.out.println("3) Delete from VIVODOSE where vivotrtid = "+vivotrt_ids[i]);
                    stmt.executeUpdate("Delete from VIVODOSE where vivotrtid = "+vivotrt_ids[i]);
                }                
            }
            System.out.println("4) Delete from VIVOTRT where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from VIVOTRT where sampleid = "+sample_id);
            
            // Same pattern as the in-vivo branch: the dose rows are removed by treatment id before
            // the treatments themselves.
            long[] vitrotrt_ids = getIDsbyID("VITROTRT","VITROTRTID","SAMPLEID", sample_id);
            if(vitrotrt_ids != null) {
                for(int j =0;j < vitrotrt_ids.length; j++) {
                    System.out.println("5) Delete from VITRODOSE where vitrotrtid = "+vitrotrt_ids[j]);
                    stmt.executeUpdate("Delete from VITRODOSE where vitrotrtid = "+vitrotrt_ids[j]);
                }                
            }
            System.out.println("6) Delete from VITROTRT where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from VITROTRT where sampleid = "+sample_id);
            
            // The SAMPLE row goes last, after every table that refers to it by sampleid.
            System.out.println("7) Delete from SAMPLE where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from SAMPLE where sampleid = "+sample_id);

            conn.commit();

            stmt.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting sample record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Deletes a hybridization with its images, raw data and normalizations, children first, in one
     * transaction.
     */
    protected void deleteHyb(long hybid) {
        Connection conn = null;
        Statement stmt = null;
        Statement img_stmt = null;
        Statement raw_stmt = null;
        Statement norm_stmt = null;
        ResultSet imgrs = null;
        ResultSet rawrs = null;
        ResultSet normrs = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            // Each nesting level has its own Statement because re-executing a Statement closes its
            // open ResultSet. Reusing one would end the outer loop after its first row. stmt is
            // kept for the updates only.
            img_stmt = conn.createStatement();
            raw_stmt = conn.createStatement();
            norm_stmt = conn.createStatement();

            // delete the images, raw data and norm data of this hybridization before the hybridization itself
            imgrs = img_stmt.executeQuery("Select imageid from image where hybid = "+hybid);

            while(imgrs.next()) {
                long imgid = imgrs.getLong(1);

                rawrs = raw_stmt.executeQuery("Select arrayrawdataid from arrayrawdata where imageid = "+imgid);

                while(rawrs.next()) {
                    long rawid = rawrs.getLong(1);

                    normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

                    while(normrs.next()) {
                        long normid = normrs.getLong(1);
                        System.out.println("DELETE FROM intensity WHERE NORMID="+normid);
                        System.out.println("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                            
                        // Intensity rows are removed before their NORMALIZATION row, and
                        // rawintensity before arrayrawdata, always child before parent.
                        stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                        stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                    }
                    System.out.println("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                    System.out.println("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);

                    stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                    stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);
                }

                System.out.println("DELETE FROM IMAGE WHERE IMAGEID="+imgid);

                stmt.executeUpdate("DELETE FROM IMAGE WHERE IMAGEID="+imgid);
            }
            System.out.println("DELETE FROM HYBRIDIZATION WHERE HYBID="+hybid);

            stmt.executeUpdate("DELETE FROM HYBRIDIZATION WHERE HYBID="+hybid);
            if(imgrs != null) imgrs.close();
            if(rawrs != null) rawrs.close();
            if(normrs != null) normrs.close();
            stmt.close();
            img_stmt.close();
            raw_stmt.close();
            norm_stmt.close();
            // The commit comes after all deletes, so a hybridization without its children is never
            // visible to other connections.
            conn.commit();
        }
        catch(Exception e) {
            e.printStackTrace();
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting hyb record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Same cascade as deleteHyb, starting at a single image instead of a hybridization.
     */
    protected void deleteImage(long imageid) {
        Connection conn = null;
        Statement stmt = null;
        Statement norm_stmt = null;
        Statement raw_stmt = null;
        ResultSet normrs = null;
        ResultSet rs = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            norm_stmt = conn.createStatement();
            raw_stmt = conn.createStatement();

            rs = raw_stmt.executeQuery("Select arrayrawdataid from arrayrawdata where imageid = "+imageid);

            while(rs.next()) {
                long rawid = rs.getLong(1);

                normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

                while(normrs.next()) {
                    long normid = normrs.getLong(1);

                    stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                    stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                }
                stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);
            }

            stmt.executeUpdate("DELETE FROM IMAGE WHERE IMAGEID="+imageid);
            if(rs != null) rs.close();
            if(normrs != null) normrs.close();
            stmt.close();
            norm_stmt.close();
            raw_stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting image record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Removes one raw data set, its normalizations and their intensities, in one transaction.
     */
    protected void deleteRawData(long rawid) {
        Connection conn = null;
        Statement stmt = null;
        Statement norm_stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            norm_stmt = conn.createStatement();

            ResultSet normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

            while(normrs.next()) {
                long normid = normrs.getLong(1);

                stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
            }
            stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
            stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);

            normrs.close();
            stmt.close();
            norm_stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting raw data record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Removes one normalization and its intensity rows, intensities first.
     */
    protected void deleteNormData(long normid) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
            stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);

            stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting norm data record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Runs caller-supplied SQL and collects the first column as longs. Like getIDsbyID, it returns
     * null for no rows or an error.
     */
    protected long[] getIDsbyExp(String sql) {
        long[] ids = null;
        try {
            ArrayList al = new ArrayList();
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            while(rs.next()) {
                al.add(new Long(rs.getLong(1)));
            }
            if(al.size() != 0) {
                ids = new long[al.size()];
                Iterator it = al.iterator();
                int ix = 0;
                while(it.hasNext()) {
                    ids[ix++] = ((Long) it.next()).longValue();
                }
            }
            rs.close();
            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error when getIDsbyExp";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return ids;
    }

    /**
     * An id below 1 is treated as "no experiment" and gives an empty list without touching the
     * database.
     */
    protected List getSampleItemsForExp(long exp_id) {
        if(exp_id < 1)
            return new ArrayList();

        List samples = new ArrayList();
        Set already_seen = new HashSet();  // add this sample to list only if it has not been added before
        String sql;
        try {
           // The first branch finds samples used by any hybridization of the experiment, whichever
           // experiment owns them. The second finds samples owned by the experiment. UNION ALL
           // keeps duplicates, so a sample that is both owned and hybridized comes back twice.
           sql = "SELECT s.sampleid, s.samplename, s.expid FROM Sample s "+
                 " WHERE EXISTS ( SELECT 'hi' from Hybridization h "+
                                 " where h.expid = "+exp_id +
                                 " AND (h.sampleid1 = s.sampleid " +
                                    " OR h.sampleid2 = s.sampleid) )\n" +
                 "UNION ALL\n" +
                 "SELECT sampleid, samplename, expid FROM Sample WHERE expid = "+ exp_id;
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                Long id = new Long(rs.getLong(1));
                // Keeps only the first row seen for each sampleid, so the list holds each sample
                // once, in result order.
                if(!already_seen.contains( id ) ) {
                    already_seen.add( id );
                    samples.add(new SampleItem(id.longValue(), rs.getString(2), rs.getLong(3)));
                }
            }

            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error gettint sample items for the experiment";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return samples;
    }

    /**
     * Fetches the next value of the named sequence through dual. It returns -1 both when no row
     * comes back and on error, so -1 is never a real id here.
     */
    private long getNextVal(Statement stmt, String generatorName) {
            try {
                ResultSet rs = stmt.executeQuery("SELECT "+generatorName + ".nextval from dual");

                if(rs.next()) {
                    long val =  rs.getLong(1);
                    rs.close();

                    return val;
                }
                else {
                    rs.close();
                    return -1;
                }
            }
            catch(SQLException sqle) {
                errorMsg = "error 1 when getting next val from generator "+generatorName;
                System.out.println(errorMsg+sqle.getMessage());
                        
                return -1;
            }
    }

    /**
     * Splits the sdf-formatted date on "/". This needs sdf's pattern to yield at least three
     * slash-separated fields, or nextToken throws. Field order follows the pattern.
     */
    private String[] getMDY(Date date) {
        String[] d = new String[3];
        String date_str  = sdf.format(date);
        StringTokenizer st = new StringTokenizer(date_str, "/");

        d[0] = st.nextToken();
        d[1] = st.nextToken();
        d[2] = st.nextToken();

        return d;
    }
    /**
     * Returns text to splice into SQL. Null or empty input gives the literal NULL. An unparsable
     * date shows optionmesg followed by the input in a dialog and returns a Java null.
     */
    private String getSqlDate(String datestr, String optionmesg) {
        String ora_date_str = null;

        if(datestr != null && datestr.length() > 0) {
            try {
                Date dd = sdf.parse(datestr.trim());
                ora_date_str = Utils.sqlDateFromDateObject(dd);
            }
            catch(ParseException pe) {
                System.out.println(" parse date exception");

                JOptionPane.showMessageDialog(inframe, optionmesg + datestr);
            }
        }
        else
            ora_date_str = "NULL";

        return ora_date_str;
    }
    /**
     * Reads the first matching protocol file for the experiment and type. It returns null when
     * there is no row, when the blob is empty, or when the query fails.
     */
    protected Blob getProtocolBlob(long expid, String ptc_type) {
        Blob blob = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            st = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

            rs = st.executeQuery("SELECT protocolfile FROM protocols WHERE expid = "+expid +
                                     "AND protocoltype='"+Utils.escapeQuotes(ptc_type) + "'");

            if(rs.next()) {
                blob = rs.getBlob(1);
                if(blob != null && blob.length() == 0) // treat an empty blob as missing
                    blob = null;
            }
            rs.close();
            st.close();
        }
        catch(SQLException sqle) {
            System.out.println("exception when export "+ expid + " ptc_type = " +ptc_type + " as blob " + sqle.getMessage());
        }

        return blob;
    }

    /**
     * Removes all protocol rows of the experiment in one committed transaction on a fresh
     * connection.
     */
    protected void deleteProtocols(long exp_id) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            stmt.executeUpdate("Delete from PROTOCOLS where expid = "+exp_id);

            stmt.close();
            conn.commit();
            conn.close();
        }
        catch(SQLException sqle) {
            sqle.printStackTrace();

            errorMsg = "!!!error when deleting protocols data record to db ";
            System.out.println(errorMsg+sqle.getMessage());
        }
     }    
}
