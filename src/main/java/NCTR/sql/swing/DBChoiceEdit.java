package NCTR.sql.swing;

import NCTR.sql.DBRecord;
import NCTR.sql.DBTableDesc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.SwingUtilities;

/**A class which implements a combo-box selection list for editing a field
 * of a <CODE>DBRecord</CODE>.  The combo-box can be made editable, and allows new
 * values to be entered at runtime.
 */
public class DBChoiceEdit extends DBChoice
{
	/**Default alternate text.*/
	protected final String	altEnd = "--Other--";


	/**Creates an empty DBChoiceEdit object.*/
	public DBChoiceEdit()
	{}


	/**Creates an empty DBChoiceEdit object with specified field and record, and
	 * sets up the alternate value.*/
	public DBChoiceEdit(String field_name, DBRecord db_rec, String alt)
	{
		super(field_name, db_rec, alt);
    }

    
	/**Set the parameters for the object*/
	public void setArgs(DBRecord rec, String fieldName, String sql, String alt)
	{
		super.setArgs(rec, fieldName, sql, alt);

		// Runs after the list is set up, so the "--Other--" entry goes after the loaded choices.
		editSetup();
    }


	private void editSetup()
	{
		// add the entry that switches the box to editable
		addItemToEnd(altEnd);

        getEditor().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
		    {
                String text = null;

                if (isEditable())
			    {
			        text = ((String) getEditor().getItem()).trim();

				    if (text.length() != 0)
				    {
					    setEditable(false);

					    // Removing first keeps a typed value that is already listed from appearing
					    // twice. It moves to the end instead.
					    removeItem(text);
					    addItem(text);
					    setSelectedItem(text);
					}
                }
            }
        });


        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
		    {
                if (!isEditable())
                {
                    String text = (String) getSelectedItem();

                    // Choosing "--Other--" resets the selection to the first entry and lets the
                    // user type a new value.
                    if (text.equalsIgnoreCase(altEnd))
                    {
                        setSelectedIndex(0);
                        setEditable(true);
                    }
                }
            }
        });
    }


    protected void addItemToEnd(final String alt_end)
    {
        // While the list loader runs, a helper thread waits for it so the UI thread is not
        // blocked. The entry is then added on the event thread after the loaded items.
        if (loader != null && loader.isAlive())
        {
            new Thread()
            {
                public void run()
                {
                    try { loader.join(); }
                    catch (InterruptedException e) {}

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            addItem(alt_end);
                        }
                    });
                }
            }.start();
        }
        else
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    addItem(alt_end);
                }
            });
    }


	/**Called by an observable object when a change has occurred.*/
	public void update(Observable o, Object arg)
	{
		// Table description changes are ignored; only record updates,
		// whose arg is a field name, are passed on.
		if (!(o instanceof DBTableDesc))
			super.update(o, arg);
	}
}
