package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A significant gene list, identified either by experiment id and list name in the database or by
 * a file path.
 */
public class SigGeneList {

	public static enum SigListType {
		GENE, PROTEIN, METABOLISM
	};

	public static enum Source {
		DB, FILE
	};

	Source source; // database or file
	long expId;
	String expName;
	String listName;
	File file; // when source is file

	public SigGeneList(long exp_id, String exp_name, String list_name) {
		source = Source.DB;
		expId = exp_id;
		expName = exp_name;
		listName = list_name;

		// listName and exp_id are required. expName may be null.
		if (listName == null || exp_id == -1)
			throw new IllegalArgumentException("Gene list and exp id are required.");
	}

	public SigGeneList(File f) {
		source = Source.FILE;
		file = f;
		if (f == null)
			throw new IllegalArgumentException("Gene list file is required.");
	}

	public Source getSource() {
		return source;
	}
		
	public String toString() {
		// HTML so that Swing components show the list name in blue.
		return source == Source.DB ? "<html><body><font color=blue>" + listName + "</font>  in exp. \""
				+ expName + "\"</body></html>" : "<html><body>file <font color=blue>" + file.getName()
				+ "</font>";
	}

	public boolean equals(Object o) {
		if (!(o instanceof SigGeneList))
			return false;
		SigGeneList other = (SigGeneList) o;

		// Database lists match on expId and listName only, and expName is ignored. A database list
		// never equals a file list.
		if (getSource() == Source.DB && other.getSource() == Source.DB) {
			if (expId != other.expId)
				return false;
			if (listName == null || other.listName == null || !listName.equals(other.listName))
				return false;
			return true;
		} else if (getSource() == Source.FILE && other.getSource() == Source.FILE)
			return getFile().equals(other.getFile());
		else
			return false;
	}

	public int hashCode() {
		if (getSource() == Source.DB)
			return ((int)expId + (listName != null ? listName.hashCode() : 0));
		else
			return file.hashCode();
	}

	public long expId() {
		return expId;
	}

	public String expName() {
		return expName;
	}

	public String name() {
		return listName;
	}
	
	/**
	 * @return string that should identify the list without reference to other inputs in
	 * the screen (used for naming results with this list in their name).
	 */
	public String getBriefIdentifyingString() {
		if (getSource() == Source.DB)
			return listName;
		else
			return file.getName();
	}

	/**
	 * @return string for referencing the gene list over the entire session (used for
	 * caching and keeping map of gene lists to spot/gene id data).
	 */	
	public String getFullIdentifyingString() {
		// Built from expName rather than expId, for example "Exp1:UpRegulated".
		if (getSource() == Source.DB)
			return expName() + ":" + name();
		else
			return file.getPath();
	}
	

	public File getFile() {
		return file;
	}

	public static class LoadingException extends Exception {
		private static final long serialVersionUID = 1L;
		public LoadingException(String msg) { super(msg); }
		public LoadingException(String msg, SQLException e) { super(msg, e); }
		public LoadingException(String msg, IOException e) { super(msg, e); }
	}


