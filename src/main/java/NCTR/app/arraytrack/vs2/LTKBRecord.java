/*
 * Mutable holder for one LTKB row: each column is a private field with a plain getter and setter,
 * and nothing is checked or converted on the way in or out. Every field starts as null until its
 * setter runs. LTKBSingleRecordPanel.binding reads each getter once and copies the value into its
 * matching display component. A field added here therefore appears nowhere until both binding and
 * the panel's form are extended as well.
 */
package NCTR.app.arraytrack.vs2;

/**
 * Row of data from LTKB
 */
public class LTKBRecord {
    
    /**
     * Kept as an Integer; the panel shows it through toString(), so an id of 42 appears as "42".
     */
    private Integer ltkbid;
    private String drugName;
    private String brandName;
    private String cas;
    /**
     * The panel picks this cell's background from the value's leading text: a value starting
     * "Most" gives red, one starting "Less" gives yellow, and anything else gives green.
     */
    private String diliPotential;
    private String diliLabelSections;
    private String diliDescriptionInLabeling;
    /**
     * Boxed, so null is the way to record no score; the panel then shows empty text on the default
     * background.
     */
    private Integer diliSeverityScore;
    private String druglabelref;
    private String therapeuticCategory;
    private String vendor;
    /**
     * Stored as text, not as a date type, so it reaches the screen exactly as set, with no parsing
     * or formatting.
     */
    private String fdaApprovalDate;
    private String route;
    private String dailydose;
    private String smiles;
    private String drugbankid;
    private String cid;
    private String formula;
    /**
     * Kept as text rather than a number, so any formatting in the source value is shown unchanged.
     */
    private String molweight;

    /**
     * For display on LTKBSingleRecordPanel
     */
    public Integer getLtkbid() { return ltkbid; }
    public void setLtkbid(Integer ltkbid) { this.ltkbid = ltkbid; }
    
    public String getDrugName() { return drugName; }
    public void setDrugName(String drugName) { this.drugName = drugName; }

    public String getBrandName() { return brandName; }
    public void setBrandName(String brandName) { this.brandName = brandName; }

    public String getCas() { return cas; }
    public void setCas(String cas) { this.cas = cas; }

    public String getDiliPotential() { return diliPotential; }
    public void setDiliPotential(String diliPotential) { this.diliPotential = diliPotential; }

    public String getDiliLabelSections() { return diliLabelSections; }
    public void setDiliLabelSections(String diliLabelSections) { this.diliLabelSections = diliLabelSections; }

    public String getDiliDescriptionInLabeling() { return diliDescriptionInLabeling; }
    public void setDiliDescriptionInLabeling(String diliDescriptionInLabeling) { this.diliDescriptionInLabeling = diliDescriptionInLabeling; }

    public Integer getDiliSeverityScore() { return diliSeverityScore; }
    public void setDiliSeverityScore(Integer diliSeverityScore) { this.diliSeverityScore = diliSeverityScore; }

    public String getDruglabelref() { return druglabelref; }
    public void setDruglabelref(String dll) { this.druglabelref = dll; }

    public String getTherapeuticCategory() { return therapeuticCategory; }
    public void setTherapeuticCategory(String therapeuticCategory) { this.therapeuticCategory = therapeuticCategory; }

    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }

    public String getFdaApprovalDate() { return fdaApprovalDate; }
    public void setFdaApprovalDate(String fdaApprovalDate) { this.fdaApprovalDate = fdaApprovalDate; }

    public String getRoute() { return route; }
    public void setRoute(String route) { this.route = route; }

    public String getDailydose() { return dailydose; }
    public void setDailydose(String dailydose) { this.dailydose = dailydose; }

    public String getSmiles() { return smiles; }
    public void setSmiles(String smiles) { this.smiles = smiles; }

    public String getDrugbankid() { return drugbankid; }
    public void setDrugbankid(String drugbankid) { this.drugbankid = drugbankid; }

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }

    public String getFormula() { return formula; }
    public void setFormula(String f) { this.formula = f; }

    public String getMolweight() { return molweight; }
    public void setMolweight(String mw) { this.molweight = mw; }
}
