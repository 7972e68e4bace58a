package NCTR.sql.swing;

import NCTR.sql.ChoiceLoader;
import NCTR.sql.ChoiceLookupLoader;
import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;
import NCTR.sql.DBTableDesc;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JComboBox;

/**A class which implements a combo-box selection list for editing a field
 * of a <CODE>DBRecord</CODE>.
 */
public class DBChoice extends JComboBox implements Observer, DBField
{
	private static final long serialVersionUID = 1L;

	DBRecord			rec = null;
	int					fieldIndex  = 0;
	String				fieldName   = null;
	String				alt         = null;
	String				sql         = null;
	String[]			listValues  = null;
	boolean				twoColumnLookup  = true;
	boolean				uselookup   = true;
	boolean				selfRef  = false;
	String				lastValue	= null;
	Properties			prop   = null;
	Properties			revprop  = null;	// reverse (code to desc) lookup
	ChoiceLoader		loader  = null;
	ChoiceLookupLoader	lookupLoader  = null;
    boolean ignoreItemEvent = false;


	/**Creates an empty DBChoice object.*/
	public DBChoice(String fieldName, DBRecord rec)
    {
        this(fieldName, rec, null, null);
    }


	/**Creates an empty DBChoice object with specified field and record.*/
	public DBChoice(String fieldName, DBRecord rec, String alt)
    {
        this(fieldName, rec, alt, null);
    }


	/**Creates a DBChoice object whose choices are given by an array of strings.*/
	public DBChoice(String fieldName, DBRecord rec, String[] list)
	{

		// Items go in before init so that freshen can select the record's value among them.
		for (int i = 0; i < list.length; i++)
			addItem(list[i]);
		
		listValues = list;
		init(fieldName, rec, null, null);
        freshen();
    }


	/**Creates a DBChoice object where the choices are defined in a properties file.*/
	public DBChoice(String fieldName, DBRecord rec, Properties p)
	{
		// just realize the prop file as a table in memory, no DB calls
		uselookup = false;
        selfRef = false;
	    prop = p;
		revprop = reverseProperties(p);
		init(fieldName, rec, null, null);
        freshen();
    }


	/**Creates a DBChoice object which selects values from a table.*/
	public DBChoice(String fieldName, DBRecord rec, String alt, String sql)
	{
		init(fieldName, rec, alt, sql);
    }


	/**This method discovers if the lookup is a unique value or a description lookup.*/
	private void checkSQL()
	{
        String table_name = null;

		// With no query, the list is the distinct non-null values of this field in the record's
		// own table, and the stored value itself is shown.
		if (sql == null)
        {
			twoColumnLookup = false;

			// build a unique query/list for default failure path
			sql = "select unique " + fieldName + " from " +
				 (table_name = rec.getTableName()) +
				 " where " + fieldName + " is not null";
            selfRef = true;
        }
		else
        {
            String sql_lower = sql.toLowerCase();
			sql_lower = sql_lower.replace('\t', ' ');
			sql_lower = sql_lower.replace('\n', ' ').replace('\r', ' ').trim();
		    // Text that does not start with "select " is a fixed list; sql is cleared so
		    // loadChoice does nothing and no table is observed.
		    if (!sql_lower.startsWith("select "))
            {
				String[]  list = DBPageItem.getList(sql);
        		for (int i = 0; i < list.length; i++)
				    addItem(list[i]);
				sql = null;
                freshen();
                // a fixed list has no table to observe
                return;
            }
            else
            {
    			int		idx_from = sql_lower.indexOf(" from "),
                        idx_comma = sql_lower.indexOf(",");

    			// Two columns only when a comma comes before " from ": in "select code, descr from
    			// t" the comma is at 11 and " from " at 17. A comma after " from " does not count.
    			twoColumnLookup = (idx_comma != -1) && (idx_comma < idx_from);
                selfRef = (sql.indexOf(" unique ") != -1) ||
                          (sql.indexOf(" distinct ") != -1);
            }
        }

        if (table_name == null)
        {
            // obtain table name
            String sql_lower = sql.toLowerCase();
			sql_lower = sql_lower.replace('\t', ' ');
			sql_lower = sql_lower.replace('\n', ' ').replace('\r', ' ');

            int from_ix = sql_lower.indexOf(" from ");
            if (from_ix == -1)
            {
                // Without " from " no table description is observed, so the list never reloads on
                // table changes.
                System.out.println("DBChoice::checkSQL() : Could not find table name in SQL, token ' from ' not found. (index=" + from_ix + ")");
                return;
            }

            // The table name is the word after " from " (6 characters), taken from the lower-cased
            // text.
            int end = sql_lower.indexOf(' ', from_ix + 6);
            if (end != -1)
                table_name = sql_lower.substring(from_ix + 6, end);
            else
                table_name = sql_lower.substring(from_ix + 6);
        }

		// Observing the table description lets update reload the list when the table changes.
		DBTableDesc tab_desc = DBSession.getDBTableDesc(table_name);
		if (tab_desc == null)
			System.out.println("DBChoice::Couldn't get table description for "+table_name);
        else
			tab_desc.addObserver(this);
    }


