package NCTR.sql;

import java.util.Vector;

/**
 * Collection to store information about the columns for a specific
 * table.  Such columns are used when constructing a Table (JTable)
 * line and the individual values are obtained from the database and
 * used for subsequent database update operations.
 * 
 * <br>
 * The following are now in the DBFieldDesc class. <br>
 * Name type null-able Key-yn <br>
 * field_1 4 true false <br>
 * ...
 *
 */
public class DBFieldDescVector extends Vector
{
	public DBFieldDescVector()
	{
		super();
	}

	public void set(DBFieldDesc item, int pos)
	{
		// pos must be below size(); use append to grow the vector.
		setElementAt(item, pos);
	}

	public void append(DBFieldDesc item)
	{
		addElement(item);
	}

	public DBFieldDesc getFieldDesc(int pos)
	{
		// Throws ClassCastException if a non-DBFieldDesc was added through the inherited Vector
		// methods.
		return (DBFieldDesc) elementAt(pos);
	}
}
