package NCTR.compchem.geneontology.DAL;

/**
 * One taxon: NCBI tax id and scientific name.
 */
public class Taxonomy {
	int taxID;
	String taxName;

	public Taxonomy(int taxID, String taxName) {
		this.taxID = taxID;
		this.taxName = taxName;
	}

	public int getTaxID() {
		return taxID;
	}

	public String getTaxName() {
		return taxName;
	}

	public String toString() {
		return taxName;
	}
}
