/*
 * Checked exception holding its own copy of a list of unrecognized labels, returned by
 * unrecognizedLabels().
 */
package NCTR.app.arraytrack.vs2;

import java.util.ArrayList;
import java.util.List;

class UnrecognizedLabelsException extends Exception {
	List unrecognizedLabels;

	public UnrecognizedLabelsException( List unrecognized_labels ) {
		unrecognizedLabels = new ArrayList( unrecognized_labels );
	}

	public List unrecognizedLabels() { return unrecognizedLabels; }
}
