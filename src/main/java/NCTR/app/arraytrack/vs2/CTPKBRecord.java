/*
 * Holds one row of drug record values in mutable fields, each with a getter and setter. Nothing is
 * validated, converted or defaulted, so every value, including null, is returned exactly as it was
 * stored. CTPKBSingleRecordPanel.binding reads a row back through these getters to fill its
 * display components. The only numeric fields are the id and the severity score; dates, doses,
 * weights and identifiers are kept as text.
 */
package NCTR.app.arraytrack.vs2;

public class CTPKBRecord {
	
	// data structure class for one row of records.
	private Integer ltkbid;
	private String drugName;
	private String brandName;
	private String cas;
	/**
	 * When a row is bound, the panel calls startsWith on this value without a null check. A prefix
	 * of "Most" or "Less" selects the label's background colour.
	 */
	private String diliPotential;
	private String diliLabelSections;
	/**
	 * The panel wraps this text in HTML tags, so any markup inside it is rendered. A null value
	 * shows as the literal text "null" because of string concatenation.
	 */
	private String diliDescriptionInLabeling;
	/**
	 * May be null. The panel then shows empty text and resets the label's background to its
	 * default colour.
	 */
	private Integer diliSeverityScore;
	private String druglabelref;
	private String therapeuticCategory;
	private String vendor;
	/**
	 * Kept as raw text with no date parsing, so any format passes through unchanged.
	 */
	private String fdaApprovalDate;
	private String route;
	private String dailydose;
	private String smiles;
	private String drugbankid;
	private String cid;
	private String formula;
	/**
	 * Stored as a String, so no numeric parsing or rounding happens here or when it is displayed.
	 */
	private String molweight;
	
	public Integer getLtkbid() {
		return ltkbid;
	}
	public void setLtkbid(Integer ltkbid) {
		this.ltkbid = ltkbid;
	}
	
	public String getDrugName() {
		return drugName;
	}
	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public String getCas() {
		return cas;
	}
	public void setCas(String cas) {
		this.cas = cas;
	}
	public String getDiliPotential() {
		return diliPotential;
	}
	public void setDiliPotential(String diliPotential) {
		this.diliPotential = diliPotential;
	}
	public String getDiliLabelSections() {
		return diliLabelSections;
	}
	public void setDiliLabelSections(String diliLabelSections) {
		this.diliLabelSections = diliLabelSections;
	}
	public String getDiliDescriptionInLabeling() {
		return diliDescriptionInLabeling;
	}
	public void setDiliDescriptionInLabeling(String diliDescriptionInLabeling) {
		this.diliDescriptionInLabeling = diliDescriptionInLabeling;
	}
	public Integer getDiliSeverityScore() {
		return diliSeverityScore;
	}
	public void setDiliSeverityScore(Integer diliSeverityScore) {
		this.diliSeverityScore = diliSeverityScore;
	}
	public String getDruglabelref() {
		return druglabelref;
	}
	public void setDruglabelref(String druglabelref) {
		this.druglabelref = druglabelref;
	}
	public String getTherapeuticCategory() {
		return therapeuticCategory;
	}
	public void setTherapeuticCategory(String therapeuticCategory) {
		this.therapeuticCategory = therapeuticCategory;
	}
	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getFdaApprovalDate() {
		return fdaApprovalDate;
	}
	public void setFdaApprovalDate(String fdaApprovalDate) {
		this.fdaApprovalDate = fdaApprovalDate;
	}
	
	public String getRoute() {
		return route;
	}
	public void setRoute(String route) {
		this.route = route;
	}
	public String getDailydose() {
		return dailydose;
	}
	public void setDailydose(String dailydose) {
		this.dailydose = dailydose;
	}
	public String getSmiles() {
		return smiles;
	}
	public void setSmiles(String smiles) {
		this.smiles = smiles;
	}
	
	public String getDrugbankid() {
		return drugbankid;
	}
	public void setDrugbankid(String drugbankid) {
		this.drugbankid = drugbankid;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public String getMolweight() {
		return molweight;
	}
	public void setMolweight(String molweight) {
		this.molweight = molweight;
	}
	
}
