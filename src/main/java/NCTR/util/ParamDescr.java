package NCTR.util;

import java.util.ArrayList;
import java.util.List;

/**
	Legal types (for valueType):
		ParamDescr.INTEGER - integer value
		 ParamDescr.NUMERIC - decimal value
		 ParamDescr.STRING - free-form value
		list of Strings (enumerated possible values)
*/
public class ParamDescr implements Cloneable
{
	/**
	 * ParamEntryPanel compares valueType to these constants with ==, so an equal String from
	 * elsewhere is not recognized.
	 */
	public static final String NUMERIC = "N";  // not an int; maybe a double
	public static final String INTEGER = "I";
	public static final String STRING = "S";  // non-delimited text values
	public String name;
	public Object value;
	public Object valueType;  // "N", "I", or "S", or list of values
	
	public ParamDescr()
	{
	}
	
	public ParamDescr (String name, Object value, Object value_type)
	{
		this.name = name;
		this.value = value;
		this.valueType = value_type;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		ParamDescr copy = (ParamDescr) super.clone();
		// The allowed-values list is copied so the clone can change it independently; value is
		// still shared with the original.
		if (valueType instanceof List)
			copy.valueType = new ArrayList ( (List) valueType );
			// don't bother cloning Strings in list, since Strings are immutable
		return copy;
	}
}
