package NCTR.sql.swing;

import NCTR.sql.DBRecord;

import java.util.StringTokenizer;

/**
    Used by a DBPage to describe a GUI Item and the object that provides its
    interface to the database
 */

public class DBPageItem {
	public String PropName;					// Property name/key
	public String DispName;					// Name to Display on GUI
	public String ObjName;					// Gui Object
	public String arg1;						// argument 1 for object
	public String arg2;						// argument 2 for object
	private String[] argList;				//Split version of arg1; its first character is the delimiter

	private DBItemGroup obj = null;
	/** for fields, the assumed table name */
	private String table;
	/** for fields, the field name */
	private String field;

	public DBPageItem(String PropName, String DispName, String ObjName, String arg1, String arg2) {
		this.PropName = PropName;
		this.DispName = DispName;
		this.ObjName = ObjName;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.argList = getList(arg1);
		parseTableInfo();
	}

	public String toString() {
		String s ="[ Prop: "+PropName+" Disp: "+DispName+" Obj: "+ObjName+ " arg1: "+arg1+" arg2: "+arg2+" ]";
		return s;
	}

	private void parseTableInfo() {
		table = null; field = null;
		// "DBFIELD.s.Emp.NAME" gives table "s.Emp" and field "NAME". At least four dot-separated
		// words are required.
		if (PropName.startsWith("DBFIELD.")) {
			String words[] = (String[])getList(PropName,".");
			table = words[1] +"."+words[2];
			field = words[3];
		}
	}

	/**
	 * Every character of tok is a delimiter, and empty tokens are dropped: "a,,b" with "," gives
	 * [a, b].
	 */
	public static String[] getList(String s, String tok) {
		StringTokenizer st = new StringTokenizer(s,tok);
		String[] list = new String[ st.countTokens() ];
		int i =0;
		while  (st.hasMoreTokens()) {
			list[i] = st.nextToken();
			i++;
		}
		return list;
	}

	/** get arg as a list eg a list of tables; a leading non-letter is the delimiter,
	 otherwise arg is a single entry */
	public static String[] getList(String arg) {
		String[] list = null;
		if (arg!=null && arg.length()!=0) {
			char c = arg.charAt(0);
			// "|a|b" gives [a, b], and "Emp" gives [Emp]. A null or empty arg gives an empty
			// array, never null.
			if (Character.isLetter(c)) {
				list = new String[1];
				list[0]=arg;
			} else  {
				list = getList(arg.substring(1),""+c);
			}
		} else{
			list = new String[0];
		}
		return list;
	}

	public String[] getArg1List() {
		return argList;
	}

	/** give this DBPageItem take the OBjName and pass the args to make an object */
	public DBItemGroup getDBItemGroup() {
		// Created once and cached. If construction fails or the class is not a DBItemGroup, null
		// is returned and the next call tries again.
		if (obj == null)
		try {
			Class c = Class.forName(ObjName);
			Object o = c.newInstance();
			if (o  instanceof DBItemGroup) {
				obj = (DBItemGroup) o;
				obj.setArgs(arg1,arg2);
			}
		} catch (Exception e) {
			System.out.println("Error "+e+" with class "+ObjName+ " item:"+PropName);
			e.printStackTrace();
		}
		return obj;
	}

	public DBField getDBField(DBRecord r) {
		// A new widget on every call, unlike getDBItemGroup. Errors such as a missing class are
		// caught too, and null is returned when the class is not a DBField.
		DBField obj = null;
		try {
			Class c = Class.forName(ObjName);
			Object o = c.newInstance();
			if (o  instanceof DBField) {
				obj = (DBField) o;
				obj.setArgs(r,field,arg1,arg2);
			}
		} catch (Exception e) {
			System.out.println("Error "+e+" with class "+ObjName+ " item:"+PropName);
			e.printStackTrace();
		} catch (Error e) {
			System.out.println("Error "+e+" with class "+ObjName+ " item:"+PropName);
			e.printStackTrace();
		}
		return obj;
	}



	String getTable() {
		return table;
	}
	String getField() {
		return field;
	}
}