	/** Blank constructor just creates the object, setDBRecord, setFieldName must be called*/
	public DBChoice()
	{
    }

    
	/**Set the record of the field to edit.*/
	public void setDBRecord(DBRecord recd)
	{
        // Deregisters from the old record so a swapped record no longer refreshes this box.
        // Re-setting the same record is not deregistered first.
        if (rec != null && rec != recd) rec.deleteObserver(this);
		rec = recd;
		if (rec != null) rec.addObserver(this);
		getIndex();
    }


	/**set the field to edit.*/
	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
		getIndex();
    }


	/**Set the SQL query that defines the box's selection list.*/
	public void setSQL(String sql)
	{
		this.sql = sql;
        // A fixed list from the array constructor sets listValues first, so no query is checked,
        // shown or loaded for it.
        if (listValues == null)
        {
		    checkSQL();
    		freshen();
            loadChoice();
        }
    }


	/**Set the alternate selection for the combo box.*/
	public void setAlt(String alt)
	{
		this.alt = alt;
    }
	

	/**Set the parameters for the object*/
	public void setArgs(DBRecord rec, String fieldName, String sql, String alt)
	{
		init(fieldName, rec, alt, sql);
		checkSQL();
		freshen();
		loadChoice();
	}
 

	private void init(String fieldName, DBRecord recd, String alt, String sql)
	{
		// The record and field name are set first because setSQL reads them when it checks the
		// query.
		setDBRecord(recd);
	    setFieldName(fieldName);
		setAlt(alt);
		setSQL(sql);

        setupListeners();
    }


    private void setupListeners()
    {
        addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                if (!ignoreItemEvent)
				{
					finalEdit();

					// lastValue follows the stored value, so the next freshen does not reselect
					// what the user just chose.
					if (rec != null)
					{
						Object obj = rec.getField(fieldIndex);
						if (obj != null)
							lastValue = obj.toString();
					}
				}
            }
        });


		addFocusListener(new FocusAdapter()
									{
										public void focusLost(FocusEvent fe)
									    {
											 finalEdit();
                                        }
                                    });
    }

	/**
	 * Swaps keys and values. If two keys share a value, only one of them is kept.
	 */
	private Properties reverseProperties(Properties p)
	{
		Properties rev = new Properties();
		Enumeration en = p.propertyNames();
		while (en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			rev.put(p.getProperty(key), key);
		}
		return rev;
	}

	/**Perform object cleanup.*/
	protected void finalize() throws java.lang.Throwable
	{
		rec.deleteObserver(this);
		rec = null;
    }


	/**Called by an observable object (ie a DBRecord object) when a change has occurred.*/
	public void update(java.util.Observable o, Object arg)
	{		
		if (o instanceof DBTableDesc) {
			// Passing the current selection makes loadChoice wait for the reload and then reselect
			// it.
			loadChoice((String) this.getSelectedItem());
		} else {
	         String name = (String) arg;

	        // this prevents ALL components observing the rec from refreshing unless its the right field
	        if (name == null || name.equals(fieldName))
	     		freshen();
		}
	}


	/**Get the index of the field from the DBRecord.*/
	private void getIndex()
	{
		if (rec != null && fieldName != null)
        {
			try {
				fieldIndex = rec.getFieldIndex(fieldName);
			}
            catch (SQLException e) {
				// On a bad column name fieldIndex keeps its previous value, which starts at 0.
				System.out.println("Error in DBChoice: "+fieldName+" invalid column name");
			}
		}
    }


	/**Set the choice combo box to a specific selection.*/
	public void setSelectedItem(String selection)
	{
		// A null selection falls back to alt, and then to the first entry. JComboBox rejects index
		// 0 when the box is empty.
		if (selection == null)
			selection = alt;

		// selection may still be null at this point

		if (selection != null)
			super.setSelectedItem(selection);
		else
			super.setSelectedIndex(0);

		repaint();
	}


	/**Utility function, also compares null values.*/
	boolean equals(String a, String b)
	{
		if (a == null)
		{
			if (b == null)
				return true;
			else
				return false;
		}
		else
			return a.equals(b);
	}


	/**Retrieve current value of field, and store in box.*/
	public void freshen()
	{
		if (rec != null)
		{
			Object obj = rec.getField(fieldIndex);
			String s = null;
			if (obj != null)
				s = obj.toString();

			// The box is reselected only when the record value differs from the last value shown
			// or stored.
			if (!equals(s, lastValue))
			{
				lastValue = s;

				// Stops the item listener from writing the programmatic selection back to the
				// record.
				ignoreItemEvent = true;

				if (selfRef)
					setSelectedItem(s);
				else {
					if (revprop != null)
						s = getDescription(s);
					setSelectedItem(s);
				}

				ignoreItemEvent = false;
			}
		}
	}


	/**Load the selection list from the database.*/
	public void loadChoice()
    {
        loadChoice(null);
    }


	/**Load the selection list from the database.*/
	public void loadChoice(String new_sel_val)
    {
        if (sql != null)
		{
			// retrieve list in the background
			if (twoColumnLookup)
			{
				if (uselookup)
				{
					// A load still running is not restarted. A second request while it runs is
					// dropped.
					if (lookupLoader == null || !lookupLoader.isAlive())
					{
						// Fresh maps are handed to the loader, which fills them in the background.
						prop = new Properties();
						revprop = new Properties();
						lookupLoader = new ChoiceLookupLoader(this, sql, prop, revprop,
															  lastValue, alt);
						lookupLoader.start();

                        if (new_sel_val != null)
                        {
                            // Blocks the calling thread until loading ends. An interrupt skips the
                            // wait and selects at once.
                            try { lookupLoader.join(); }
                            catch (InterruptedException e) {}

                            setSelectedItem(new_sel_val);
                        }
					}
				}
			}
			else
			{
				// Use array loader
				if (loader == null || !loader.isAlive())
				{
					loader = new ChoiceLoader(this, sql, alt, lastValue);
					loader.start();

                    if (new_sel_val != null)
                    {      
                        try { loader.join(); }
                        catch (InterruptedException e) {}

                        setSelectedItem(new_sel_val);
                    }
				}
			}
		}
    }


	String getDescription(String code)
	{
		String desc = null;
		if (code != null && revprop != null)
		{
			Object o = revprop.get(code);
			// A code with no description shows alt.
			if (o == null)
				desc = alt;
			else
				desc = o.toString();
		}
		return desc;
	}


	String getCode(String description)
	{
		String code = null;
		// prop and revprop are assigned together in this class, so the revprop check also covers
		// prop.
		if (description != null && revprop != null)
		{
			Object o = prop.get(description);
			if (o != null)
			code = o.toString();
		}
		return code;
	}
    
    
	public boolean finalEdit()
	{
		// A null selection stores nothing.
		String text = (String) getSelectedItem();
	    if (text != null)
        {
			// The shown description is turned back into its code. A description missing from prop
			// becomes null.
			if (prop != null)
				text = getCode(text);

			if (!equals(text, lastValue))
	        {
				try {
					rec.setField(fieldIndex, text);
				}
	            catch (SQLException e) {
					System.out.println("Unable to store the field's value: " + e);
				}
			}
		}
	    
		return true;
    }

    
	/**Overriden method to obtain the preferred size of the combo box.*/
	public Dimension getPreferredSize()
    {
        Dimension super_size = super.getPreferredSize();
        // Adds 10 pixels to the width.
        super_size.width += 10;

        return super_size;
    }
}
