package NCTR.compchem.geneontology;

/**
 * One GO term as read from the GO term and gene count tables: id, name, accession (GO:nnnnnnn) and
 * the number of genes annotated to it. It is the user object of a treeNode, so toString() gives
 * the tree label.
 */
public class GoTermNode {
	int id;
	String name;
	String acc;
	int geneCount;

	public GoTermNode() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public void setGeneCount(int geneCount) {
		this.geneCount = geneCount;
	}

	public String getName() {
		return name;
	}

	public String getAcc() {
		return acc;
	}

	public int getGeneCount() {
		return geneCount;
	}

	public String toString() {
		return "<html><body>" + acc + ":" + name + "(" +
			"<font color=red>" + String.valueOf(geneCount) + "</font>" + " )" +
			"</body></html>";
	}
}
