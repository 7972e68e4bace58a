/*
 * One split text line: Elements holds its fields and toString joins them back.
 */
package NCTR.app.arraytrack.vs2.SNP;

class GenoTypeRow {
	int startCol;
	int colCount;
	String[] Elements;

	/**
	 * Puts split between fields with none after the last; a null split joins them directly, and an
	 * empty array gives an empty string.
	 */
	public String toString(String split) {
		StringBuilder sb = new StringBuilder();
		if (this.Elements.length > 0) {
			for (int i = 0; i < this.Elements.length - 1; i++) {
				sb.append(this.Elements[i]);
				if (split != null) {
					sb.append(split);
				}
			}
			sb.append(this.Elements[this.Elements.length - 1]);
		}
		return sb.toString();
	}
}
