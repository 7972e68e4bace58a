package NCTR.database;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 *  This key selection manager allows for character searches for entries having
 *  more than one character in them.
 *
 */
class MultipleKeySelectionManager implements JComboBox.KeySelectionManager
{
	/** The accumulated search string to match against combo box entries. */
	protected String currentSearchString = "";
	
	/**
	 * Character codes compared against each typed key: escape clears the search, backspace trims
	 * it, and the go key (with tab) notifies the action listeners.
	 */
	protected static final int ESCAPE_KEY_CHAR = 27;
	protected static final int BACK_SPACE_KEY_CHAR = 8;
	protected static final int GO_KEY_CHAR = 10;
	
	/** Combo box to which this key selection manager is attached. */
	protected JComboBox srcCombo;
	
	/** Transient popup label for displaying search string. */
	protected JLabel popupLabel;
	
	/** Layered pane to hold floating popup label. */
	protected JLayeredPane layeredPane;
	
	/** Set of action listeners for "Go" selection in list. */
	protected List<ActionListener> actionListeners;
	
	/** "Go" event. */
	protected final ActionEvent GO_KEY_ACTION_EVENT;
	
	/** 
	 *	Creates a new MultipleKeySelectionManager enabling mulit-char keyboard searches
	 *  for the specified combo box.
	 */
	public MultipleKeySelectionManager(JComboBox src_combo)
	{
		srcCombo = src_combo;
		popupLabel = new JLabel();
		popupLabel.setOpaque(true);
		popupLabel.setBackground(Color.yellow);
		popupLabel.setForeground(Color.black);
		actionListeners = new ArrayList<ActionListener>(1);
		// One event instance is reused for every "Go" notification, with this manager as source
		// and no command string.
		GO_KEY_ACTION_EVENT = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		
		// Registering here means constructing the manager is enough to attach it; the combo box
		// then routes each typed key to selectionForKey.
		srcCombo.setKeySelectionManager(this);
	} // constructor

	/**
	 * Returns the model index to select, 0 when a non-empty search matches nothing, or -1 to leave
	 * the selection as it is. Matching is a case-insensitive substring test, so typing "a", "b",
	 * "c" narrows to entries containing "ABC".
	 */
	public int selectionForKey(char key_char, javax.swing.ComboBoxModel combo_model)
	{
		switch (key_char)
		{
			case ESCAPE_KEY_CHAR:
				// clear search buffer
				currentSearchString = "";
				setFloatingTextVisible(false);
				break;

			// Tab and the go key both notify listeners and hide the popup, which also clears the
			// search string.
			case '\t':
			case GO_KEY_CHAR:
				for (ActionListener al : actionListeners)
				{
					al.actionPerformed(GO_KEY_ACTION_EVENT);
				}
				setFloatingTextVisible(false);
				return -1;
				
		  case BACK_SPACE_KEY_CHAR:
				// Backspace drops the last character and searches again with the shorter string;
				// on an empty search it only hides the popup.
				if (currentSearchString.length() > 0)
				{
					currentSearchString = currentSearchString.substring(0, currentSearchString.length() - 1);
				}
				else
				{
					setFloatingTextVisible(false);
				} // else the search string is empty, move back to single char search
				break;
		
		  case KeyEvent.CHAR_UNDEFINED:	
				// ignore stray keystrokes
				setFloatingTextVisible(false);
				return -1;
	
			default:
				// add character to search
				currentSearchString += key_char;
				
				if (!getFloatingTextVisible())
				{
					setFloatingTextVisible(true);
				}
		} // switch on key_char

		// Reached by every branch that breaks from the switch, including escape, where the label
		// text becomes empty.
		popupLabel.setText(currentSearchString);
		updatePopupSearchStringDisplay();

		if (currentSearchString.length() > 0)
		{
			String upper_search_str = currentSearchString.toUpperCase();

			// to ensure O(n) of this method, not even checking to see that the combo model is retaining
			// the last loaded selection search results
			int num_items = combo_model.getSize();
	
			// Entry 0 is never tested here; it is what a failed search selects.
			for (int ix = 1; ix < num_items; ++ix)
			{
				String item_str = combo_model.getElementAt(ix).toString().toUpperCase();
				if (item_str.indexOf(upper_search_str) != -1)	// case-insensitive match
				{
					return ix;
				} // if match is found
			} // for each combo box entry
			// if (ix == num_items), then fell out of loop without finding selection, show first entry
			return 0;
		} // if current search string is not empty

		return -1;
	} // selectionForKey()


	public void addActionListener(ActionListener al)
	{
		actionListeners.add(al);
	} // addActionListener()

	public void removeActionListener(ActionListener al)
	{
		actionListeners.remove(al);
	} // removeActionListener()

	/** Sets the current search string. */
	public void setSearchString(String search_str)
	{
		currentSearchString = search_str;
		popupLabel.setText(search_str);
	} // setSearchString()

	/** Gets the current search string. */
	public String getSearchString()
	{
		return currentSearchString;
	} // getSearchString()

	protected void updatePopupSearchStringDisplay()
	{
		int pref_height;
		// are we initializing the layered pane?  if so, need to add it
		if (null == layeredPane)
		{
			// The label is added to the layered pane on first use, so by then the combo box must
			// already sit inside a root pane.
			layeredPane = srcCombo.getRootPane().getLayeredPane();
			layeredPane.add(popupLabel, JLayeredPane.POPUP_LAYER, 0);
		} // if need to initialize layered pane

		Point loc_pt = null;

	  if (srcCombo.isVisible())
		{
			try
			{
				//  get popup label position as high and left as srcCombo on layered pane
				loc_pt = srcCombo.getLocationOnScreen();
				// Converts the combo's screen position into layered-pane coordinates so the label
				// can sit just above it.
				SwingUtilities.convertPointFromScreen(loc_pt, layeredPane);
			} // try to get location on screen of srcCombo
			catch (Exception e)
			{
				// If the on-screen position can't be read, for example while the combo isn't
				// showing, the label is left unchanged.
				return;
			}
		} // if srcCombo is in hierarchy

		Dimension pref_size = popupLabel.getPreferredSize();
		pref_height = pref_size.height;
		// Sized to its preferred size and placed directly above the combo box with a 1-pixel gap.
		popupLabel.setBounds(loc_pt.x, loc_pt.y - pref_height - 1, pref_size.width, pref_height);

		popupLabel.repaint();
	} // updatePopupSearchStringDisplay()

	/**
	 * Hiding the label also clears the search string, so the next typed key starts a new search.
	 */
	public void setFloatingTextVisible(boolean visible)
	{
	  if (!visible)
		{
			currentSearchString = "";
		} // if want display floating text gone, clear search string

		popupLabel.setVisible(visible);
	} // setFloatingTextVisible()
	
	public boolean getFloatingTextVisible()
	{
		return popupLabel.isVisible();
	} // getFloatingTextVisible()

} // end class MultipleKeySelectionManager
