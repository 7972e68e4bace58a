/*
 * Holds one experiment from the EXP table and moves it between memory and a JDBC connection. It
 * loads title, owner and description, loads and merges protocols, builds SelectableDataNode lists
 * for the hybridizations and data sets below the experiment, and creates, updates or deletes its
 * row. Creation and deletion both depend on ArrayTrackDesk's schema checks: with schema 18.0 or
 * later on a user-specific schema a secureops stored procedure does the work, otherwise the class
 * runs its own INSERT plus PERMISSION row, or a child-first cascade of DELETE statements.
 * saveExpNew must assign the id before protocols are inserted so they carry it, and several
 * lookups open their own connection from ArrayTrackDesk.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.wizards.analysis.SelectableDataNode;
import NCTR.app.arraytrack.vs2.wizards.analysis.SelectableDataNodeType;
import NCTR.util.Pair;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Upper-case fields mirror EXP columns; an experiment is identified in the database only by EXPID,
 * so most methods read or write rows through that value.
 */
public class Experiment {

	/**
	 * A negative value, such as NEW_EXP_ID, marks an experiment not yet stored: saveExpNewToDB
	 * replaces it with a sequence value and deleteExp(Connection) answers -1 without touching the
	 * database.
	 */
	private long EXPID;
	
	private String EXPTITLE;
	/**
	 * Package-visible fields read by saveExpNewToDB and toSummary; loadExpFromDB leaves them
	 * untouched, so after a load they keep whatever the constructor or same-package code set, null
	 * by default.
	 */
	Date EXPDATE;
	String ARRAYPLATFORM;
	String EXPTYPE;
	String KEYWORDS;
	private String DESCRIPTION;
	
	/**
	 * Owner group id; getAllExpNamesByOwner filters on it and toSummary shows it under "User
	 * Group:".
	 */
	String OWNERID;
	String EXPERIMENTER;
	String INSTITUTE;
	String DIVISION;
	String COMMENTS;
	String PHENOTYPE;
    
    /**
     * addProtocol replaces the first entry of the same protocol type, compared without case,
     * instead of adding a second one; toSummary and the save and update paths pass this list on as
     * a whole.
     */
    private List<Protocol> protocols = new ArrayList<Protocol>();

    Hybridization hyb;
    
    
    public static final long NEW_EXP_ID = -1; //Dummy EID used for experiments that have not yet been created.
    
    final String load_exp = "SELECT * FROM EXP WHERE EXPID=?";
    final String load_protocols = "SELECT * FROM PROTOCOLS WHERE EXPID=?";
    /**
     * Oracle outer-join query: the (+) markers keep the experiment row even with no hybridization,
     * and keep each hybridization even without image, raw data or normalization, so any joined
     * level can come back null. The RULE hint asks Oracle for its rule-based optimizer. Its 28
     * columns are read by position in loadSelectableDataNodes, ending with the sample 1 and sample
     * 2 SDTM triples and the vendor name, and rows are ordered by hybridization name, raw data id
     * and normalization id so nodes of one hybridization stay together.
     */
    final String load_selectable_data_nodes = "SELECT /*+ RULE */ e.ownerid, e.exptitle, e.expid, h.hybname, h.hybid, at.arraytypename, at.channels, s1.samplename, s2.samplename, h.labelname1, h.labelname2,i.image1filename, i.image2filename, i.imageid, ard.rawdatafilename, ard.description, ard.hasBackground, ard.arrayrawdataid, n.normByWho, n.normDescr, n.normid,s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID, at.vendorname FROM Exp e, Hybridization h, ArrayType at, Sample s1, Sample s2, Image i, ArrayRawData ard, Normalization n\nWHERE\n e.expid=? AND e.expid = h.expid(+) AND h.arraytypename = at.arraytypename(+) AND h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) AND h.hybid = i.hybid(+) AND i.imageid = ard.imageid(+) AND ard.arrayrawdataid = n.arrayrawdataid(+)\nORDER BY h.hybname, ard.arrayrawdataid, n.normid";
 
    /**
     * Only id, title and owner are set; other fields stay null and the protocol list starts empty.
     * Pass NEW_EXP_ID for an experiment that saveExpNew is to create.
     */
    public Experiment(long exp_ID, String exp_Title, String owner_ID)  {
		this.EXPID = exp_ID;

		this.EXPTITLE = exp_Title;
		this.OWNERID = owner_ID;

    }
 

    /**
     * Refreshes title, owner and description from the EXP row with the current EXPID; the
     * SQLException on a missing row lets callers tell an unknown id from a row whose columns are
     * null.
     */
    public void loadExpFromDB(Connection conn) throws SQLException {

    	PreparedStatement stmt = conn.prepareStatement("SELECT * FROM EXP WHERE EXPID=?");
    	stmt.setLong(1, this.getEXPID());
    	ResultSet rs = stmt.executeQuery();

    	if (rs.next()) {
    		this.setEXPTITLE(rs.getString("EXPTITLE"));
    		this.setOWNERID(rs.getString("OWNERID"));
    		this.setDESCRIPTION(rs.getString("DESCRIPTION"));
    	} else {
    		throw new SQLException("Error loading experiment from DB");
    	}

    }
    
