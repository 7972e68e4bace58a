/*
 * Raw Vector holding DBRecord items, with typed append, replace-by-position and fetch helpers.
 */
package NCTR.sql;

import java.util.Vector;

public class DBRecordVector extends Vector {
	public void set(DBRecord item, int pos) {
		// The position must already exist; it does not grow the vector.
		this.setElementAt(item, pos);
	}

	public void append(DBRecord item) {
		addElement(item);
	}

	public DBRecord getRecord(int pos) {
		return (DBRecord) elementAt(pos);
	}

}
