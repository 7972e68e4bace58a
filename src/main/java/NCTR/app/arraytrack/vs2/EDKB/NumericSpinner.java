package NCTR.app.arraytrack.vs2.EDKB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Read-only integer field with Prev and Next buttons; only decrementing is bounded, by the
 * minimum.
 */
class NumericSpinner extends JPanel {
    
	private int currentValue ;
	
	/**
	 * Stays 0 until setMin is called, while the value starts at 1.
	 */
	private int minValue ;
	
	private JTextField textField;
	
	private Vector listenersVec;
	
	private ActionEvent actionEvent;
  
	public NumericSpinner() {
    	
	    BoxLayout hbox_layout = new BoxLayout(this, BoxLayout.X_AXIS);
		this.setLayout(hbox_layout);
		
		//Read-only numeric text field.
		this.add(textField = new JTextField(5));
		textField.setEditable(false);

		//Two buttons - increment/decrement.
	    Box buttons_box = Box.createVerticalBox();
		final JButton inc_button = new JButton("Next");
		final JButton dec_button = new JButton("Prev");
		buttons_box.add(dec_button);
		buttons_box.add(inc_button);
		this.add(buttons_box);
		
		//Method setMin(int val) should be called from outside of the class.
		currentValue = 1;
		
		textField.setText( new Integer(currentValue).toString());

		actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		
		//The same action listener is installed on both buttons.
		//Depending on the button pressed, increment (inc_button) or decrement (dec_button) the text field value, notify all action listeners.
	    ActionListener inc_dec_listener = new ActionListener() {
        	
	    	public void actionPerformed(ActionEvent ae) {

	    		// Any source other than inc_button counts as a decrement.
	    		int delta = -1;
        		if(ae.getSource() == inc_button) {
        			delta = 1;
        		}

        		currentValue += delta;
        		// Clamped at the minimum, yet listeners are still notified when the value did not
        		// change.
        		if(currentValue < minValue) { currentValue = minValue; }

        		textField.setText(Integer.toString(currentValue));
 
        		
        		//Message all action listeners.
        		for(int ix=listenersVec.size() -1; ix >= 0; --ix) {
        			// Listeners run in reverse order of registration and share one ActionEvent
        			// whose source is the spinner and whose command is null.
        			ActionListener al = (ActionListener) listenersVec.elementAt(ix);
        			al.actionPerformed(actionEvent);
        		}
        	}
        };

        inc_button.addActionListener(inc_dec_listener);
        dec_button.addActionListener(inc_dec_listener);

        listenersVec = new Vector(5);
    }
    
    /*
     * Get text field value.
     */
    public int getCurrent() {
    	return currentValue;
    }
    
    /*
     * Method should be called from outside of the class.
     * Set current value and display value in the text field.
     */
    public void setCurrent(int val) {
    	// Neither clamps to the minimum nor notifies listeners.
    	currentValue = val; 
    	textField.setText(Integer.toString(currentValue));
    }
    
    public void setMin(int val) {
    	minValue = val;
    }

    public void addActionListener(ActionListener al) {
    	listenersVec.addElement(al);
    }
}
