/*
 * Describes one gene field a user can search: the label shown, the underlying field name, and
 * flags for numeric, pattern and case-insensitive matching. toString returns the label, so
 * instances can sit directly in Swing lists and combo boxes.
 */
package NCTR.app.arraytrack.vs2;

class GeneSearchField {
	public String displayValue, fieldName;
	public boolean isNumeric, patternMatch, caseInsensitive;

	public GeneSearchField(String display_value, String field_name) {
		// The short form sets all three flags to false.
		this(display_value, field_name, false, false, false);
	}

	public GeneSearchField(String display_value, String field_name,
			boolean is_numeric, boolean pattern_match, boolean case_insensitive) {
		this.displayValue = display_value;
		this.fieldName = field_name;
		this.isNumeric = is_numeric;
		this.patternMatch = pattern_match;
		this.caseInsensitive = case_insensitive;
	}

	public String toString() {
		return this.displayValue;
	}
}
