package NCTR.app.arraytrack.vs2;

import java.io.Serializable;

/**
 * Uniquely identifies a data set in the ArrayTrack database; essentially a
 * tuple of an entry table ID and a type, which can be mapped to the table from
 * which the data set should be retrieved.
 * 
 */
public class DbDataSetId implements Serializable {

	private static final long serialVersionUID = 1L;

	private long dataId;
	private int dataSetType;

	public DbDataSetId(long data_id, int dataset_type) {
		this.dataId = data_id;
		this.dataSetType = dataset_type;
		// Only the two known types are accepted, so every instance is either raw or normalized.
		if(dataSetType != EnumConstants.DATATYPE_RAW && dataSetType != EnumConstants.DATATYPE_NORMALIZED)
			throw new IllegalArgumentException("Bad dataset type " + dataset_type);
	}

	public long dataId() {
		return dataId;
	}

	public int dataSetType() {
		return dataSetType;
	}

	public String toString() {
		return (dataSetType() == EnumConstants.DATATYPE_RAW ? "r" : "n")
				+ dataId();
	}

	public boolean equals(Object o) {
		DbDataSetId other = (DbDataSetId) o;
		if (dataId == other.dataId && dataSetType == other.dataSetType)
			return true;
		else
			return false;
	}

	/**
	 * Normalized ids hash to the negated id, e.g. r7 gives 7 and n7 gives -7. Ids outside the int
	 * range are truncated by the cast.
	 */
	public int hashCode() {
		return (int) (dataSetType == EnumConstants.DATATYPE_RAW ? dataId
				: -dataId);
	}

}
