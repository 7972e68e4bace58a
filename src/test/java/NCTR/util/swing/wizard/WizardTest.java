/*
 * Drives a two-step Wizard through its own buttons while its modal dialog shows, recording in
 * events each panel display plus the finish and cancel callbacks. showModalDialog blocks the test
 * thread until the dialog closes. Scripted clicks are therefore played by a Swing timer on the
 * event thread. The same wizard is shown three times.
 */
package NCTR.util.swing.wizard;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

public class WizardTest {

    /**
     * Shared by the Step descriptors and the wizard's callbacks, so one list records the whole run
     * in order.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * A panel descriptor with fixed back and next ids whose component is a label holding its id,
     * so each display appends that id to events.
     */
    private class Step extends WizardPanelDescriptor {
	final Object back, next;
	Step(String id, Object back, Object next) {
	    super(id, new JLabel(id));
	    this.back = back;
	    this.next = next;
	}
	public Object getNextPanelDescriptor() { return next; }
	public Object getBackPanelDescriptor() { return back; }
	public void aboutToDisplayPanel() { events.add(((JLabel)getPanelComponent()).getText()); }
    }

    /**
     * Depth-first search for the first button with exactly this text, or null when none matches.
     */
    private static AbstractButton button(Container c, String text) {
	for (Component child : c.getComponents()) {
	    if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) return (AbstractButton)child;
	    if (child instanceof Container) {
		AbstractButton b = button((Container)child, text);
		if (b != null) return b;
	    }
	}
	return null;
    }

    /** Runs the actions one after the other on the event thread while the modal wizard shows. */
    private int runWizard(final Wizard wizard, final Runnable... actions) {
	// One-element array so the timer's lambda can advance the action index.
	final int[] ix = new int[1];
	final Timer timer = new Timer(100, null);
	timer.addActionListener(e -> {
	    // Ticks before the dialog appears or after it hides do nothing, so an action never runs
	    // against a hidden dialog.
	    if (!wizard.getDialog().isVisible()) return;
	    if (ix[0] < actions.length) actions[ix[0]++].run();
	    else { // the actions did not close it: close it so the test fails instead of hanging
		timer.stop();
		wizard.getDialog().setVisible(false);
	    }
	});
	timer.start();
	int ret = wizard.showModalDialog();
	timer.stop();
	return ret;
    }

    private Wizard newWizard() {
	Wizard wizard = new Wizard(null) {
	    public void aboutFinishWizard() { events.add("finish"); }
	    public void aboutCancelWizard() { events.add("cancel"); }
	};
	wizard.addButton(new JButton("Help"));
	wizard.registerWizardPanel("Step1", new Step("Step1", null, "Step2"));
	// Step2's next is FINISH, so on Step2 the button reads Finish instead of Next; Step1 has no
	// back panel, so Back starts disabled.
	wizard.registerWizardPanel("Step2", new Step("Step2", "Step1", WizardPanelDescriptor.FINISH));
	wizard.setCurrentPanel("Step1");
	return wizard;
    }

    // The batch import and array type wizards: Next, Back, Finish returns 0; closing returns 1.
    @Test
    public void navigatesToFinishOrCancels() throws Exception {
	final Wizard wizard = newWizard();
	final Container pane = wizard.getDialog().getContentPane();
	assertFalse(button(pane, "< Back").isEnabled());
	int ret = runWizard(wizard,
			    () -> button(pane, "Next >").doClick(),
			    () -> { assertNotNull(button(pane, "Finish")); button(pane, "< Back").doClick(); },
			    () -> button(pane, "Next >").doClick(),
			    () -> button(pane, "Finish").doClick());
	assertEquals(0, ret);
	// Step1 is recorded on first display, then each Next or Back adds the panel it shows, and
	// Finish adds "finish" and makes the dialog return 0.
	assertEquals("[Step1, Step2, Step1, Step2, finish]", events.toString());

	events.clear();
	// Closing the window returns 1 without calling aboutCancelWizard; only the Cancel button adds
	// "cancel", as the final events check shows.
	ret = runWizard(wizard, () -> wizard.getDialog().dispatchEvent(new WindowEvent(wizard.getDialog(), WindowEvent.WINDOW_CLOSING)));
	assertEquals(1, ret);
	ret = runWizard(wizard, () -> button(pane, "Cancel").doClick());
	assertEquals(1, ret);
	assertEquals("[cancel]", events.toString());
	SwingUtilities.invokeAndWait(() -> wizard.getDialog().dispose());
    }
}