    /**
     * Loads the protocols of this experiment and returns how many were read.
     */
    public int loadProtocols(Connection conn) {

    	// Counts every row read, even rows that addProtocols later merges by type: two rows of
    	// type "Sample" return 2 yet leave one "Sample" protocol in the list.
    	int i = 0;
    	ArrayList<Protocol> al_ptcs = new ArrayList<Protocol>();

    	try {
    		PreparedStatement stmt = conn.prepareStatement("SELECT * FROM PROTOCOLS WHERE EXPID=?");
    		stmt.setLong(1, this.getEXPID());
    		ResultSet rs = stmt.executeQuery();

    		while (rs.next()) {

    			long p_id = rs.getLong("PROTOCOLID");
    			String p_name = rs.getString("PROTOCOLNAME");
    			String p_fname = rs.getString("PROTOCOLFILENAME");
    			String p_type = rs.getString("PROTOCOLTYPE");
    			String p_desc = rs.getString("DESCRIPTION");

    			// The experiment id comes from this object rather than from the row, which matches
    			// the WHERE filter anyway.
    			Protocol p = new Protocol(p_id, getEXPID(), p_type, p_name, p_fname, null, p_desc);
    			al_ptcs.add(p);

    			i++;
    		}
    		rs.close();
    		stmt.close();

    		// Merging through addProtocols lets a protocol already held with the same type be
    		// replaced, and the new one inherits the held protocol's positive protocol and
    		// experiment ids.
    		if (al_ptcs.size() > 0) {
    			addProtocols(al_ptcs);
    		}
    	} catch (SQLException e) {
    		// SQL errors are only printed: the count reached so far is returned, and no protocol
    		// is added because addProtocols runs only after the loop completes.
    		e.printStackTrace();
    	}

    	return i;
    }
    

    /**
     * Builds a flat list in which each hybridization node is followed directly by the nodes
     * Hybridization.loadDatasets returns for it. Unlike loadSelectableDataNodes, the hybridization
     * node carries only experiment and hybridization names and ids; array type, samples and labels
     * stay null or -1. The connection is used only for the hybridization query.
     */
    public List<SelectableDataNode> loadHybSelectableDataNode(Connection conn) throws SQLException {

        String load_hyb_selectable_data_nodes = "SELECT hybid, hybname FROM HYBRIDIZATION WHERE expid=?";

        List<SelectableDataNode> lst = new ArrayList<SelectableDataNode>();

        PreparedStatement stmt = conn.prepareStatement(load_hyb_selectable_data_nodes);
        stmt.setLong(1, EXPID);

        ResultSet rs = stmt.executeQuery();


        while (rs.next()) {
            int cnum = 1;
            long hyb_id = rs.getLong(cnum++);
            // getLong gives 0 for SQL NULL, so wasNull turns a missing id into -1, and such a row
            // yields neither a node nor children.
            if (rs.wasNull())
            	hyb_id = -1;
            String hyb_name = rs.getString(cnum++);
            
            SelectableDataNode node = null;
            List<SelectableDataNode> childNodes = null;

            if (hyb_id != -1) {

                SelectableDataNodeType data_category = SelectableDataNodeType.Hybridization;

                node = new SelectableDataNode(hyb_name,
                        getOWNERID(), getEXPTITLE(), getEXPID(),
                        null,
                        hyb_name, hyb_id,
                        null, -1,
                        null, null,
                        null, null,
                        null, -1, null,
                        null, -1,
                        null, -1,
                        false,
                        data_category,
                        null, -1,
                        null, -1,
                        null, null, null,
                        null, -1,
                        null, -1,
                        null, null, 
                        null, 
                        null, null);
               
                // This local Hybridization is separate from the hyb field; it is built only to
                // call loadDatasets, whose nodes are appended right after their parent.
                Hybridization hyb = new Hybridization(hyb_id, hyb_name, EXPID);
                childNodes = hyb.loadDatasets();
            }


            if (node != null) {
                lst.add(node);
            }

            if (childNodes != null) {
                lst.addAll(childNodes);
            }

        }

        return lst;
    }    
   
