/*
 * Pairs one source column with one target column, by view index and Field, as a single match used
 * in building filters.
 */
package NCTR.database.schema;

import NCTR.database.Field;

class ColMatch {
	protected int srcVcix;
	protected Field srcField;
	protected int tgtVcix;
	protected Field tgtField;

	public ColMatch(int src_vcix, Field src_field,
						  int tgt_vcix, Field tgt_field) {
		srcVcix = src_vcix;
		srcField = src_field;
		tgtVcix = tgt_vcix;
		tgtField = tgt_field;
	}

	public int srcViewCix() { return srcVcix; }
	public int tgtViewCix() { return tgtVcix; }

	public Field srcField() { return srcField; }
	public Field tgtField() { return tgtField; }

	/**
	 * Shows the pair by display names, e.g. "ID -> ID".
	 */
	@Override
	public String toString() {
		return srcField.displayName() + " -> " + tgtField.displayName();
	}
}
