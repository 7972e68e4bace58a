/*
 * Declares one operation that builds a pair of filter strings from two column edits, each bound
 * inclusive or not.
 */
package NCTR.database.schema;

import NCTR.database.TableEdit;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;

import java.sql.SQLException;

public interface FilterGenerator {
	
	public Pair<String, String> generateFilterFromTo(TableEdit from_col_edit, TableEdit to_col_edit, 
		boolean from_inclusive, boolean to_inclusive) throws SQLException, UserCanceledException;
	
}
