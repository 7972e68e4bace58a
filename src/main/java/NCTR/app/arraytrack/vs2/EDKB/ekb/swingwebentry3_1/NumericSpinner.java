package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A spinner that steps an integer value up or down with "Next" and "Prev"
 * buttons, shows it in a read-only text field, and sends an ActionEvent to
 * its listeners each time the value changes.
 *
 *   Usage:
 * 		NumericSpinner my_spin = new NumericSpinner();
 * 		my_spin.setMin (0); // or some other min
 *
 *            // Something that implements ActionListener defines a method like this:
 *            public void actionPerformed (ActionEvent evt) {
 *                  if (evt.getSource() == my_spin) {
 *                      // derive appropriate action from my_spin.getCurrent()
 */
class NumericSpinner extends JPanel
{
    /**
     * Constructor
     */
    public NumericSpinner()
    {
        BoxLayout hbox_layout = new BoxLayout(this, BoxLayout.X_AXIS);
        this.setLayout(hbox_layout);
        this.add(textField = new JTextField(5));
        textField.setEditable(false);
        Box buttons_box = Box.createVerticalBox();
        JButton inc_button = new JButton("Next");
        JButton dec_button = new JButton("Prev");
        buttons_box.add(dec_button);
        buttons_box.add(inc_button);
        this.add(buttons_box);
        // The spinner starts at 1, while minValue stays 0 until setMin is called.
        currentValue = 1;
        textField.setText("1");
        actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);

        // Anonymous inner class to handle both button events
        ActionListener inc_dec_listener = new ActionListener()
            { public void actionPerformed(ActionEvent ae)
                {
                    // Any source other than the Next button counts as a Prev step.
                    int delta = -1;
                    if (ae.getSource() == inc_button) {
                        delta = 1;
                    }
                    currentValue += delta;
                    // Only a lower bound is kept, with no maximum. When Prev is pressed at the
                    // minimum, the value stays put but listeners are still notified.
                    if (currentValue < minValue) {
                        currentValue = minValue;
                    }
                    textField.setText(Integer.toString(currentValue));
                    // tell our listeners it happened - uses an ActionEvent whose
                    // source is this spinner.
                    for (int ix = listenersVec.size() - 1; ix >= 0; ix--) {
                        ActionListener al = (ActionListener)listenersVec.elementAt(ix);
                        al.actionPerformed(actionEvent);
                    }
                }
            };

        inc_button.addActionListener(inc_dec_listener);
        dec_button.addActionListener(inc_dec_listener);
        listenersVec = new Vector(5);
    }
    /** Access the current value
     * @return integer
     */
    public int getCurrent()
    {
        return currentValue;
    }
    /** Set the current value
     * @param val
     */
    public void setCurrent(int val)
    {
        // setCurrent neither applies the minimum nor notifies listeners.
        currentValue = val;
        textField.setText(Integer.toString(currentValue));
    }
    /** Set the minimum legal value for the spinner
     * @param val
     */
    public void setMin(int val)
    {
        minValue = val;
    }
    /** All listeners will be notified each time the value changes.
     *
     * @param al Listener
     */
    public void addActionListener(ActionListener al)
    {
        listenersVec.addElement(al);
    }

    private int currentValue;
    private int minValue;
    private JTextField textField;
    private Vector listenersVec;
    private ActionEvent actionEvent;
}