    /*
     * One node per result row: a hybridization without raw data, a raw data set,
     * or a normalized data set.
     */
    public List<SelectableDataNode> loadSelectableDataNodes(Connection conn) throws SQLException {

    	    // Columns are read by position through cnum, so the reads below must keep the order of
    	    // the SELECT list in load_selectable_data_nodes; adding a column there shifts every
    	    // later read.
    	    List<SelectableDataNode> lst = new ArrayList<SelectableDataNode>();

    	    PreparedStatement stmt = conn.prepareStatement(load_selectable_data_nodes);
    	    stmt.setLong(1, EXPID);

                
    	    ResultSet rs = stmt.executeQuery();

    	    while (rs.next()) {
    		int cnum = 1;

    		String exp_owner = rs.getString(cnum++);
    		String exp_title = rs.getString(cnum++);
    		long exp_id = rs.getLong(cnum++);

    		String hyb_name = rs.getString(cnum++);
    		// getLong returns 0 for SQL NULL, so each id read is followed by wasNull to turn a
    		// missing id into -1, the marker the branch tests below rely on.
    		long hyb_id = rs.getLong(cnum++);
    		if (rs.wasNull())
    			hyb_id = -1;


    		String atype = rs.getString(cnum++);
    		// With no array type joined, getInt yields 0 channels rather than null.
    		int num_ch = rs.getInt(cnum++);

    		String sample1 = rs.getString(cnum++);
    		String sample2 = rs.getString(cnum++);

    		String label1 = rs.getString(cnum++);
    		String label2 = rs.getString(cnum++);


    		String img1_filename = rs.getString(cnum++);
    		String img2_filename = rs.getString(cnum++);
    		long img_id = rs.getLong(cnum++);
    		if (rs.wasNull())
    			img_id = -1;

    		String raw_data_file_name = rs.getString(cnum++);
    		String raw_data_descr = rs.getString(cnum++);
    		String ard_has_bg_str = rs.getString(cnum++);
    		// Only "Y" in either case counts as having background; null, "N" or any other text
    		// gives false.
    		boolean ard_has_bg = ((ard_has_bg_str != null) && (ard_has_bg_str.toUpperCase().equals("Y"))) ? true : false;
    		long ard_id = rs.getLong(cnum++);
    		if (rs.wasNull())
    			ard_id = -1;

    		// The value is discarded, but the read is still needed to move cnum past column 19
    		// onto the normalization description.
    		rs.getString(cnum++); // normByWho, not used
    		String n_descr = rs.getString(cnum++);
    		long norm_id = rs.getLong(cnum++);
    		if (rs.wasNull())
    			norm_id = -1;

    		MultiLevelId ch1_sdtm_subjid = null;
    		MultiLevelId ch2_sdtm_subjid = null;

    		// Reads the SDTM triple for sample 1, then sample 2. A subject id is built only when
    		// study id, variable and value are all present; study 7 with variable "USUBJID" and a
    		// null value leaves that channel's id null.
    		for (int ch=1; ch <= 2; ch++) {
    			long ch_studyid = rs.getLong(cnum++);
    			boolean ch_studyid_present = !rs.wasNull();
    			String subjid_var = rs.getString(cnum++);
    			String subjid_val = rs.getString(cnum++);
    			if (ch_studyid_present && (subjid_var != null) && (subjid_val != null)) {
    				MultiLevelId subj_id = new MultiLevelId(ch_studyid, 
    						Collections.singletonList(Pair.make(subjid_var,subjid_val)));
    				if (ch == 1) {
    					ch1_sdtm_subjid = subj_id;
    				} else {
    					ch2_sdtm_subjid = subj_id;
    				}
    			}
    		}
    		// The vendor name is the last column, read after the loop's six reads.
    		String arraytype_vendorname = rs.getString(cnum++);

    		SelectableDataNode node = null;

    		// Branches are tested in order: a row with a hybridization and no raw data or
    		// normalization id gives a Hybridization node named after the hybridization, and only
    		// this kind carries the array type's vendor name.
    		if ( ((hyb_id != -1) && (ard_id == -1)) && (norm_id == -1) ) {
    			SelectableDataNodeType data_category = SelectableDataNodeType.Hybridization;

    			node = new SelectableDataNode(hyb_name, 
    					exp_owner, exp_title, exp_id, 
    					null, 
    					hyb_name, hyb_id,
    					atype, num_ch, sample1, sample2, label1, label2,
    					null, -1,  
    					null, null,
    					-1,  
    					null, 
    					-1, false,
    					data_category,
    					null, -1, null, -1, null, null, null, null, -1, null, -1, null, null,
    					ch1_sdtm_subjid, ch2_sdtm_subjid,
    					arraytype_vendorname);

    		} 

    		else if (ard_id != -1) {

    			// A raw data set with no description is named "no-name" so the node still has a
    			// label.
    			String ard_descr_or_noname = ((raw_data_descr != null) ? raw_data_descr : "no-name");
    			// Joins the two image file names with a comma: "a.tif" and "b.tif" give
    			// "a.tif,b.tif", and with no second image only the first name remains.
    			String img_descr = img1_filename + ((img2_filename != null) ? ("," + img2_filename) : "");

    			SelectableDataNodeType data_category = SelectableDataNodeType.Raw;

    			node = new SelectableDataNode(ard_descr_or_noname, exp_owner, exp_title, exp_id, null, hyb_name, hyb_id,
    					atype, num_ch,
    					sample1, sample2, label1, label2,
    					img_descr, img_id, raw_data_descr, raw_data_file_name, 
    					ard_id, 
    					null, -1,
    					ard_has_bg,
    					data_category,
    					null, -1, null, -1, null, null, null, null, -1, null, -1, null, null, ch1_sdtm_subjid, ch2_sdtm_subjid,
    					null); //rawdata doesn't have vendorname

    		} else if (norm_id != -1) {
    			// Reached only when the row has no raw data id, since the raw branch is tested
    			// first; the node is named by the normalization description.
    			String img_descr = img1_filename + ((img2_filename != null) ? ("," + img2_filename) : "");
    			String norm_descr = n_descr;

    			SelectableDataNodeType data_category = SelectableDataNodeType.Normalized;

    			node = new SelectableDataNode(norm_descr, exp_owner, exp_title, exp_id, null, hyb_name, hyb_id,
    					atype, num_ch,
    					sample1, sample2, label1, label2,
    					img_descr, img_id, raw_data_descr, raw_data_file_name, 
    					ard_id, 
    					norm_descr, norm_id,
    					false, //hasbackground is always false for normalization
    					data_category,
    					null, -1, null, -1, null, null, null, null, -1, null, -1, null, null, ch1_sdtm_subjid, ch2_sdtm_subjid,
    					null); //normalization doesn't have vendorname

    		}
    		// A row matching no branch adds nothing: an experiment with no hybridizations returns
    		// one all-null joined row whose ids are all -1, so the list comes back empty.
    		if (node != null) lst.add(node);
    	    }

    	    return lst;
    
    }

