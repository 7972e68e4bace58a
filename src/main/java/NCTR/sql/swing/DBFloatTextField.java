package NCTR.sql.swing;

import NCTR.sql.DBRecord;
import NCTR.util.Conversions;

/**A class which implements a text entry field of floating point numbers.*/
public class DBFloatTextField extends DBTextField
{
	/**Creates a DBFloatTextField object with an associated database field.*/
	public DBFloatTextField(String fieldName, DBRecord rec, int cols)
	{
		super(fieldName, rec, cols);
    }


	/**Creates a DBFloatTextField object with an associated database field.*/
	public DBFloatTextField(String fieldName, DBRecord rec)
	{
		super(fieldName, rec);
	}


	/**Overridden method to return a floating point representation of the field's value.*/
	String getValues()
	{
		// A missing record or a null field value gives an empty string. Otherwise the stored
		// fixed-point text is converted to floating-point form for display.
		if (rec != null)
		{
			Object obj = rec.getField(fieldIndex);
			if (obj != null)
				return Conversions.getFloatingPointStringFromFixed(obj.toString());
		}

		return "";
    }
}
