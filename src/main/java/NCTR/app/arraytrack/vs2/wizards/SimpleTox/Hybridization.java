/*
 * Holds one hybridization record's column values as fields, prepares an insert for it, and reads
 * back its datasets as selectable nodes. SaveHybNew draws a new id from a sequence, stores it in
 * HYBID, and returns a statement with all 18 parameters bound, leaving execution to the caller.
 * loadDatasets queries by HYBID and, for each raw data row, adds a Raw node followed directly by
 * the Normalized nodes that loadDatasetNorm returns for that raw data id. Both loaders read
 * columns by position with a running counter, so each select list and its read sequence must
 * change together.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.wizards.analysis.SelectableDataNode;
import NCTR.app.arraytrack.vs2.wizards.analysis.SelectableDataNodeType;
import NCTR.util.Pair;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field names match the HYBRIDIZATION column names; fields are package-private and are set by the
 * constructors or directly by same-package code before SaveHybNew binds them.
 */
public class Hybridization {
    /**
     * Set by the second constructor or overwritten by SaveHybNew; loadDatasets uses it as the only
     * query key.
     */
    long HYBID;
    String HYBNAME;
    int ARRAYNUMINSLIDE; // array number in slide
    int SLIDEUSAGECOUNT; // count of slide usage
    String ARRAYTYPENAME;
    long EXPID;

    /**
     * Boxed so that a missing sample can be bound as SQL NULL instead of 0.
     */
    Long SAMPLEID1; // ID in Sample table
    Long SAMPLEID2; // ID in Sample table

    String LABELBYWHO;
    Date LABELDATE;

    String HYBPROTOCOL;
    String HYBBYWHO;
    Date HYBDATE;
    String HYBNOTES;

    String LABELNAME1;
    String LABELNAME2;
    String LABELNOTES;

    String CHANNEL;
    String ARRAYTYPEID;
    String BIO_REPLICATE;
    String TECH_REPLICATE;
    String NOTES1;
    String NOTES2;
    String NOTES3;
    String ARRAYID;

    /**
     * The statement has 18 columns and 18 placeholders, and SaveHybNew binds indexes 1 to 18 in
     * exactly this column order, so reordering columns here means renumbering every setter.
     */
    final String insert_hyb= "INSERT /* APPEND */ INTO HYBRIDIZATION (HYBID, HYBNAME, EXPID, SAMPLEID1, " +//4
            "LABELNAME1, SAMPLEID2, LABELNAME2, ARRAYTYPENAME, " +//8
            "SLIDEUSAGECOUNT, HYBBYWHO, HYBDATE, HYBNOTES, " +//12
            "LABELBYWHO, LABELDATE, ARRAYNUMINSLIDE, LABELNOTES, " +//16
            "CHANNEL, ARRAYTYPEID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**Prepares an insert of the current hybridization into the Hybridization table.
     * @param conn Connection to database.
     * @return the prepared insert statement with all parameters set.
     * @throws ExpException if preparing the statement fails.
     */
    public PreparedStatement SaveHybNew(Connection conn) throws ExpException {
        // Stays null only if prepareStatement itself fails, in which case the exception is
        // rethrown and nothing is returned.
        PreparedStatement stmt = null;
        try {
            String sql = insert_hyb;
            stmt = conn.prepareStatement(sql);

            // get new hyb id from the sequence
            HYBID = Utils.nextSeqVal("S_HYBRIDIZATION",conn);

            Utils.println_debug("hyb info: hybid="+HYBID+", hybName="+ this.HYBNAME+
                    ",expID="+ this.EXPID+",arrType="+ this.ARRAYTYPENAME);

            //Now insert into hybridization table
            stmt.setLong(1, HYBID);
            stmt.setString(2, this.HYBNAME);
            stmt.setLong(3, this.EXPID);
            // A null sample id is bound as a BIGINT NULL; a present one is unboxed. Parameter 6
            // for SAMPLEID2 follows the same rule.
            if (this.SAMPLEID1 != null) stmt.setLong(4, this.SAMPLEID1); else stmt.setNull(4, Types.BIGINT);
            stmt.setString(5, this.LABELNAME1);
            if (this.SAMPLEID2 != null) stmt.setLong(6, this.SAMPLEID2); else stmt.setNull(6, Types.BIGINT);
            stmt.setString(7, this.LABELNAME2);
            stmt.setString(8, this.ARRAYTYPENAME);
            stmt.setInt(9, this.SLIDEUSAGECOUNT);
            stmt.setString(10, this.HYBBYWHO);
            stmt.setDate(11, this.HYBDATE);
            stmt.setString(12, this.HYBNOTES);
            stmt.setString(13, this.LABELBYWHO);
            stmt.setDate(14, this.LABELDATE);
            stmt.setInt(15, this.ARRAYNUMINSLIDE);
            stmt.setString(16, this.LABELNOTES);
            stmt.setString(17, this.CHANNEL);
            stmt.setString(18,this.ARRAYTYPEID);
        } catch(SQLException e) {
            // Only the message is kept; the SQLException itself is not attached to the
            // ExpException.
            throw new ExpException(e.getMessage());
        }
        // The statement is returned unexecuted, so the caller must execute it (for example in a
        // batch) and close it.
        return stmt;
    }

