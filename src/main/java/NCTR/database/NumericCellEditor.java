package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for numeric columns that parses typed text into the column's number class and
 * rejects values with more digits than the column's field length.
 */
public class NumericCellEditor extends AbstractCellEditor implements TableCellEditor, StringToCellValueConverter
{
	protected JTextField textField = new JFormattedTextField(new DecimalFormat());
	protected int clickCountToStart;
	protected Class<?> valueClass;
	protected int fieldLength;
	protected boolean selectContentsInitially;
	
	public NumericCellEditor(boolean sel_contents_initially)
	{
		textField.setHorizontalAlignment(JTextField.RIGHT);
		textField.setBorder(new LineBorder(Color.black));
		
		selectContentsInitially = sel_contents_initially;
		// Mouse editing starts on a double click by default; non-mouse events always start
		// editing.
		clickCountToStart = 2;
	} // constructor
	
	public void setSelectContentsInitially(boolean sel)
	{
		selectContentsInitially = sel;
	} // setSelectContentsInitially

	public boolean getSelectContentsInitially()
	{
		return selectContentsInitially;
	} // getSelectContentsInitially

	public Component getComponent()
	{
		return textField;
	} // getComponent()


	/**
	 * Specifies the number of clicks needed to start editing.
	 */
	public void setClickCountToStart(int count)
	{
		clickCountToStart = count;
	} // setClickCountToStart()

	/**
	 * Returns the number of clicks needed to start editing.
	 */
	public int getClickCountToStart()
	{
		return clickCountToStart;
	} // getClickCountToStart()

	
	/** Records the number class and field length of the view column that this
	*	cell editor is attached to, used when parsing the text field's value.
	*/
	public void setConversionContext(JTable table, int rix, int view_cix)
	{
		// Read again each time editing starts, since one editor instance may serve columns with
		// different classes and lengths.
		valueClass = table.getColumnClass(view_cix);

		if (table instanceof TableEdit)
		{
			fieldLength = ((TableEdit) table).getFieldLength(view_cix);
		}
		else
		{
			fieldLength = -1; // unknown - or not a number editor at least
		}
	} // setConversionContext()
	
	/**
	 * Trims the text and converts it to the current column class. Null or blank text yields null.
	 * Unparseable text or too many digits throws IllegalArgumentException. For an unrecognised
	 * class it prints a message and the result stays null.
	 */
	public Object cellValueFromString(String str_val)
	throws IllegalArgumentException
	{
		Object ret_val = null;
		
		if (null != str_val)
		{
			str_val = str_val.trim();
			if (str_val.length() > 0)
			{
				try
				{
					if (valueClass == BigDecimal.class)
					{
						ret_val = new BigDecimal(str_val);
					} // if field is big decimal
					else if (valueClass == Integer.class)
					{
						ret_val = new Integer(str_val);
					} // if field is integer
					else if (valueClass == Long.class)
					{
						ret_val = new Long(str_val);
					} // if field is long (integer)
					else if (valueClass == Float.class)
					{
						ret_val = new Float(str_val);
					} // it's a float
					else if (valueClass == Double.class)
					{
						ret_val = new Double(str_val);
					} // it's a double
					else
					{
						System.err.println("Unknown value class for number " + valueClass + "  Value cannot be converted.");
					} // unknown type - tosh
					
					// The digit count is the text length minus one when there is a decimal point.
					// "123.45" counts 5, so it passes a field length of 5 and fails 4. A minus
					// sign also counts: "-12" counts 3.
					if (-1 != fieldLength && valueClass != Float.class && valueClass != Double.class)
					{
						// don't do field length check for floating point values, tough to know if they will fit given value
						int num_digits = 0;
						if (str_val.indexOf('.') != -1)
						{
							num_digits = str_val.length() - 1; // don't include decimal point in count
						} // if entered value has decimal point
						else
						{
							num_digits = str_val.length();
						} // just count number of digits if no decimal point should be present

						// make sure entered value fits into database column
						if (num_digits > fieldLength)
						{
							throw new IllegalArgumentException("Numeric field value \"" + str_val + "\"\nis too large, maximum is " + fieldLength + " digits.");
						} // if value is too big to fit in database
					} // if should check numeric field's length
				} // try
				catch (NumberFormatException nfe)
				{
					// Rethrown as IllegalArgumentException so callers handle bad format and excess
					// length as a single exception type.
					throw new IllegalArgumentException("Bad numeric value \"" + str_val + "\"");
				} // catch number format error
			} // if text field contains value
		} // if getting editor value from text field successful

		return ret_val;
	} // cellValueFromString
	
	/**
	 * Invalid text yields null instead of an exception, so here it looks the same as an empty
	 * cell; stopCellEditing is where parsing is enforced.
	 */
	public Object getCellEditorValue()
	{
		try
		{
			return cellValueFromString(textField.getText());
		} // try
		catch (IllegalArgumentException iae)
		{
			return null;
		} // catch messed up value
	} // getCellEditorValue()
	
	public void setValue(Object value)
	{
		textField.setText((value != null) ? value.toString() : "");
	} // setValue()

	/**
	 * Returns {@code true} if {@code anEvent} is not a {@code MouseEvent}, or if
	 * the click count for {@code anEvent} is >= {@code clickCountToStart}.
	 */
	public boolean isCellEditable(EventObject anEvent)
	{
		if (anEvent instanceof MouseEvent)
		{
			if (((MouseEvent) anEvent).getClickCount() >= clickCountToStart)
			{
				return true;
			}
			else
			{
				return false;
			}
		} // if event is mouse event

		return true;
	} // isCellEditable()
	
	/**
	 * Refuses to end the edit, with a beep, while the text doesn't parse, so the editor stays open
	 * for correction.
	 */
	public boolean stopCellEditing()
	{
		try
		{
			String num_str = textField.getText().trim();
			
			// make sure we can parse the text value into this editor's number class
			cellValueFromString(num_str);
			
			return super.stopCellEditing();
		} // try
		catch (IllegalArgumentException iae)
		{
			Toolkit.getDefaultToolkit().beep();
			return false;
		} // catch exception in entered text parsing
	} // stopCellEditing()
	
	public Component getTableCellEditorComponent(JTable table,
																							 Object value,
																							 boolean isSelected,
																							 int row, int cix)
	{
		setValue(value);
		// Must run before editing can stop, because stopCellEditing parses with the class and
		// length recorded here.
		setConversionContext(table, row, cix);
		
		if (selectContentsInitially)
		{
			textField.selectAll();
		}
		
		return textField;
	} // getTableCellEditorComponent()
	
} // NumericCellEditor
