package NCTR.sql;

import java.io.Serializable;

/**
 * 
 *  When a ResultSet is obtained from the database, this object provides a
 * mechanism for storing information about the columns. It is a simple data
 * record to describe:
 * It can be stored in a DBTableDesc via DBFieldDescVector.
 * 
 * Name     type   null-able Key-yn <br>
 * field_1   4      true      false  <br>
 *
 */
public class DBFieldDesc implements Serializable
{
	public String Name = null;
	public int type = 0;
	public int len = 0;
	public boolean is_nullable = true;
	public boolean is_key = false;

	public DBFieldDesc()
	{
		super();
	}

	/**
	 * nul must not be null. A value starting with uppercase "N" (e.g. "NO", "NOT NULL") means not
	 * nullable; "no" or "YES" mean nullable.
	 */
	public DBFieldDesc(String nam, int typ, String nul, int len)
	{
		this(nam, typ, nul);
		this.len = len;
	}

	public DBFieldDesc(String nam, int typ, String nul, boolean key)
	{
		this(nam, typ, nul);
		is_key = key;
	}

	public DBFieldDesc(String nam, int typ, String nul)
	{
		this.Name = nam;
		this.type = typ;
		this.is_nullable = !nul.startsWith("N", 0);
	}

	public String toString() {
		// Here "N" means nullable, the opposite of the constructor's input. For example, a
		// nullable non-key field_1 of type 4 prints "field_1 4 N-".
		String n = this.is_nullable ? "N" : "-";
		String s = this.is_key ? "K" : "-";

		return this.Name + " " + this.type + " " + n + s;
	}

}
