/*
 * Holds a gene's locus tag and integer locus id as a plain bean with getters and setters.
 */
package NCTR.compchem;

public class GeneInfo {

	 String locusTag;
	 int locusid;
		public String getLocusTag() {
			return locusTag;
		}

		public void setLocusTag(String locusTag) {
			this.locusTag = locusTag;
		}

		public int getLocusid() {
			return locusid;
		}

		public void setLocusid(int locusid) {
			this.locusid = locusid;
		}

}