    /**
     * Save a new experiment to the database.  A negative experiment id is
     * first replaced with the next value of the S_EXP sequence.
     */
    public void saveExpNewToDB(Connection conn) throws SQLException {
        
    	// Replacing a negative id changes the EXPID field itself; saveExpNew then reads that new
    	// value for the protocols. A non-negative id is inserted as given.
    	if (this.EXPID < 0) { this.EXPID = Utils.nextSeqVal("S_EXP", conn); }

    	PreparedStatement stmt = null;

    	try { 
        
            // The procedure path needs both checks to pass, a schema version of at least 18.0 and
            // a connection to a user-specific schema; otherwise the direct insert runs.
            boolean exp_creation_proc_usable = ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) &&
                                               ArrayTrackDesk.isConnectionToUserSpecificSchema();
            
            if (exp_creation_proc_usable) {

                System.out.println("Creating exp via secureops procedure.");

                // The stored procedure creates the experiment together with its management permission.
                String sql_creation = "{call secureops.create_exp_with_mgt_perm(?,?,?,?,?,?,?,?,?,?,?,?,?)}";
                // The 13 parameters follow the same order as the INSERT column list below, so both
                // branches store the same values; insertPermission is called only on the other
                // branch.
                stmt = conn.prepareCall(sql_creation);
                stmt.setLong(1,EXPID);
                stmt.setString(2, EXPTITLE);
                stmt.setDate(3, EXPDATE);
                stmt.setString(4, ARRAYPLATFORM);
                stmt.setString(5, EXPTYPE);
                stmt.setString(6, KEYWORDS);
                stmt.setString(7, DESCRIPTION);
                stmt.setString(8, OWNERID);
                stmt.setString(9, EXPERIMENTER);
                stmt.setString(10, INSTITUTE);
                stmt.setString(11, DIVISION);
                stmt.setString(12, COMMENTS);
                stmt.setString(13, PHENOTYPE);
                stmt.executeUpdate();
                
            } else {
            	
                System.out.println("Creating exp via direct insert.");

                // The KEYWORDS field is written to the column named KEYWORD.
                stmt = conn.prepareStatement("INSERT INTO EXP (EXPID, EXPTITLE, EXPDATE, ARRAYPLATFORM, EXPTYPE, KEYWORD, DESCRIPTION, OWNERID,  EXPERIMENTER, INSTITUTE, DIVISION, COMMENTS, PHENOTYPE ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            	stmt.setLong(1, this.EXPID);
            	stmt.setString(2, this.EXPTITLE);
            	stmt.setDate(3, this.EXPDATE);
            	stmt.setString(4, this.ARRAYPLATFORM);
            	stmt.setString(5, this.EXPTYPE);
            	stmt.setString(6, this.KEYWORDS);
            	stmt.setString(7, this.DESCRIPTION);
            	stmt.setString(8, this.OWNERID);
            	stmt.setString(9, this.EXPERIMENTER);
            	stmt.setString(10, this.INSTITUTE);
            	stmt.setString(11, this.DIVISION);
            	stmt.setString(12, this.COMMENTS);
            	stmt.setString(13, this.PHENOTYPE);

            	stmt.executeUpdate();

                // Permission is inserted as a separate step on the same connection.
                insertPermission(conn);
            	
            }
    	} finally {
            // Close resources.
            if (stmt != null) { stmt.close(); }
    	}

    }    
    
    /**
     * Save new experiment, as well as protocols, to database.
     */
    public void saveExpNew(Connection conn) throws ExpException {
       
        // Order matters: saveExpNewToDB assigns the id first, updateExpID4Protocols copies it into
        // each protocol, then Protocol.insertProtocols stores them. Any exception, SQL or not,
        // becomes an ExpException with code -1 and the original message appended; no commit or
        // rollback happens here, so transaction handling is left to the caller's connection.
        try {
            saveExpNewToDB(conn);
            updateExpID4Protocols(EXPID);
            Protocol.insertProtocols(conn, this.protocols);
        } catch (Exception ex) {
            throw new ExpException(-1, "Exp New", "Error inserting new experiment.\n"+ ex.getMessage());
        }
        
    }

    /**
     * Writes only title and description; other columns keep their stored values. Returns the
     * affected row count, 0 when no row has this id.
     */
    public int updateExpToDB(Connection conn) throws SQLException {

    	int ret = -1;

    	String ins_cmd = "UPDATE EXP SET EXPTITLE=?, DESCRIPTION=?"
            + " WHERE EXPID=?";

    	PreparedStatement pstmt = conn.prepareStatement(ins_cmd);
    	pstmt.setString(1, this.getEXPTITLE());
    	// A null description is stored as an empty string.
    	pstmt.setString(2, (this.getDESCRIPTION()==null? "": this.getDESCRIPTION()));
    	pstmt.setLong(3, this.getEXPID());

    	ret = pstmt.executeUpdate();

    	return ret;
    }
    

