/*
 * Plain holder for one gene library entry's identifiers, organism and description. Every field
 * starts as an empty string, so an id that was never set reads as "" rather than null. The public
 * fields and their getters and setters reach the same storage, so callers may use either. Only the
 * description is private and must go through setDesription and getDescription.
 */
package NCTR.app.arraytrack.vs2;

/**
 * Holds the identifiers of one gene library entry.
 */
public class LibraryGeneIds {

    public String geneBankAcc = "";
    public String locusId = "";
    public String genename = "";
    public String unigeneId = "";
    public String sw_entry_name = "";
    public String sw_acc_number = "";
    public String ipi = "";
    public String homoId = "";
    public String org = "";
    private String _description = "";

    public void setLocusId(String locusId) {
        this.locusId = locusId;
    }

    public String getLocusId() {
        return this.locusId;
    }

    public void setGenename(String genename) {
        this.genename = genename;
    }

    public String getGenename() {
        return this.genename;
    }

    public void setUnigeneId(String unigeneId) {
        this.unigeneId = unigeneId;
    }

    public String getUnigeneId() {
        return this.unigeneId;
    }

    public void setGeneBankAcc(String geneBankAcc) {
        this.geneBankAcc = geneBankAcc;
    }

    public String getGeneBankAcc() {
        return this.geneBankAcc;
    }

    /**
     * The Swiss accessors read and write the sw_entry_name and sw_acc_number fields, even though
     * their names differ.
     */
    public void setSwissEntryName(String swissEntryName) {
        sw_entry_name = swissEntryName;
    }

    public String getSwissEntryName() {
        return sw_entry_name;
    }

    public void setSwissAccNumber(String swissAccNumber) {
        sw_acc_number = swissAccNumber;
    }

    public String getSwissAccNumber() {
        return this.sw_acc_number;
    }

    public void setHomoId(String homoId) {
        this.homoId = homoId;
    }

    public String getHomoId() {
        return this.homoId;
    }

    public void setIpi(String ipi) {
        this.ipi = ipi;
    }

    public String getIpi() {
        return ipi;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getOrg() {
        return org;
    }

    /**
     * The only writer of _description; getDescription reads the value back unchanged.
     */
    public void setDesription(String stringFromTable) {
        _description = stringFromTable;
    }

    public String getDescription() {
        return _description;
    }
}
