package NCTR.sql.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * The FKCombo's own KeySelectionManager class.
 *
 * @see     javax.swing.JComboBox
 */
class FKComboKeySelectionManager implements JComboBox.KeySelectionManager, FocusListener {

  /**
   * Holds the typed search text in upper case, since each typed char is upper-cased before it is
   * appended; setSearchString stores its argument as given.
   */
  private StringBuffer searchBuf = new StringBuffer(20);

  private static final char ESCAPE_KEY_CHAR = (char) 27; //<ESC> key
  private static final char BACK_SPACE_KEY_CHAR = (char) 8; //<BACK SPACE> key
  /**
   * Default reload key for the one-argument constructor; 0xFFFF is a Unicode noncharacter, so in
   * practice no typed key triggers a reload.
   */
  private static final char SPECIAL_KEY_CHAR = (char) 0xFFFF;

  private FKComboBox srcCombo;
  private JLabel popupLabel;
  private JLayeredPane layeredPane;
  private char reloadKeyChar;


  public FKComboKeySelectionManager(FKComboBox src_combo, char reload_key_char) {

    srcCombo = src_combo;
    popupLabel = new JLabel();
    popupLabel.setOpaque(true);
    popupLabel.setBackground(Color.yellow);
    reloadKeyChar = reload_key_char;

    //Get the first child component of the combo and make it listening to
    //the focus events, use this focus lost notifications to hide the search string label.
    srcCombo.getComponent(0).addFocusListener(this);

    // Once registered, the combo passes each typed char to selectionForKey.
    srcCombo.setKeySelectionManager(this);

  }//a common contructor


  public FKComboKeySelectionManager(FKComboBox src_combo) {
    this(src_combo, SPECIAL_KEY_CHAR);
  }//another contructor


  /**
   * Returns the index of the first item whose upper-cased text contains the search string, or -1.
   * Example: typing "a" then "c" gives "AC", which matches "Diacid".
   */
  public int selectionForKey(char key_char, javax.swing.ComboBoxModel combo_model) {

    if (key_char == ESCAPE_KEY_CHAR) {//the ESCAPE key is pressed
      //clean up
      searchBuf.setLength(0);
      popupLabel.setText("");

      updatePopupSearchStringDisplay();

      // Returning -1 leaves the combo's selection unchanged.
      return -1;
    }
    else if (key_char == BACK_SPACE_KEY_CHAR) {//the BACK SPACE key is pressed
      //remove the last search char
      if (searchBuf.length() > 0)
        searchBuf.setLength(searchBuf.length() - 1);
    }
    else if (key_char == reloadKeyChar) {
      //reload the combo items using the current search string
      srcCombo.load(searchBuf.toString().trim());
      // Reload returns before any search, and the buffer and label are left as they were.
      return -1;
    }
    else {
      //other chars
      searchBuf.append(Character.toUpperCase(key_char));
    }

    //turn to string for processing
    String search_str = searchBuf.toString();

    popupLabel.setText(search_str);

    //reposition the search string label
    updatePopupSearchStringDisplay();

    //search for the matching item
    int num_items = combo_model.getSize();

    for (int ix = 0; ix < num_items; ix++) {

      String item_str = (String) combo_model.getElementAt(ix);

      // Null items are skipped. An empty buffer, such as after backspacing every char, matches the
      // first non-null item because indexOf("") is 0.
      if (item_str != null && item_str.toUpperCase().indexOf(search_str) != -1) {
        return ix;
      }
    }

    return -1;

  }//selectionForKey()


  public void setSearchString(String search_str) {

    searchBuf.setLength(0);
    searchBuf.append(search_str);
    popupLabel.setText(search_str);

  }//setSearchString()


  public String getSearchString() {
    return searchBuf.toString();
  }


  public void updatePopupSearchStringDisplay() {

    //to the first appearance of the popup combo
    if (layeredPane == null) {
      // The label goes onto the root pane's POPUP_LAYER only once, on first display, so it draws
      // above other components. The combo must already be inside a root pane.
      layeredPane = srcCombo.getRootPane().getLayeredPane();
      layeredPane.add(popupLabel, JLayeredPane.POPUP_LAYER, 0);
    }

    //adjust the position every time the popup search string label display, placing it
    //just above the combo.

    Point loc_pt = null;

    if (srcCombo.isVisible()) {
      try {
        loc_pt = srcCombo.getLocationOnScreen();
        // setBounds below is relative to the layered pane, so the screen point is converted into
        // its coordinates.
        SwingUtilities.convertPointFromScreen(loc_pt, layeredPane);
      }
      catch (Exception e) {
        //error means the combo isn't showing on screen, simply skip this call and return
        return;
      }
    }

    Dimension pref_size = popupLabel.getPreferredSize();
    int pref_height = pref_size.height;
    // Sizes the label to its text and places it just above the combo with a 1-pixel gap.
    popupLabel.setBounds(loc_pt.x, loc_pt.y - pref_height - 1,
                         pref_size.width, pref_height);

    popupLabel.repaint();

  }//updatePopupSearchStringDisplay()


  public void focusLost(FocusEvent fe) {
    popupLabel.setVisible(false);
  }


  public void focusGained(FocusEvent fe) {
    // Every focus gain starts a fresh, empty search.
    setSearchString("");
    popupLabel.setVisible(true);
    updatePopupSearchStringDisplay();
  }

}//class FKComboKeySelectionManager