    /**
     * A zero row count throws an ExpException that the catch below wraps again, so callers see
     * "Error for updating new experiment." followed by the inner message. Protocols are updated
     * only after the EXP row update succeeds.
     */
    public void updateExp(Connection conn) throws ExpException {

    	try {            
    		int exec_exp = updateExpToDB(conn);
    		if(exec_exp < 1) throw new ExpException("Error for updating experiment to DB.");
    		Protocol.updateProtocols(conn, protocols);
    	} catch (Exception ex) {
    		throw new ExpException(-1, "Exp Update", "Error for updating new experiment.\n"+ ex.getMessage());
    	}

    }    

    
    /**
     * Without the secureops procedure, first deletes associated Normalization, Intensity data,
     * then associated ArrayRawData, RawIntensity, Image, then Hybridization,
     * Sample and Experiment records.
     * Returns -1 for an unsaved experiment, otherwise the result of the delete.
     */
    public int deleteExp(Connection conn) throws SQLException {
    	
        // An unsaved experiment answers -1 without any database call; deleteExp() treats every
        // result below 1 as a failure.
        if (this.getEXPID() < 0) return -1;

    	PreparedStatement stmt = null;

        try { 
            
            // Same two checks as in saveExpNewToDB; the procedure path returns the procedure's
            // numeric out parameter instead of a row count.
            boolean exp_delete_proc_usable = ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) &&
                                       ArrayTrackDesk.isConnectionToUserSpecificSchema();

            if (exp_delete_proc_usable) {                
                stmt = conn.prepareCall("{call secureops.delete_exp(?,?)}");
                stmt.setLong(1, EXPID);
                ((CallableStatement)stmt).registerOutParameter(2, Types.NUMERIC);
                stmt.executeUpdate();
                
                return ((CallableStatement)stmt).getInt(2);
            }
            
            // delete hybridization
            long[] hyb_ids = getIDsbyExp(conn, "select hybid from hybridization where expid= " + EXPID);
            // getIDsbyExp returns null rather than an empty array when nothing matches, hence the
            // null checks. Hybridizations, which point at samples through sampleid1 and sampleid2
            // as the join query shows, are removed before the samples, and the EXP row goes last.
            if (hyb_ids != null) {
            	for (int i = 0; i < hyb_ids.length; i++) {
            		deleteHyb(conn, hyb_ids[i]);
            	}
            }
            
            // delete sample
            long[] sample_ids = getIDsbyExp(conn, "select sampleid from sample where expid = "+ EXPID);
            if (sample_ids != null) {
            	for (int j = 0; j < sample_ids.length; j++) {
            		deleteSample(conn, sample_ids[j]);
            	}
            }
            
            // delete experiment
            String sql = "Delete from EXP where expid = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, EXPID);
            // The count is 1 for a found experiment and 0 if the row is already gone, which makes
            // deleteExp() roll back.
            int ret = stmt.executeUpdate();
            stmt.close();

            return ret;
            
        } finally {
    	// Close resources
            if (stmt != null) { stmt.close(); }
        }
    	
    }
    
    /**
     * Delete all data associated with this experiment in a single transaction
     * on a new connection.
     */
    public void deleteExp() throws ExpException, SQLException {

        // A fresh connection with auto-commit off makes the whole cascade one transaction that is
        // committed only when deleteExp(conn) returns at least 1. Any exception, including the
        // ExpException for a result below 1, causes a rollback and is rethrown as ExpException
        // with code -1; if the rollback itself fails, its message is thrown instead. The
        // connection is closed in every case.
        Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
    	
    	try {
            conn.setAutoCommit(false);
            int exec_del = deleteExp(conn);
            if( exec_del < 1) {
            	throw new ExpException("Delete Exp: Error for Deleting Experiment.");
            }
            conn.commit();	
    	} catch (Exception ex) {
            ex.printStackTrace();
            if (conn != null) {
                try {
			conn.rollback();
		} catch (SQLException e) {
			throw new ExpException(-1, "Delete Exp", e.getMessage());
		}
            }
            throw new ExpException(-1, "Delete Exp", ex.getMessage());
    	} finally {
            // Close the connection.
            if (conn != null) { 
                conn.close();
            }
        }
    }

    /**
     * Deletes a sample's dependent rows before the sample: human and rodent info, then doses and
     * treatments for in-vivo and in-vitro data, then the SAMPLE row. Treatment ids are collected
     * first so each treatment's dose rows can be removed before the treatment rows they refer to.
     */
    private void deleteSample(Connection conn, long sample_id) throws SQLException {

        Statement stmt = conn.createStatement();
        
        System.out.println("1) Delete from HUMANINFO where sampleid = " + sample_id);
        stmt.executeUpdate("Delete from HUMANINFO where sampleid = " + sample_id);
        
        System.out.println("2) Delete from RODENTINFO where sampleid = " + sample_id);
        stmt.executeUpdate("Delete from RODENTINFO where sampleid = " + sample_id);
        
        long[] vivotrt_ids = getIDsbyID(conn, "VIVOTRT", "VIVOTRTID", "SAMPLEID", sample_id);
        if (vivotrt_ids != null) {
        	for (int i = 0; i < vivotrt_ids.length; i++) {
                    System.out.println("3) Delete from VIVODOSE where vivotrtid = " + vivotrt_ids[i]);
                    stmt.executeUpdate("Delete from VIVODOSE where vivotrtid = " + vivotrt_ids[i]);
        	}
        }
        	
        System.out.println("4) Delete from VIVOTRT where sampleid = " + sample_id);
        stmt.executeUpdate("Delete from VIVOTRT where sampleid = " + sample_id);
        
        long[] vitrotrt_ids = getIDsbyID(conn, "VITROTRT", "VITROTRTID", "SAMPLEID", sample_id);
        if (vitrotrt_ids != null) {
        	for (int j = 0; j < vitrotrt_ids.length; j++) {
                    System.out.println("5) Delete from VITRODOSE where vitrotrtid = " + vitrotrt_ids[j]);
                    stmt.executeUpdate("Delete from VITRODOSE where vitrotrtid = " + vitrotrt_ids[j]);
        	}
        }
        System.out.println("6) Delete from VITROTRT where sampleid = " + sample_id);
        stmt.executeUpdate("Delete from VITROTRT where sampleid = " + sample_id);
        
        System.out.println("7) Delete from SAMPLE where sampleid = " + sample_id);
        stmt.executeUpdate("Delete from SAMPLE where sampleid = " + sample_id);
        
        stmt.close();

    }
    
    /**
     * Builds the query by concatenation: ("VIVOTRT", "VIVOTRTID", "SAMPLEID", 42) gives "SELECT
     * VIVOTRTID from VIVOTRT where SAMPLEID = 42". The first column of each row is copied into a
     * long array in result order, and null is returned rather than an empty array when nothing
     * matches.
     */
    private long[] getIDsbyID(Connection conn, String tableName,
            String getidfield, String idfield, long id) throws SQLException
    {
        long ids[] = null;
        ArrayList al = new ArrayList();

        String sql = "SELECT " + getidfield + " from " + tableName + " where " +
                idfield + " = " + id;

        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
            al.add(new Long(rs.getLong(1)));
        }
        if (al.size() != 0) {
            ids = new long[al.size()];
            Iterator it = al.iterator();
            int ix = 0;
            while (it.hasNext()) {
                ids[ix++] = ((Long) it.next()).longValue();
            }
        }
        
        rs.close();
        stmt.close();

        return ids;
}

    
    /**
     * Walks image, raw data and normalization rows with one Statement per level, because running a
     * new query on a Statement closes its open ResultSet, so nested loops need separate
     * statements; a fourth statement does the deletes. Rows are deleted innermost first, ending
     * with the HYBRIDIZATION row.
     */
    private void deleteHyb(Connection conn, long hybid) throws SQLException {
        
        Statement stmt = null;
        Statement img_stmt = null;
        Statement raw_stmt = null;
        Statement norm_stmt = null;
        ResultSet imgrs = null, rawrs = null, normrs = null;
        
        stmt = conn.createStatement();
        img_stmt = conn.createStatement();
        raw_stmt = conn.createStatement();
        norm_stmt = conn.createStatement();

        imgrs = img_stmt.executeQuery("Select imageid from image where hybid = " + hybid);
        
        while (imgrs.next()) {
        	
            long imgid = imgrs.getLong(1);
            
            // Re-running raw_stmt for each image replaces the previous raw data result set; normrs
            // is replaced the same way for each raw data id.
            rawrs = raw_stmt.executeQuery("Select arrayrawdataid from arrayrawdata where imageid = " + imgid);
            
            while (rawrs.next()){
            	
                long rawid = rawrs.getLong(1);
                
                normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = " + rawid);
                
                while (normrs.next()) {
                    long normid = normrs.getLong(1);
                    System.out.println("DELETE FROM intensity WHERE NORMID="+normid);
                    System.out.println("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                    // Intensity rows go before their normalization row, and raw intensity rows
                    // before their raw data row, so no row is left pointing at a deleted parent.
                    stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                    stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                }
                
                System.out.println("DELETE FROM rawintensity WHERE arrayrawdataID=" + rawid);
                System.out.println("DELETE FROM arrayrawdata WHERE arrayrawdataID=" + rawid);
                stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID=" + rawid);
                stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID=" + rawid);
            }
            
            System.out.println("DELETE FROM IMAGE WHERE IMAGEID=" + imgid);
            stmt.executeUpdate("DELETE FROM IMAGE WHERE IMAGEID=" + imgid);
        }
        
        System.out.println("DELETE FROM HYBRIDIZATION WHERE HYBID=" + hybid);
        stmt.executeUpdate("DELETE FROM HYBRIDIZATION WHERE HYBID=" + hybid);
    
        if (imgrs != null) imgrs.close();
        if (rawrs != null) rawrs.close();
        if (normrs != null) normrs.close();
        stmt.close();
        img_stmt.close();
        raw_stmt.close();
        norm_stmt.close();
    }
    
    /**
     * Runs a caller-built query and returns its first column as a long array, or null when there
     * are no rows; callers put the experiment id into the SQL text themselves.
     */
    private long[] getIDsbyExp(Connection conn, String sql) throws SQLException {
        
        long ids[] = null;
        ArrayList al = new ArrayList();

        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();

        while (rs.next()){
            al.add(new Long(rs.getLong(1)));
        }

        if (al.size() != 0) {
            ids = new long [al.size()];
            Iterator it = al.iterator();
            int ix = 0;
            while (it.hasNext()){
                ids[ix++] = ((Long)it.next()).longValue();
            }
        }
        
        rs.close();
        stmt.close();

        return ids;
    }

    public void SetHybirdization(Hybridization h) {
    	this.hyb = h;
    }
   
    /**
     * The user name is compared exactly to "ANONYMOUS" after ArrayTrackDesk upper-cases it; any
     * other user gets a row with rights "RWP" under their own name.
     */
    private void insertPermission(Connection conn) throws SQLException {

        String userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
    
    	PreparedStatement stmt = conn.prepareStatement("INSERT INTO PERMISSION (EXPID,USER_NAME,RIGHTS) VALUES(?,?,?)");
        stmt.setLong(1, this.EXPID);
        if (userName.equals("ANONYMOUS")) {
            // Anonymous users grant read/write access to everyone.
            stmt.setString(2, "*ALL*");
            stmt.setString(3, "RW");
        } else {
            stmt.setString(2, userName);
        	stmt.setString(3, "RWP");
        }
        stmt.executeUpdate();        

    }

    /**
     * A new connection from ArrayTrackDesk is used, and rownum <= 1 stops Oracle after the first
     * match; true means some EXP row has this id.
     */
    public boolean isExpInDB() throws SQLException {
    	
        Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();	
        PreparedStatement stmt = null;
        ResultSet rs = null;

    	try {
            stmt = conn.prepareStatement("SELECT 1 FROM exp WHERE expid=? and rownum <= 1");
            stmt.setLong(1, this.getEXPID());

            rs = stmt.executeQuery();

            return (rs.next());
    	} finally {
            if (rs != null) { rs.close(); }
            if (stmt != null) { stmt.close(); }
    	}
    }
    
    /**
     * Compares the title with every EXP title, across all owners, by exact case-sensitive
     * List.contains. A stored experiment finds its own title, and if reading the titles fails the
     * list is empty and the answer is false.
     */
    public boolean isDupNameInDB() {
    	
    	List<String> expname_list = getAllExpName();
    	if(expname_list.contains(this.getEXPTITLE())) {
    		return true;	
    	}
        return false;       
        
    }

    /**
     * "Empty" here means no SAMPLE row has this experiment id; hybridizations and other tables are
     * not checked.
     */
    public boolean isExpEmpty() throws SQLException {
    	
    	Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	try {
            stmt = conn.prepareStatement("SELECT 1 FROM sample WHERE expid=? and rownum <= 1");
            stmt.setLong(1, this.getEXPID());

            rs = stmt.executeQuery();

            return !(rs.next());
    
    	} finally {
            if (rs != null) { rs.close(); }
            if (stmt != null) { stmt.close(); }
    	}
    }

    /**
     * Returns the title and owner id stored for this experiment's id, or null if none.
     */
    public Pair<String, String> getExpTitleAndOwner() throws SQLException {
    	
    	// Reads the stored values for this id rather than the fields, so it shows what the
    	// database holds even after local changes.
    	Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
    	PreparedStatement stmt = null;
    	String sql = "SELECT exptitle, ownerid From exp WHERE expid=?";

        try {
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, this.getEXPID());

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()){
                return null;
            }

            return Pair.make(rs.getString(1), rs.getString(2));
        } finally {
            if (stmt!=null) {stmt.close();} 
        }
    }
    
    /**
     * Overwrites every protocol's experiment id, including ids already set.
     */
    public void updateExpID4Protocols(long exp_id)
    {
    	for (Protocol p : this.protocols) {
    		p.setExpID(exp_id);
    	}
    }
    
    /**
     * docType must not be null, as equalsIgnoreCase is called on it. "text/html" in any case gives
     * readable labels and Protocol.toHTML; any other value gives column-style labels and
     * Protocol.toString. The LinkedHashMap keeps entries in insertion order, and null fields
     * become "" except EXPTITLE, which is stored as it is.
     */
    public LinkedHashMap<String, String> toSummary(String docType)
    {
    	LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
    	if (docType.equalsIgnoreCase("text/html")) {
    		lhm.put("Experiment Name:", EXPTITLE);
    		lhm.put("User Group:", OWNERID == null ? "": OWNERID);
    		lhm.put("Experimenter:", EXPERIMENTER == null ? "" : EXPERIMENTER);
    		lhm.put("Date:", EXPDATE == null ? "" : EXPDATE.toString());
    		lhm.put("Institute:", INSTITUTE == null ? "": INSTITUTE);
    		lhm.put("Division:", DIVISION == null ? "" : DIVISION);
    		lhm.put("Experiment Types:", EXPTYPE == null ? "" : EXPTYPE);
    		lhm.put("Keywords:", KEYWORDS == null ? "" : KEYWORDS.toString());
    		lhm.put("Description:", DESCRIPTION == null ? "" : DESCRIPTION);
    		lhm.put("Phenotype:", PHENOTYPE == null ? "" : PHENOTYPE);
    		lhm.put("Comments:", COMMENTS == null ? "" : COMMENTS);
    		lhm.put("Arrayplatform:", ARRAYPLATFORM == null ? "" : ARRAYPLATFORM);
    		lhm.put("Protocols:", protocols == null ? "" : Protocol.toHTML(getProtocols()));
    		
        } else {
    		lhm.put("EXPTITLE:" , EXPTITLE);
    		lhm.put("OWNERID:"  , OWNERID == null ? "": OWNERID);
    		lhm.put("EXPERIMENTER:", EXPERIMENTER == null ? "" : EXPERIMENTER);
    		lhm.put("EXPDATE:", EXPDATE == null ? "" : EXPDATE.toString());
    		lhm.put("INSTITUTE:", INSTITUTE == null ? "": INSTITUTE);
    		lhm.put("DIVISION:", DIVISION == null ? "" : DIVISION);
    		lhm.put("EXPTYPE:", EXPTYPE == null ? "" : EXPTYPE);
    		lhm.put("KEYWORDS:", KEYWORDS == null ? "" : KEYWORDS.toString());
    		lhm.put("DESCRIPTION:", DESCRIPTION == null ? "" : DESCRIPTION);
    		lhm.put("PHENOTYPE:", PHENOTYPE == null ? "" : PHENOTYPE);
    		lhm.put("COMMENTS:", COMMENTS == null ? "" : COMMENTS);
    		lhm.put("ARRAYPLATFORM:", ARRAYPLATFORM == null ? "" : ARRAYPLATFORM);
    		lhm.put("PROTOCOLS:", protocols == null ? "" : Protocol.toString(getProtocols()));
    		
    	}
		
		
    	return lhm;
    	
    }
    
    
    /**
     * Shows only id, title and owner; other fields and protocols are left out.
     */
    @Override
    public String toString()
    {
    			
    	return "ExpID="+ EXPID +", ExpTitle=" + EXPTITLE + ", OwnerID=" + OWNERID;
    	
    }
    
    /**
     * Get a list of names of the exp for this experiment's owner group
     * @return List of exp name
     */
    public List<String> getAllExpNamesByOwner()
    {
    	// Each call gets a new connection from ArrayTrackDesk. On an SQLException the message is
    	// printed and the names read so far, possibly none, are returned.
    	List<String> exp_names = new ArrayList<String>();
    	
    	String sql_str = "SELECT exptitle from exp where ownerid=?";
    	try {
            PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getNewConnection().prepareStatement(sql_str);
            stmt.setString(1, this.getOWNERID());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                exp_names.add(rs.getString(1));
            }
                rs.close();
            stmt.close();
            return exp_names;   
    	}
    	catch (SQLException sqle) {
            System.out.println("Failed to get all exp names for: " + this.getOWNERID()+"\r\n"+sqle.getMessage()); 
    		return exp_names;
    	}
    }
    
    /**
     * Returns the titles of every EXP row regardless of owner, duplicates included; on failure it
     * returns what was read before the error.
     */
    public List<String> getAllExpName(){

    	List<String> exp_names = new ArrayList<String>();
    	String query_str = "SELECT exptitle from exp";
    
    	try {
            PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getNewConnection().prepareStatement(query_str);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()){
                exp_names.add(rs.getString(1));
            }

            rs.close();
            stmt.close();
            return exp_names;
    	} catch (SQLException sqle) {
            System.out.println("Utils.get all expnames failed:\n" + sqle.getMessage()); 
    		return exp_names;
    	}    
    	    	
    }
    
    /**
     * @return set of studies that have samples used in this experiment
     */    
    public Set<Long> getReferencedStudies() throws SQLException {
    	// Collects study ids of the samples on both channels of each hybridization; the union and
    	// DISTINCT drop repeats, and a sample with no study id adds 0 because getLong returns 0
    	// for SQL NULL.
    	Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

            stmt = conn.prepareStatement("SELECT distinct s.sdtmstudyid from sample s where s.sampleid in "
                + "(select h.sampleid1 from hybridization h where h.expid = ?\n"
                + "union select h.sampleid2 from hybridization h where h.expid = ?)");
            stmt.setLong(1,EXPID);
            stmt.setLong(2,EXPID);

            ResultSet rs = stmt.executeQuery();
            Set<Long> res = new HashSet<Long>();
            while (rs.next()) {
                res.add(rs.getLong(1));
            }

            return res;

        } finally {
            // Close failures are only printed so they neither hide the result nor replace an
            // exception from the query.
            try {
                if (stmt != null) { 
                    stmt.close();
                }
            } catch(SQLException se) {                
                System.err.println(se);
            }
            try {
                if(conn != null)
                    conn.close();
            } catch(SQLException se) {
                System.err.println(se);
            }            
        }
    }

	/*
	 * Simple Getters and Setters. 
	 */
	public long getEXPID() {
		return this.EXPID;
	}
	/**
	 * Changing the id redirects every later load, update, delete and lookup to a different EXP
	 * row.
	 */
	public void setEXPID(long expid) {
		this.EXPID = expid;
	}

	public String getEXPTITLE() {
		return this.EXPTITLE;
	}
	public void setEXPTITLE(String exptitle) {
		this.EXPTITLE = exptitle;
	}

    public String getOWNERID() {
		return this.OWNERID;
	}
	public void setOWNERID(String ownerid) {
		this.OWNERID = ownerid;
	}

	public List<Protocol> getProtocols() {
		return this.protocols;
	}
    /**
     * The given list is stored without copying, so later addProtocol calls change the caller's
     * list too.
     */
    public void setProtocols(List<Protocol> ptcs) {
    	this.protocols = ptcs;
    }
    
    /**
     * Returns the first protocol whose type matches without case, or null if none; every held
     * protocol needs a non-null type for the comparison.
     */
    public Protocol getProtocol(String protocol_type)
    {
    	for(Protocol p: this.protocols) {
            if(p.getProtocolType().equalsIgnoreCase(protocol_type))
                return p;
    	}
    	return null;
    }
    
    /**
     * Synchronized on the experiment. For the first held protocol of the same type, its positive
     * protocol and experiment ids are copied onto the new one and it is removed; the break right
     * after the removal is needed because continuing a for-each over an ArrayList after removing
     * from it throws ConcurrentModificationException. Example: held "Sample" with id 12 and new
     * "sample" with id 0 leave one protocol with id 12, now at the end of the list.
     */
    public synchronized void addProtocol(Protocol ptc) {
    	for(Protocol p : this.protocols) {
			if(!p.getProtocolType().equalsIgnoreCase(ptc.getProtocolType())) {
				continue;		
			}
			if(p.getProtocolID() > 0) {
				ptc.setProtocolID(p.getProtocolID());
			}
			if(p.getExpID() > 0) {
				ptc.setExpID(p.getExpID());
			}
			this.protocols.remove(p);
    	break;
    	}
    	this.protocols.add(ptc);
    } 
    
    /**
     * Each element goes through addProtocol in turn, so two entries of the same type in ptcs leave
     * only the later one, carrying ids from the earlier one where those ids were positive.
     */
    public void addProtocols(List<Protocol> ptcs) {
    	for(Protocol p : ptcs) {
            addProtocol(p);
    	}
    }

    public String getINSTITUTE() {
		return this.INSTITUTE;
	}
	public void setINSTITUTE(String institute) {
		this.INSTITUTE = institute;
	}

    public String getDIVISION() {
    		return this.DIVISION;
    	}
    	public void setDIVISION(String division) {
    		this.DIVISION = division;
    	}

    public String getDESCRIPTION() {
		return this.DESCRIPTION;
	}
	public void setDESCRIPTION(String description) {
		this.DESCRIPTION = description;
	}



}
