package NCTR.util.swing;

import javax.swing.JTextField;

/**
 * A text field for entering an integer.
 */
public class IntegerTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public IntegerTextField(String initial_text) {
	super(initial_text);
    }

    /**
     * @return the integer entered, or null when the field is empty or holds no integer.
     */
    public Integer getValue() {
	try {
	    return Integer.valueOf(getText().trim());
	} catch (NumberFormatException e) {
	    return null;
	}
    }
}
