package NCTR.util.swing.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * A modal dialog that walks through pages registered as {@link WizardPanelDescriptor}s, with
 * Back, Next/Finish and Cancel buttons. Each descriptor names the ids of its neighbour pages.
 * showModalDialog() returns 0 when the user pressed Finish, else 1 (canceled or closed).
 *
 * The wizard listens to its dialog's window events; subclasses may override windowClosing,
 * aboutCancelWizard and aboutFinishWizard.
 */
public class Wizard extends WindowAdapter {

    public static final int FINISH_RETURN_CODE = 0;
    public static final int CANCEL_RETURN_CODE = 1;

    private final JDialog dialog;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton cancelButton = new JButton("Cancel");

    private final Map<Object, WizardPanelDescriptor> descriptors = new HashMap<Object, WizardPanelDescriptor>();
    private WizardPanelDescriptor current;
    private int returnCode = CANCEL_RETURN_CODE;

    public Wizard(Frame owner) {
	dialog = new JDialog(owner, true);
	dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	dialog.addWindowListener(this);

	backButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		goBack();
	    }
	});
	nextButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		goNext();
	    }
	});
	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		aboutCancelWizard();
		close(CANCEL_RETURN_CODE);
	    }
	});
	buttonPanel.add(backButton);
	buttonPanel.add(nextButton);
	buttonPanel.add(Box.createHorizontalStrut(10));
	buttonPanel.add(cancelButton);

	JPanel south = new JPanel(new BorderLayout());
	south.add(new JSeparator(), BorderLayout.NORTH);
	south.add(buttonPanel, BorderLayout.CENTER);
	cardPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
	dialog.getContentPane().setLayout(new BorderLayout());
	dialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
	dialog.getContentPane().add(south, BorderLayout.SOUTH);
    }

    public JDialog getDialog() {
	return dialog;
    }

    /** Adds a button (e.g. Help) at the left of the button bar. */
    public void addButton(JButton button) {
	buttonPanel.add(button, 0);
    }

    public void registerWizardPanel(Object id, WizardPanelDescriptor descriptor) {
	descriptors.put(id, descriptor);
	cardPanel.add(descriptor.getPanelComponent(), id.toString());
    }

    /**
     * Leaves the current page (aboutToHidePanel) and shows the page registered as id.
     */
    public void setCurrentPanel(Object id) {
	WizardPanelDescriptor next = descriptors.get(id);
	if (next == null)
	    throw new IllegalArgumentException("No wizard panel registered as " + id);
	if (current != null)
	    current.aboutToHidePanel();
	current = next;
	current.aboutToDisplayPanel();
	cardLayout.show(cardPanel, id.toString());
	updateButtons();
	current.displayingPanel();
    }

    public void setReturnCode(int code) {
	returnCode = code;
    }

    /**
     * Shows the wizard at its current page and waits until it is finished, canceled or closed.
     * @return 0 (FINISH_RETURN_CODE) after Finish, otherwise the code set since it was shown
     *         (1, CANCEL_RETURN_CODE, unless set otherwise)
     */
    public int showModalDialog() {
	returnCode = CANCEL_RETURN_CODE;
	dialog.pack();
	dialog.setLocationRelativeTo(dialog.getOwner());
	dialog.setVisible(true);
	return returnCode;
    }

    /** Called when the user presses Cancel, before the dialog closes. */
    public void aboutCancelWizard() {
    }

    /** Called when the user presses Finish, before the dialog closes. */
    public void aboutFinishWizard() {
    }

    /** The window's close box: the dialog hides itself and the wizard returns CANCEL_RETURN_CODE. */
    public void windowClosing(WindowEvent e) {
	setReturnCode(CANCEL_RETURN_CODE);
    }

    private void goNext() {
	Object next_id = current.getNextPanelDescriptor();
	if (WizardPanelDescriptor.FINISH.equals(next_id)) {
	    current.aboutToHidePanel();
	    aboutFinishWizard();
	    close(FINISH_RETURN_CODE);
	} else if (next_id != null)
	    setCurrentPanel(next_id);
    }

    private void goBack() {
	Object back_id = current.getBackPanelDescriptor();
	if (back_id != null)
	    setCurrentPanel(back_id);
    }

    private void updateButtons() {
	Object next_id = current.getNextPanelDescriptor();
	backButton.setEnabled(current.getBackPanelDescriptor() != null);
	nextButton.setEnabled(next_id != null);
	nextButton.setText(WizardPanelDescriptor.FINISH.equals(next_id) ? "Finish" : "Next >");
    }

    private void close(int code) {
	returnCode = code;
	dialog.setVisible(false);
    }
}
