package NCTR.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ParamEntryPanel extends JPanel
{
	Map<String,JComponent> paramNameToEntryComponentMap;
		// maps strings to combo box or text field
	Map<String,ParamDescr> paramNameToParamDescrMap;
	List<ParamDescr> origParamDescrs;
	
	/** The parameter string is defined with a simple language, where
		param=value pairs develop an entry panel, delimited by ';' (or newline).
		
		@see paramDescriptionsFromString
	*/
	public ParamEntryPanel (String params_str)
		throws ParseException
	{
		this (paramDescriptionsFromString (params_str));
	}

	/** constructs entry panel from supplied ParamDescr list, prepopulating the
		entered values from the value fields
	*/
	public ParamEntryPanel (List<ParamDescr> param_descrs)
	{
		if (param_descrs == null)
		  throw new RuntimeException ("ParamEntryPanel constructor requires non-null params list");
		// The list is copied, but its ParamDescr elements are the caller's own objects.
		origParamDescrs = new ArrayList (param_descrs);
		paramNameToEntryComponentMap = new HashMap();
		paramNameToParamDescrMap = new HashMap();
		setLayout (new GridBagLayout());
		final int LABEL_COL = 10;
		final int GAP_COL = 15;
		final int ENTRYCOMP_COL = 20;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// GridBagLayout only orders cells, so columns 10/15/20 act like 0/1/2. This 20-pixel strut
		// in the gap column shares the first row, y=10, with the first parameter.
		gbc.gridx = GAP_COL;
		gbc.gridy = LABEL_COL;
		add (Box.createHorizontalStrut (ENTRYCOMP_COL), gbc);
		for (ParamDescr pd : param_descrs)
		{
			// A duplicate name still adds a second row, but the maps keep only the last descriptor
			// and component, so only that one is read.
			paramNameToParamDescrMap.put (pd.name, pd);
			JComponent entry_comp;
			if (pd.valueType instanceof List) // means that possible values are enumerated, so use combobox
			{
				JComboBox values_combo = new JComboBox (((List) pd.valueType).toArray());
				if (pd.value != null)
					values_combo.setSelectedItem (pd.value);
				entry_comp = values_combo;
			}
			else
			{
				JTextField text_field = new JTextField (10);
				if (pd.value != null)
					text_field.setText (pd.value.toString());
				entry_comp = text_field;
			}
			paramNameToEntryComponentMap.put (pd.name, entry_comp);
			gbc.gridx = LABEL_COL;
			add (new JLabel (pd.name), gbc);
			gbc.gridx = ENTRYCOMP_COL;
			add (entry_comp, gbc);
			gbc.gridy += 10;
		}
	}

	/** @return map of name/value pairs, the type of the value as follows:
		<ul>
		   <li>BigDecimal, for numeric entries
		   <li>String for other textual entries
		   <li>null for blank entries
		</ul>
	*/
	public Map<String,Object> getParamValues()
		throws NumberFormatException
	{
		Map<String,Object> ret_map = new HashMap();
		// HashMap iteration gives no particular parameter order.
		for (String param_name : paramNameToEntryComponentMap.keySet())
		{
			ParamDescr pd = paramNameToParamDescrMap.get (param_name);
			JComponent entry_comp = (JComponent) paramNameToEntryComponentMap.get (param_name);
			// The cast assumes combo items are Strings, as the parser produces.
			String str_val = (entry_comp instanceof JComboBox) ? 
								(String) ((JComboBox) entry_comp).getSelectedItem() :
								((JTextField) entry_comp).getText().trim();
			Object val;
			if ((str_val == null) || (str_val.length() == 0))
				val = null;
			else if (pd.valueType == ParamDescr.INTEGER)
				val = new BigDecimal ( (new Integer (str_val)).intValue() );
			else if (pd.valueType == ParamDescr.NUMERIC)
				val = new BigDecimal (str_val);
			else
				val = str_val;
			ret_map.put (param_name, val);
		}
		return ret_map;
	}
	
	/** intended for use after the UI is OK'd: create and return a list of parameter
		descriptions, derived from the original ParamDescr array passed
		to the constructor, but with the current (possibly modified) values
	 */
	public List<ParamDescr> getParamDescriptionsForCurrentValues()
	{
		List<ParamDescr> ret_list = new ArrayList (origParamDescrs.size());
		// A malformed numeric entry throws here, before anything is cloned.
		Map cur_vals = getParamValues();
		try
		{
			for (Iterator iter = origParamDescrs.iterator(); iter.hasNext(); )
			{
				ParamDescr pd = (ParamDescr) ((ParamDescr) iter.next()).clone();
				pd.value = cur_vals.get(pd.name);
				ret_list.add (pd);
			}
			return ret_list;
		}
		catch (CloneNotSupportedException cnse)
		{
			System.err.println ("Huh? Can't clone ParamDescr!? : " + cnse.getMessage());
			return null;
		}
	}
	
	/** convenience method: given a list of param descriptions, returns the
		parameter name/value association as a Map, using the param descr. 'value' only
	*/
	public static Map<String,Object> valuesMapForParams (List<ParamDescr> param_descrs)
	{
		Map<String,Object> ret_map = new HashMap();
		for (Iterator iter = param_descrs.iterator(); iter.hasNext(); )
		{
			ParamDescr pd = (ParamDescr) iter.next();
			ret_map.put (pd.name, pd.value);
		}
		return ret_map;
	}
	
	/** Convention: a parameter string is composed of a series of Name=Value
		pairs, delimited by semicolons or line breaks. Values are either
		strings enclosed in "", or numbers. A number that parses as an
		integer gets the INTEGER type, otherwise NUMERIC. If the parameter
		value should be null, it is indicated by a missing or blank value, or
		by a single . character, or by a # character to indicate that the
		value is an integer.
		<p>A quoted value MAY be followed by a list of allowed values,
			enclosed in parentheses and delimited by commas, e.g.
			<p>
			subtract backgrounds="Y"("Y","N")
	*/
	public static List<ParamDescr> paramDescriptionsFromString (String param_vals_str)
		throws ParseException
	{
		List<ParamDescr> ret_list = new ArrayList();
		try
		{
			// Empty tokens are skipped, so ";;" or blank lines add no entries; a quoted value
			// cannot contain ';' or a newline.
			StringTokenizer outer_tkr = new StringTokenizer (param_vals_str, ";\r\n");
			// a delimited string must be enclosed in ", so "" is empty, legal value
			
			while ( outer_tkr.hasMoreTokens() )
			{
				ParamDescr pd = new ParamDescr();
				String param_eq_val_str = outer_tkr.nextToken().trim();
				// Only the text before the second '=' is used: a="x=y" yields the value "x with no
				// closing quote and fails.
				StringTokenizer tkr = new StringTokenizer (param_eq_val_str, "=");
				// A token of only spaces trims to "", which has no token here; the resulting
				// exception becomes a ParseException.
				pd.name = tkr.nextToken().trim();
				if (tkr.hasMoreTokens())
				{
					String val_str = tkr.nextToken().trim();
					if ((val_str.length() == 0) || val_str.equals("."))
					{
						pd.value = null;
						pd.valueType = ParamDescr.NUMERIC;
					}
					else if (val_str.equals("#"))
					{
						pd.value = null;
						pd.valueType = ParamDescr.INTEGER;
					}
					else if (val_str.startsWith ("\""))
					{
						// There is no escaping; the value ends at the second quote.
						int next_quote_ix = val_str.indexOf ('"', 1);
						if (next_quote_ix == -1)
							throw new ParseException ("Expected closing \" in value string " + val_str + ", in " + param_vals_str, 0);
						pd.value = val_str.substring (1, next_quote_ix);
						// check for list of allowed values
						if (next_quote_ix != (val_str.length() - 1)) // we've got something more?
						{
							// Anything after the closing quote is read as allowed values, with or
							// without parentheses.
							String allowed_vals_str = val_str.substring (next_quote_ix+1);
							// values separated by commas, enclosed in parentheses
							StringTokenizer allowed_vals_tkr = new StringTokenizer (allowed_vals_str, ",)(");
							pd.valueType = new ArrayList();
							while (allowed_vals_tkr.hasMoreTokens())
							{
								String val = allowed_vals_tkr.nextToken().trim();
								if (val.startsWith ("\""))
									val = val.substring (1, val.length()-1);
								((List)pd.valueType).add (val);
							}
						}
						else
							pd.valueType = ParamDescr.STRING;
					}
					else
					{
						try
						{
							// An int is tried first: "3" gives INTEGER 3, while ".2" or
							// "99999999999" fall through to NUMERIC.
							pd.value = new BigDecimal ( (new Integer (val_str)).intValue() );
							pd.valueType = ParamDescr.INTEGER;
						}
						catch (NumberFormatException nfe)
						{
							pd.value = new BigDecimal (val_str);
							pd.valueType = ParamDescr.NUMERIC;
						}
					}
				} // endif parsing a value
				else
				{
					// A bare name such as "delta" gives a null NUMERIC parameter.
					pd.value = null;
					pd.valueType = ParamDescr.NUMERIC;
				}
				ret_list.add (pd);
			} // endwhile working through delimited PVP declarations
			return ret_list;
		}
		catch (Throwable t)
		{
			// Every failure is reported with the whole input as the message and offset 0.
			throw new ParseException (param_vals_str, 0);
		}
	}
	
	public static void main (String []args)
		throws ParseException
	{
		ParamEntryPanel param_panel = new ParamEntryPanel (
		"smoothing factor=.2;delta; robustness iterations=3;subtract backgrounds=\"Y\"(\"Y\",\"N\")"
			);
		int choice = JOptionPane.showConfirmDialog (null, param_panel, "Enter Params", JOptionPane.OK_CANCEL_OPTION);
		if (choice == JOptionPane.OK_OPTION)
		{
			Map param_vals = param_panel.getParamValues();
			for (Iterator iter = param_vals.keySet().iterator(); iter.hasNext(); )
			{
				String param_name = (String) iter.next();
				Object val = (Object) param_vals.get(param_name);
				System.out.println (param_name + " = " + val);
			}
		}
		else
			System.out.println ("dialog cancelled");
	}
}