    /**
     * Constructor with name and array type name.
     * @param hyb_Name name of hybridization
     * @param arrayType_Name name of the array type
     */
    public Hybridization(String hyb_Name, String arrayType_Name) {
        // HYBID and EXPID stay 0 here until they are assigned elsewhere; SaveHybNew then assigns
        // HYBID.
        this.HYBNAME=hyb_Name;
        this.ARRAYTYPENAME=arrayType_Name;
    }

    /**
     * Constructor with minimal information necessary for hybridization.
     * @param hyb_id hybridization id.
     * @param hyb_name hybridization name.
     * @param exp_id id to an experiment
     */
    public Hybridization(long hyb_id, String hyb_name, long exp_id) {
        // Used for an existing record whose id is already known, which is what loadDatasets needs.
        this.HYBID=hyb_id;
        this.HYBNAME=hyb_name;
        this.EXPID=exp_id;
    }

    /**
     * Selects a list of datasets: each raw data node of this hybridization
     * is followed by its normalization nodes.
     * @return a list of datasets of type SelectableDataNode.
     * @throws SQLException if database operation fails.
     */
    public List<SelectableDataNode> loadDatasets() throws SQLException {
        // The (+) outer joins keep the hybridization row even when it has no array type, sample,
        // image or raw data; such rows come back with a null arrayrawdataid and are skipped below.
        // The select list has 22 columns, read in this order.
        final String load_hyb_datasets_selectable_data_nodes = "" +
                "SELECT /*+ RULE */ h.hybid, h.hybname, at.arraytypename, at.channels, " +//4
                "s1.samplename, s2.samplename, " +//6
                "h.labelname1, h.labelname2," +//8
                "i.image1filename, i.image2filename, i.imageid, " +//11
                "ard.rawdatafilename, ard.description, ard.hasBackground, ard.arrayrawdataid, " +//15
                "s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, " +
                "s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID, " +
                "at.vendorname " +
                "FROM Hybridization h, ArrayType at, Sample s1, Sample s2, Image i, ArrayRawData ard\n" +
                "WHERE\n" +
                " h.hybid=? AND h.arraytypename = at.arraytypename(+) AND " +
                "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) " +
                "AND h.hybid = i.hybid(+) AND i.imageid = ard.imageid(+)\n" +
                "ORDER BY h.hybname, ard.arrayrawdataid";
        List<SelectableDataNode> lst = new ArrayList<SelectableDataNode>();
        List<SelectableDataNode> lst_norm = null;
        // The connection comes from the shared desktop instance and is passed on to
        // loadDatasetNorm for each raw data row.
        Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
        PreparedStatement stmt = conn.prepareStatement(load_hyb_datasets_selectable_data_nodes);
        stmt.setLong(1, HYBID);
        ResultSet rs = stmt.executeQuery();
        Utils.println_debug(load_hyb_datasets_selectable_data_nodes);
        // Each row is one raw data file of the hybridization, or a single all-null joined row when
        // none exists.
        while (rs.next()) {
            int cnum=1;
            long hyb_id = rs.getLong(cnum++);
            // getLong returns 0 for SQL NULL, so wasNull is checked to turn a missing id into -1,
            // the marker the node code uses.
            if (rs.wasNull()) hyb_id = -1;
            String hyb_name = rs.getString(cnum++);
            String atype = rs.getString(cnum++);
            int num_ch = rs.getInt(cnum++);
            String sample1 = rs.getString(cnum++);
            String sample2 = rs.getString(cnum++);
            String label1 = rs.getString(cnum++);
            String label2 = rs.getString(cnum++);
            String img1_filename = rs.getString(cnum++);
            String img2_filename = rs.getString(cnum++);
            long img_id = rs.getLong(cnum++);
            if (rs.wasNull()) img_id = -1;
            String raw_data_file_name = rs.getString(cnum++);
            String raw_data_descr = rs.getString(cnum++);
            // ard_has_bg: some may be null, check below
            String ard_has_bg_str = rs.getString(cnum++);
            // Case-insensitive: "y" or "Y" gives true; null, "N" or any other text gives false.
            boolean ard_has_bg = (ard_has_bg_str==null ? false : (ard_has_bg_str.toUpperCase().equals("Y") ? true : false));
            long ard_id = rs.getLong(cnum++);
            if (rs.wasNull()) ard_id = -1;

            MultiLevelId ch1_sdtm_subjid=null;
            MultiLevelId ch2_sdtm_subjid=null;
            // Reads three columns per channel, study id, subject variable and subject value, first
            // for sample 1 and then for sample 2. An id is built only when all three are present;
            // for example study 12 with "SUBJID" and "S01" gives a one-pair MultiLevelId, while a
            // null value leaves that channel's id null.
            for (int ch=1; ch<=2; ch++) {
                long ch_studyid = rs.getLong(cnum++);
                boolean ch_studyid_present=!rs.wasNull();
                String subjid_var = rs.getString(cnum++);
                String subjid_val = rs.getString(cnum++);
                if (ch_studyid_present && subjid_var!=null && subjid_val!=null) {
                    MultiLevelId subj_id = new MultiLevelId(ch_studyid,
                            Collections.singletonList(Pair.make(subjid_var,subjid_val)));
                    if (ch==1) {
                        ch1_sdtm_subjid=subj_id;
                    } else {
                        ch2_sdtm_subjid=subj_id;
                    }
                }
            }

            String arraytype_vendorname = rs.getString(cnum++);

            SelectableDataNode node=null;
            // An ard_id of -1 means the outer join found no raw data, so no node is made for this
            // row.
            if (ard_id!=-1) {
                // A raw data row without a description is labelled "no-name".
                String ard_descr_or_noname = (raw_data_descr!=null ? raw_data_descr : "no-name");
                // Two images "a.tif" and "b.tif" give "a.tif,b.tif"; with no second image only
                // "a.tif" is used.
                String img_descr = img1_filename+ (img2_filename!=null ? ","+img2_filename : "");
                SelectableDataNodeType data_category = SelectableDataNodeType.Raw;
                node = new SelectableDataNode(ard_descr_or_noname, null, null,
                        -1, null, //annot_id, annot_descr,
                        hyb_name, hyb_id,
                        atype, num_ch,
                        sample1, sample2,
                        label1, label2,
                        img_descr, img_id,
                        raw_data_descr, raw_data_file_name, ard_id,
                        null, -1, ard_has_bg, // no norm_descr, no norm_id, raw data doesn't have norm
                        data_category,
                        null, -1,
                        null, -1, null, null, // raw data doesn't have logratio result info
                        null, null, -1, null, -1, null, null,
                        ch1_sdtm_subjid, ch2_sdtm_subjid, // use sdtm subject ids if present
                        arraytype_vendorname
                        );
                // Runs one more query per raw data row on the same connection.
                lst_norm = loadDatasetNorm(conn, ard_id);
            }
            // Each Raw node is added with its normalization nodes immediately after it, so the
            // list alternates raw and normalized groups in ard id order.
            if (node!=null) {
                lst.add(node);
                if (lst_norm!=null) {
                    lst.addAll(lst_norm);
                    // Cleared after use so that a list is only added after the raw node it was
                    // loaded for.
                    lst_norm=null;
                }
            }
        }
        return lst;
    }

