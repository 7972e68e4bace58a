package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes a set of data (raw or normd) in the ArrayTrack database.
 * 
 */
public class DbDataSetDescr implements Comparable<DbDataSetDescr>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Equality, hashing and the id strings from toIdsString all go through this id alone; no other
	 * field takes part.
	 */
	DbDataSetId dataSetId; // Entry ID and type
	String rawDataDescription; // Description of the raw data
	String normDescription; // Description of normalization (only defined for
							// normalized data)
	long expId;
	String expName;
	long hybId;
	String hybName;
	String label1Name;
	String label2Name;
	String sample1Name;
	String sample2Name;
	MultiLevelId ch1SDTMSampleId;
	MultiLevelId ch2SDTMSampleId;
	String arrayType;
	int numChannels; // Number of channels
	boolean hasBackground;

	/**
	 * Throws IllegalArgumentException through DbDataSetId unless data_type is DATATYPE_RAW or
	 * DATATYPE_NORMALIZED. Either SDTM id may be null when that channel has no complete subject
	 * data.
	 */
	public DbDataSetDescr(long data_id, int data_type,
			String raw_data_description, String norm_description, long exp_id,
			String exp_name, long hyb_id, String hyb_name, String label1_name,
			String label2_name, String sample1_name, String sample2_name,
			MultiLevelId ch1_sdtm_sample_id,MultiLevelId ch2_sdtm_sample_id,String array_type,
			int num_channels, boolean has_background) {
		this.dataSetId = new DbDataSetId(data_id, data_type);
		this.rawDataDescription = raw_data_description;
		this.normDescription = norm_description;
		this.expId = exp_id;
		this.expName = exp_name;
		this.hybId = hyb_id;
		this.hybName = hyb_name;
		this.label1Name = label1_name;
		this.label2Name = label2_name;
		this.sample1Name = sample1_name;
		this.sample2Name = sample2_name;
		this.ch1SDTMSampleId = ch1_sdtm_sample_id;
		this.ch2SDTMSampleId = ch2_sdtm_sample_id;
		this.arrayType = array_type;
		this.numChannels = num_channels;
		this.hasBackground = has_background;
	}

	public long dataId() {
		return dataSetId.dataId();
	}

	public DbDataSetId dbDataSetId() {
		return dataSetId;
	}

	public int dataType() {
		return dataSetId.dataSetType();
	}

	public boolean isRawDataType() {
		if (this.dataSetId.dataSetType() == EnumConstants.DATATYPE_RAW)
			return true;
		else
			return false;
	}

	public String rawDataDescription() {
		return this.rawDataDescription;
	}

	public String normDescription() {
		return this.normDescription;
	}

	public long expId() {
		return expId;
	}

	public String expName() {
		return expName;
	}

	public long hybId() {
		return hybId;
	}

	public String hybName() {
		return this.hybName;
	}

    /**
     * Channels are numbered from 1. Any number other than 1 or 2 gives null rather than an
     * exception.
     */
    public String labelName(int ch_num) {
    	return ch_num == 1 ? label1Name : ch_num == 2 ? label2Name : null;
    }
    
    public String sampleName(int ch_num) {
    	return ch_num == 1 ? sample1Name : ch_num == 2? sample2Name : null;
    }

    /**
     * Uses the same channel numbering as labelName and returns the SDTM id stored for that
     * channel.
     */
    public MultiLevelId sdtmSubjectId(int ch_num) {
    	return ch_num == 1 ? ch1SDTMSampleId : ch_num == 2? ch2SDTMSampleId : null;
    }

	public String label1Name() {
		return label1Name;
	}

	public String label2Name() {
		return label2Name;
	}

	public String sample1Name() {
		return sample1Name;
	}

	public String sample2Name() {
		return sample2Name;
	}

	public String arrayType() {
		return arrayType;
	}

	public int numChannels() {
		return numChannels;
	}

	public boolean hasBackground() {
		return hasBackground;
	}
	
	/**
	 * Returns a set containing all the leading SDTMSubject Id variable names.
	 * This should contain the same name for each subject id; if multiple
	 * names are present the set will contain all names.
	 * 
	 * @param dset_descrs
	 *            The dataset descriptions to collect the names from.
	 * @return A set of Strings.
	 */
	public static Set<String> getLeadingSDTMSampleIDVariableNames(
			Collection<DbDataSetDescr> dset_descrs) {
		// Takes the variable name of each non-null id's first binding, the least specific in that
		// ordering. Input with no ids, or empty input, gives an empty set.
		Set<String> sampleid_varnames = new HashSet<String>();
		for (DbDataSetDescr dset : dset_descrs) {
			if (dset.sdtmSubjectId(1) != null)
				sampleid_varnames.add(dset.sdtmSubjectId(1)
						.getBindingsWithIncreasingSpecificity().get(0).fst());
			if (dset.sdtmSubjectId(2) != null)
				sampleid_varnames.add(dset.sdtmSubjectId(2)
						.getBindingsWithIncreasingSpecificity().get(0).fst());
		}
		return sampleid_varnames;
	}

	/**
	 * Orders by hyb name, then by data id. Raw and normalized sets of one hyb are therefore
	 * interleaved by id, not grouped by type.
	 */
	public int compareTo(DbDataSetDescr o) {
		int hyb_comparison = this.hybName.compareTo(o.hybName);
		if (hyb_comparison != 0)
			return hyb_comparison;

		// If hyb names are the same, sort on the data id
		long diff = this.dataId() - o.dataId();

		// The long difference is reduced to -1, 0 or 1 because casting it to int could change its
		// sign.
		if (diff < 0)
			return(-1);
		else if (diff > 0)
			return(1);	
		return(0);
	}

	@Override
	public String toString() {
		// For example, experiment "E1", hyb "H7" and raw id 42 give "E1/H7[r42]".
		return expName + "/" + hybName + "[" + dataSetId.toString() + "]";
	}

	/**
	 * Two DbDataSetDescr objects are equal if their DbDataSetIds dataSetIds are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so a null argument returns false.
		if (!(o instanceof DbDataSetDescr))
			return false;
		else
			return this.dataSetId.equals(((DbDataSetDescr) o).dataSetId);
	}

	/**
	 * Matches equals because both depend only on dataSetId.
	 */
	@Override
	public int hashCode() {
		return dataSetId.hashCode();
	}

	/**
	 * Returns true if either this dataset's sample names or its label names
	 * are swapped relative to the other dataset while the remaining names
	 * match.
	 * 
	 * @param other
	 *            The other dataset to compare this dataset with.
	 * @return true if the two datasets are dye flipped against each other.
	 */
	public boolean isDyeFlippedVs(DbDataSetDescr other) {
		// The first case has the same labels with the samples swapped; the second has the labels
		// swapped with the same samples. Two nulls count as equal, so two datasets whose four
		// names are all null are reported as flipped.
		if (StringUtilities.stringsEqualOrBothNull(labelName(1),
				other.labelName(1))
				&& StringUtilities.stringsEqualOrBothNull(labelName(2),
						other.labelName(2))
				&& StringUtilities.stringsEqualOrBothNull(sampleName(1),
						other.sampleName(2))
				&& StringUtilities.stringsEqualOrBothNull(sampleName(2),
						other.sampleName(1)))
			return true;
		else if (StringUtilities.stringsEqualOrBothNull(labelName(1),
				other.labelName(2))
				&& StringUtilities.stringsEqualOrBothNull(labelName(2),
						other.labelName(1))
				&& StringUtilities.stringsEqualOrBothNull(sampleName(1),
						other.sampleName(1))
				&& StringUtilities.stringsEqualOrBothNull(sampleName(2),
						other.sampleName(2)))
			return(true);
		else
			return(false);
	}

	/**
	 * Get the set of unique Array Types across all DbDataSetDescr objects in
	 * the argument list.
	 * 
	 * @param dset_descrs
	 *            The dataset descriptions to collect the array types from.
	 * @return The set of array type names.
	 */
	public static Set<String> getArrayTypes(List<DbDataSetDescr> dset_descrs) {
		// A null array type is kept as a null element of the set.
		Set<String> arraytypes = new HashSet<String>();
		for (DbDataSetDescr dset : dset_descrs) {
			arraytypes.add(dset.arrayType());
		}
		return arraytypes;
	}

	/**
	 * Return a list of DbDataSetDescr objects for the given list of DbDataSetId
	 * objects.
	 * 
	 * @param db_dset_ids
	 *            The ids of the datasets to describe.
	 * @param conn
	 *            The database connection to query.
	 * @return The raw dataset descriptions followed by the normalized ones.
	 */
	public static List<DbDataSetDescr> fromIds(
			List<DbDataSetId> db_dset_ids, Connection conn) throws SQLException {
		// Ids are split by type and fetched with one query per type. The result lists raw sets
		// first, then normalized ones, each in database row order rather than input order. An id
		// with no matching row adds nothing, so the result can be shorter than the input.
		List<DbDataSetDescr> ret_list = new ArrayList<DbDataSetDescr>(db_dset_ids.size());
		Statement stmt = null;
		List<Long> raw_data_ids = new ArrayList<Long>();
		List<Long> normd_data_ids = new ArrayList<Long>();
		for (int ix = 0; ix < db_dset_ids.size(); ix++) {
			DbDataSetId dataset_id = db_dset_ids.get(ix);
			Long data_id_val = new Long(dataset_id.dataId());
			if (dataset_id.dataSetType() == EnumConstants.DATATYPE_RAW)
				raw_data_ids.add(data_id_val);
			else if (dataset_id.dataSetType() == EnumConstants.DATATYPE_NORMALIZED)
				normd_data_ids.add(data_id_val);
		}
		// One statement serves both queries and is closed in finally. Executing the second query
		// closes the first ResultSet, so the raw rows must be read completely before it runs.
		try {

			stmt = conn.createStatement();
			if (raw_data_ids.size() > 0) {
				// The (+) outer joins on Sample still return a hyb that has no sample on a
				// channel; its sample columns are then null. The SELECT order must match the
				// column indexes read below: columns 1-13 are descriptor fields, and 14-19 are
				// study id, subject id variable and subject id value for channel 1, then channel
				// 2.
				String qry = ("SELECT ard.arrayrawdataid, ard.description, e.expid, e.exptitle, "
						+ "h.hybid, h.hybname,h.labelname1, h.labelname2, s1.samplename, s2.samplename,"
						+ "h.arraytypename, at.channels, ard.hasBackground," +
						"s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, " +
						"s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID " +
						"FROM Hybridization h, Exp e, ArrayType at, Sample s1, Sample s2, Image img, ArrayRawData ard\n"
						+ "WHERE ("
						+ SQLUtils.sqlInList("ard.arrayrawdataid",
								raw_data_ids)
						+ ") AND\n"
						+ "img.hybid = h.hybid AND ard.imageid = img.imageid AND\n"
						+ "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) AND\n"
						+ "h.arraytypename = at.arraytypename AND\n"
						+ "h.expid = e.expid");
				ResultSet rs = stmt.executeQuery(qry);
				while (rs.next()) {
					// Get the sdtm subject Ids for both channels
					int cnum = 14;
					MultiLevelId ch1_sdtm_subjid = null;
					MultiLevelId ch2_sdtm_subjid = null;
					for (int ch = 1; ch <= 2; ch++) {
						long ch_studyid = rs.getLong(cnum++);
						// wasNull is needed because getLong returns 0 for SQL NULL, which could
						// not otherwise be told apart from a real id of 0.
						boolean ch_studyid_present = !rs.wasNull();
						String subjid_var = rs.getString(cnum++);
						String subjid_val = rs.getString(cnum++);
						// A channel gets an id only when all three values are present; otherwise
						// its id stays null.
						if (ch_studyid_present && subjid_var != null
								&& subjid_val != null) {
							MultiLevelId subj_id = new MultiLevelId(ch_studyid,
									Collections.singletonList(Pair.make(
											subjid_var, subjid_val)));
							if (ch == 1)
								ch1_sdtm_subjid = subj_id;
							else
								ch2_sdtm_subjid = subj_id;
						}
					}

					// Java evaluates constructor arguments left to right, so the cnum++ reads
					// below follow columns 1-13 in SELECT order.
					cnum = 1;
					String has_bg_str;
					// The raw query has no norm description, so null is passed. hasBackground is
					// true only for "Y" in any letter case; a null column gives false.
					DbDataSetDescr dset = new DbDataSetDescr(rs.getLong(cnum++),
							EnumConstants.DATATYPE_RAW, rs.getString(cnum++), null,
							rs.getLong(cnum++), rs.getString(cnum++),
							rs.getLong(cnum++), rs.getString(cnum++),
							rs.getString(cnum++),
							rs.getString(cnum++), rs.getString(cnum++),
							rs.getString(cnum++), ch1_sdtm_subjid, ch2_sdtm_subjid,
							rs.getString(cnum++), rs.getInt(cnum++), 
							(has_bg_str = rs.getString(cnum++)) != null && has_bg_str.toUpperCase().equals("Y"));
					ret_list.add(dset);
				}
			}
			if (normd_data_ids.size() > 0) {
				// Compared with the raw query, this adds n.normmethod as column 3 and drops
				// hasBackground. Every column after the description shifts by one, while the SDTM
				// columns still start at 14.
				String qry = ("SELECT n.normid, ard.description, n.normmethod, e.expid, e.exptitle, "
						+ "h.hybid,h.hybname, h.labelname1, h.labelname2, s1.samplename, s2.samplename,"
						+ "h.arraytypename, at.channels," +
						"s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, " +
						"s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID "+		
						"FROM Hybridization h, Exp e, ArrayType at, Sample s1, Sample s2, Image img, ArrayRawData ard,"
						+ "Normalization n\n"
						+ "WHERE ("
						+ SQLUtils
								.sqlInList("n.normid", normd_data_ids)
						+ ") AND\n"
						+ "img.hybid = h.hybid AND ard.imageid = img.imageid AND n.arrayrawdataid = ard.arrayrawdataid AND\n"
						+ "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) AND\n"
						+ "h.arraytypename = at.arraytypename AND\n"
						+ "h.expid = e.expid");
				ResultSet rs = stmt.executeQuery(qry);
				while (rs.next()) {
					// Get the sdtm subject Ids for both channels
					int cnum = 14;
					MultiLevelId ch1_sdtm_subjid = null;
					MultiLevelId ch2_sdtm_subjid = null;
					for (int ch = 1; ch <= 2; ch++) {
						long ch_studyid = rs.getLong(cnum++);
						boolean ch_studyid_present = !rs.wasNull();
						String subjid_var = rs.getString(cnum++);
						String subjid_val = rs.getString(cnum++);
						if (ch_studyid_present && subjid_var != null
								&& subjid_val != null) {
							MultiLevelId subj_id = new MultiLevelId(ch_studyid,
									Collections.singletonList(Pair.make(
											subjid_var, subjid_val)));
							if (ch == 1)
								ch1_sdtm_subjid = subj_id;
							else
								ch2_sdtm_subjid = subj_id;
						}
					}
				
					// Normalized sets are always built with hasBackground false. The description
					// comes from the underlying raw data, and normmethod becomes the norm
					// description.
					DbDataSetDescr dset = new DbDataSetDescr(rs.getLong(1),
							EnumConstants.DATATYPE_NORMALIZED, rs.getString(2), rs
									.getString(3), rs.getLong(4), rs
									.getString(5), rs.getLong(6),
							rs.getString(7), rs.getString(8),
							rs.getString(9), rs.getString(10),
							rs.getString(11), ch1_sdtm_subjid, ch2_sdtm_subjid,
							rs.getString(12), rs.getInt(13),
							false);
					ret_list.add(dset);
				}
			}
			return ret_list;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					// A failure while closing is only printed, so it cannot replace the returned
					// list or an exception already in flight.
					System.err.println(se);
				} // end try
			} // end if
		}
	}
	
	/**
	 * Sorting is done on a copy, so the caller's list keeps its order. The output is
	 * comma-separated, e.g. "r3,n5"; an empty list gives "".
	 */
	public static String toIdsString(List<DbDataSetDescr> dset_descrs, boolean sort) {
		if(sort) {
			dset_descrs = new ArrayList<DbDataSetDescr>(dset_descrs);
			Collections.sort(dset_descrs);
		}
		StringBuilder buf = new StringBuilder();
		for(DbDataSetDescr dset_descr : dset_descrs) {
			if(buf.length() != 0) buf.append(',');
			buf.append(dset_descr.dbDataSetId().toString()); 
		}
		return(buf.toString());
	}

}