	/**
	 * Retrieves spot gene identifier columns corresponding to columns (SPOT, GENEBANKACC, etc) of the
	 * significant_genelist table.
	 */
	public List<SpotGeneIds> fetchSpotGeneIds() throws LoadingException {

		List<SpotGeneIds> spots = new ArrayList<SpotGeneIds>();
		if (source == Source.DB) {
		    try {
		    	Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		    	
		    	// Build ps with genelist columns we're currently supporting.
		    	List<String> genelist_colnames = SpotGeneIds.getSupportedSigGeneListFields();
		    	// Column names go into the SQL text, and only the values are bound. Result column
		    	// i+1 corresponds to genelist_colnames index i.
		    	PreparedStatement pstmt = conn.prepareStatement("select "
		    			+ StringUtilities.stringFrom(genelist_colnames, ",") + "\n"
		    			+ "from significant_genelist\n"
		    			+ "where expid = ? and genelist_name = ?");
		    	pstmt.setLong(1, expId);
		    	pstmt.setString(2, listName);
		    	ResultSet rs = pstmt.executeQuery();
		    	
		    	while (rs.next()) {
		    		SpotGeneIds s = new SpotGeneIds();
		    		for(int i=0; i<genelist_colnames.size(); i++) {
		    			s.set(genelist_colnames.get(i), rs.getObject(i+1));
		    		}
		    		spots.add(s);
		    	}
		    } catch (SQLException se) {
				throw new LoadingException("Error loading spot gene ids from database: " 
						+ se.getMessage(), se);			
			}
		} else {
			try {
				FileUtilities.TabularStringData tabular_data = FileUtilities.readTabularStringData(file, true);

				// Column names are upper-cased below for matching with internal column names.
				List<String> file_col_names = tabular_data.getColumnNames();
				// Map of spot/gene id names to column indices in the file.
				Map<String, Integer> geneidtype_to_filecix = new HashMap<String, Integer>();
				for (int cix = 0; cix < file_col_names.size(); cix++) {
					// If two file headers upper-case to the same name, the later column wins.
					String uc_col_name = file_col_names.get(cix).toUpperCase();
					if (SpotGeneIds.isSupportedSpotField(uc_col_name))
						geneidtype_to_filecix.put(uc_col_name, cix);
				}
					
				// A file needs at least one supported column and at least one row. Either gap
				// throws LoadingException, whereas getPopulatedSpotGeneIdColumnNames returns an
				// empty set.
				if (geneidtype_to_filecix.size() == 0) 
					throw new LoadingException("No valid spot/gene identifier columns found in the selected file.");
		    	
		    	int num_rows = tabular_data.getRowData().size();

		    	if (num_rows == 0)
		    		throw new LoadingException("No rows were found in the selected file.");

		    	for (int rix=0; rix<num_rows; rix++) {
		    		List<String> row = (List) tabular_data.getRowData().get(rix);
		    		SpotGeneIds s = new SpotGeneIds();
		    		// Set ids found in the file.
		    		for (String geneidtype : geneidtype_to_filecix.keySet()) {
		    			int cix = geneidtype_to_filecix.get(geneidtype);
		    			s.set(geneidtype, row.get(cix));
		    		}
		    		
		    		// Id can contain null value for gene id/spot types not
		    		// contained in the file.
		    		spots.add(s);
		    	}
			} catch (IOException ioe) {
				throw new LoadingException("Error loading spot gene ids from file: " 
						+ ioe.getMessage(), ioe);			
			} catch (FileFormatException be) {
				// Wrapped in IOException because LoadingException only takes an SQLException or
				// IOException cause.
				throw new LoadingException("Error loading spot gene ids from Excel file: " 
						+ be.getMessage(), new IOException(be));
			}		
		}
		
		return spots;
	}