    /**
     * Returns the Normalized nodes for one raw data id, ordered by normid, or an empty list when
     * that raw data has no normalizations.
     */
    public List<SelectableDataNode> loadDatasetNorm(Connection conn, long raw_data_id) throws SQLException {
        // Same joins as loadDatasets plus an outer join to Normalization, keyed by raw data id
        // instead of hyb id. The three normalization columns come right after arrayrawdataid, so
        // the subject and vendor columns sit three positions later, 25 columns in all.
        final String load_hyb_datasets_selectable_data_nodes = "" +
            "SELECT /*+ RULE */ h.hybid, h.hybname, at.arraytypename, at.channels, " +//4
            "s1.samplename, s2.samplename, " +//6
            "h.labelname1, h.labelname2," +//8
            "i.image1filename, i.image2filename, i.imageid, " +//11
            "ard.rawdatafilename, ard.description, ard.hasBackground, ard.arrayrawdataid, " +//15
            "n.normByWho, n.normDescr, " +//17
            "n.normid," +
            "s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, " +
            "s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID, " +
            "at.vendorname " +
            "FROM Hybridization h, ArrayType at, Sample s1, Sample s2, Image i, ArrayRawData ard, Normalization n\n" +
            "WHERE\n" +
            " ard.arrayrawdataid=? AND h.arraytypename = at.arraytypename(+) AND " +
            "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) " +
            "AND h.hybid = i.hybid(+) AND i.imageid = ard.imageid(+) " +
            "AND ard.arrayrawdataid = n.arrayrawdataid(+)\n" +
            "ORDER BY h.hybname, ard.arrayrawdataid, n.normid";
        List<SelectableDataNode> lst = new ArrayList<SelectableDataNode>();
        PreparedStatement stmt = conn.prepareStatement(load_hyb_datasets_selectable_data_nodes);
        stmt.setLong(1, raw_data_id);
        ResultSet rs = stmt.executeQuery();
        Utils.println_debug(load_hyb_datasets_selectable_data_nodes);
        while (rs.next()) {
            int cnum=1;
            long hyb_id = rs.getLong(cnum++);
            if (rs.wasNull()) hyb_id = -1;
            String hyb_name = rs.getString(cnum++);
            String atype = rs.getString(cnum++);
            int num_ch = rs.getInt(cnum++);
            String sample1 = rs.getString(cnum++);
            String sample2 = rs.getString(cnum++);
            String label1 = rs.getString(cnum++);
            String label2 = rs.getString(cnum++);
            String img1_filename = rs.getString(cnum++);
            String img2_filename = rs.getString(cnum++);
            long img_id = rs.getLong(cnum++);
            if (rs.wasNull()) img_id = -1;
			String raw_data_file_name = rs.getString(cnum++);
			String raw_data_descr = rs.getString(cnum++);
            // ard_has_bg: some may be null, check below
            String ard_has_bg_str = rs.getString(cnum++);
            boolean ard_has_bg = (ard_has_bg_str==null ? false : (ard_has_bg_str.toUpperCase().equals("Y") ? true : false));
			long ard_id = rs.getLong(cnum++);
			if (rs.wasNull()) ard_id = -1;
            // The read is kept only to advance cnum; dropping it would shift every later column by
            // one.
            rs.getString(cnum++); // normByWho is not used
            String n_descr = rs.getString(cnum++);
            long norm_id = rs.getLong(cnum++);
            // Raw data without any normalization still yields one row, with a null normid mapped
            // to -1 and skipped below.
            if (rs.wasNull()) norm_id = -1;
            MultiLevelId ch1_sdtm_subjid=null;
            MultiLevelId ch2_sdtm_subjid=null;
            for (int ch=1; ch<=2; ch++) {
                long ch_studyid = rs.getLong(cnum++);
                boolean ch_studyid_present=!rs.wasNull();
                String subjid_var = rs.getString(cnum++);
                String subjid_val = rs.getString(cnum++);
                if (ch_studyid_present && subjid_var!=null && subjid_val!=null) {
                    MultiLevelId subj_id = new MultiLevelId(ch_studyid,
                            Collections.singletonList(Pair.make(subjid_var,subjid_val)));
                    if (ch==1) {
                        ch1_sdtm_subjid=subj_id;
                    } else {
                        ch2_sdtm_subjid=subj_id;
                    }
                }
            }
            String arraytype_vendorname = rs.getString(cnum++);

            SelectableDataNode node = null;
            // Only rows with a real normalization id become nodes; the background flag is forced
            // to false for them.
            if (norm_id!=-1) {
                String img_descr = img1_filename+ (img2_filename!=null ? ","+img2_filename : "");
                String norm_descr = n_descr;
                SelectableDataNodeType data_category = SelectableDataNodeType.Normalized;
                node = new SelectableDataNode(norm_descr, null, null,
                        -1, null, //annot_id, annot_descr,
                        hyb_name, hyb_id,
                        atype, num_ch,
                        sample1, sample2,
                        label1, label2,
                        img_descr, img_id,
                        raw_data_descr, raw_data_file_name, ard_id,
                        norm_descr, norm_id, false, // norm doesn't have bg
                        data_category,
                        null, -1,
                        null, -1, null, null, // norm data doesn't have logratio result info
                        null, null, -1, null, -1, null, null,
                        ch1_sdtm_subjid, ch2_sdtm_subjid, // use sdtm subject ids if present
                        arraytype_vendorname
                );
            }
            // Nodes keep the query order by normid, which is the order loadDatasets appends them
            // in.
            if (node!=null) {
                lst.add(node);
            }
        }
        return lst;
    }
}
