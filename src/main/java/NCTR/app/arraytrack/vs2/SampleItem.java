package NCTR.app.arraytrack.vs2;

/** 
 * Class to store sample selector name and id
 */
public class SampleItem {

	/**
	 * SELECT and NEW share id -1, so equals tells them apart by name.
	 */
	public static SampleItem SELECT = new SampleItem(-1, "--Select--", -1);
	public static SampleItem NEW = new SampleItem(-1, "New", -1);
	
	private long sampleId;
	private String sampleName;
	private long owningExpId;
	
	public SampleItem(long sample_id, String sample_name, long owning_exp_id) {
		sampleId = sample_id;
		sampleName = sample_name;
		owningExpId = owning_exp_id;
	} 
	
	public String toString() {
		return sampleName; 
	}

	// Equals has to be implemented because combo box compares ItemData's to see if they are equal
	// when deciding to repaint the displayed value.  sampleId can be -1 so have to check name too in
	// that case.
	public boolean equals(Object o) {
		if (o == null)
			return false;
		SampleItem other = (SampleItem)o;
		// Different ids are never equal. Equal ids other than -1 are equal whatever the names are.
		if (sampleId != other.sampleId)
			return false;
		else if (sampleId == -1 && other.sampleId == -1)
			return sampleName.equals(other.sampleName);
		else
			return true;
	}
	
	public long sampleId() { return sampleId; }
	public String sampleName() { return sampleName; }
	public long owningExpId() { return owningExpId; }

	public void setSampleId(long s_id) { sampleId = s_id; }
	/**
	 * This overload sets sampleName, not sampleId.
	 */
	public void setSampleId(String s_name) { sampleName = s_name; }
	public void setOwningExpId(long e_id) { owningExpId = e_id; }

}