	/**
	 * Gets spot/gene id columns of this list supported by ArrayTrack that have data populated.
	 */
	public Set<String> getPopulatedSpotGeneIdColumnNames() throws LoadingException {
		
		Set<String> populated_col_names = new HashSet<String>();
		
		if (source != Source.DB) {
			try {
				FileUtilities.TabularStringData tabular_data = FileUtilities.readTabularStringData(file, true);

				// Column names are upper-cased below for matching with internal column names.
				List<String> file_col_names = tabular_data.getColumnNames();
				// Map of spot/gene id names to column indices in the file.
				Map<String, Integer> geneidtype_to_filecix = new HashMap<String, Integer>();
				for (int cix = 0; cix < file_col_names.size(); cix++) {
					String uc_col_name = file_col_names.get(cix).toUpperCase();
					if (SpotGeneIds.isSupportedSpotField(uc_col_name))
						geneidtype_to_filecix.put(uc_col_name, cix);
				}
					
				if (geneidtype_to_filecix.size() == 0) // no valid cols, return empty set
					return Collections.emptySet();
		    	
		    	int num_rows = tabular_data.getRowData().size();

		    	for (int rix=0; rix<num_rows; rix++) {
		    		List<String> row = (List) tabular_data.getRowData().get(rix);
		    		// Add ids found in the file.
		    		for (String geneidtype : geneidtype_to_filecix.keySet()) {
		    			int cix = geneidtype_to_filecix.get(geneidtype);
		    			// A column counts as populated if any row has a non-null value in it.
		    			if (row.get(cix) != null)
		    				populated_col_names.add(geneidtype);
		    		}
		    	}
			} catch (IOException ioe) {
				throw new LoadingException("Error loading spot gene ids from file: " 
						+ ioe.getMessage(), ioe);			
			} catch (FileFormatException be) {
				throw new LoadingException("Error loading spot gene ids from Excel file: " 
						+ be.getMessage(), new IOException(be));
			}		
			return populated_col_names;
		}
		
		PreparedStatement pstmt = null;
	    try {
	    	Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
	    	
	    	// Build ps with genelist columns we're currently supporting.
	    	List<String> genelist_col_names = SpotGeneIds.getSupportedSigGeneListFields();
	    	// count(col) counts non-null values. An aggregate without GROUP BY returns exactly one
	    	// row, even when no list rows match, so each count can be 0.
	    	pstmt = conn.prepareStatement("select "
	    			+ StringUtilities.stringFrom(genelist_col_names, ",", "count(", ")", null) + "\n"
	    			+ "from significant_genelist\n"
	    			+ "where expid = ? and genelist_name = ?");
	    	pstmt.setLong(1, expId);
	    	pstmt.setString(2, listName);
	    	ResultSet rs = pstmt.executeQuery();
	    	
	    	// Only one row returned as a summary--check number of rows >0 for each column name
	    	rs.next();
    		for (int i=0; i<genelist_col_names.size(); i++) {
    			if (rs.getLong(i+1) > 0)
    				populated_col_names.add(genelist_col_names.get(i));
    		}
	    	
	    	return populated_col_names;
	    	
	    } catch (SQLException se) {
			throw new LoadingException("Error loading gene list data from database: " 
					+ se.getMessage(), se);			
		} finally {
			// A failure to close is only printed, so it never replaces the result or the
			// LoadingException.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}

	}

    public SigListType getSigListType() {
		// GENE is the result when nothing below overrides it.
		SigListType slt = SigListType.GENE;
    	
	    // Determine if list contains protein or metabolism data.
    	if (source != SigGeneList.Source.DB) {		
        	// For file lists the file is only read through. The result is always GENE, or null if
        	// reading fails.
        	try {
        		FileUtilities.TabularStringData tabular_data = FileUtilities.readTabularStringData(file, true);
        	
        		List<String> file_col_names = tabular_data.getColumnNames();
        		// Map of spot/gene id names to column indices in the file.
        		Map<String, Integer> geneidtype_to_filecix = new HashMap<String, Integer>();
        		for (int cix = 0; cix < file_col_names.size(); cix++) {
        			String uc_col_name = file_col_names.get(cix).toUpperCase();
        			if (SpotGeneIds.isSupportedSpotField(uc_col_name))
        				geneidtype_to_filecix.put(uc_col_name, cix);
        		}
        	   	
        		int num_rows = tabular_data.getRowData().size();
        		for (int rix=0; rix<num_rows; rix++) {
        			List<String> row = (List) tabular_data.getRowData().get(rix);
        			SpotGeneIds s = new SpotGeneIds();
        			// Add ids found in the file.
        			for (String geneidtype : geneidtype_to_filecix.keySet()) {
        				int cix = geneidtype_to_filecix.get(geneidtype);
        				s.set(geneidtype, row.get(cix));
        			}
        		}
        	} catch (Exception ioe) {
        		// Any failure, including a short row, yields null instead of an exception.
        		return null; // pretty forgiving on this check...
        	}               
        	return slt; 		    		
    	}
		
	    try {
			Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
	    	
	    	SpotGeneIds.getSupportedSigGeneListFields();
	    	// Query the fixed set of columns used to tell the list type apart.
	    	PreparedStatement pstmt = conn.prepareStatement(
	    			"select COMPOUND_CAS, SPOTID, REFSEQ, GENEBANKACC, GENENAME, GEN_ID_MFR \n"
	    			+ "from significant_genelist\n"
	    			+ "where expid = ? and genelist_name = ?");
	    	pstmt.setLong(1, expId);
	    	pstmt.setString(2, listName);

	    	ResultSet rs = pstmt.executeQuery();
	    	// Only the first matching row decides. No rows leaves GENE.
	    	if (rs.next()) {
	    		// todo: fix by using number of columns with data:
	    		// always try spot, gene, cas, get fields with data and set type if none are null.
	    		
	    		rs.getObject("COMPOUND_CAS");
	    		boolean getCas = rs.wasNull();
	    	    // A non-null COMPOUND_CAS gives METABOLISM whatever else is set. All five
	    	    // identifier columns null gives PROTEIN. Anything else gives GENE.
	    	    if(!getCas)
	    	    	slt = SigListType.METABOLISM;
	    	    else {
		    		rs.getObject("SPOTID");
		    		boolean getSpotid = rs.wasNull();
		    		rs.getObject("REFSEQ");
		    		boolean getRefseq = rs.wasNull();
		    		rs.getObject("GENEBANKACC");
		    		boolean getGenebankacc = rs.wasNull();
		    		rs.getObject("GENENAME");
		    		boolean getGenename = rs.wasNull();
		    		rs.getObject("GEN_ID_MFR");
		    		boolean getGenidmfr = rs.wasNull();
		    		if (getSpotid && getRefseq && getGenebankacc && getGenename && getGenidmfr) {
		    			slt = SigListType.PROTEIN;
		    		}
		    		else {
		    			slt = SigListType.GENE;
		    		}
	    	    }
	    	}
	    	
        } catch (SQLException se) {
		    return null; // pretty forgiving on this check
		}

		return slt;
	}
    
	/** Creates a significant gene list in the database from the given spot/gene ids. */
	public static void createGeneList(
			long exp_id,
			String genelist_name,
			String genelist_group,
			String genelist_description,
			List<SpotGeneIds> geneids_list,
			Connection conn, 
			ProgressDialog prog_dlg) throws SQLException, UserCanceledException {

		// test_res keeps the order of geneids_list.
		List<ISignificanceTestResult> test_res = new ArrayList<ISignificanceTestResult>();
		for (SpotGeneIds gene_ids : geneids_list) {
			test_res.add(gene_ids.asSignificanceTestResult());
		}

		SignificanceTestResults.createSignificantGeneList(exp_id, genelist_name, genelist_group, 
				genelist_description, test_res, conn, prog_dlg);

	}
	
}
