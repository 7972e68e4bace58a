/*
 * Drives ProgressDialog as a long job would. A worker thread sets the range, posts a message and
 * value, and appends log lines, after which the Cancel button is clicked. After each step the
 * event queue is flushed before the label, bar, log and cancel state are checked.
 */
package NCTR.util.swing;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProgressDialogTest {

    /**
     * Depth-first search of the component tree, returning the first component of the given class
     * or null when there is none.
     */
    private static <T> T find(Container c, Class<T> cls) {
	for (Component child : c.getComponents()) {
	    if (cls.isInstance(child)) return cls.cast(child);
	    if (child instanceof Container) {
		T t = find((Container)child, cls);
		if (t != null) return t;
	    }
	}
	return null;
    }

    private static JButton cancelButton(Container c) {
	for (Component child : c.getComponents()) {
	    if (child instanceof JButton && "Cancel".equals(((JButton)child).getText())) return (JButton)child;
	    if (child instanceof Container) {
		JButton b = cancelButton((Container)child);
		if (b != null) return b;
	    }
	}
	return null;
    }

    // Long jobs post progress from a worker thread and stop when the user cancels.
    @Test
    public void workerPostsAndUserCancels() throws Exception {
	JFrame owner = new JFrame();
	final ProgressDialog dlg = new ProgressDialog(owner, "Importing", false);
	// setVisible returns at once here, so the test goes on while the dialog is shown.
	dlg.setVisible(true);
	Thread worker = new Thread() {
	    public void run() {
		dlg.postSetRange(0, 10);
		dlg.post("Row 4", 4);
		dlg.appendToLog("line one");
		dlg.appendToLog("done", true);
	    }
	};
	worker.start();
	worker.join();
	// Waiting on an empty task on the event thread lets any updates the worker queued there run
	// before the checks.
	SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

	assertEquals("done", dlg.getMessageLabel().getText());
	assertEquals(4, dlg.getValue());
	assertEquals(4, find(dlg.getContentPane(), JProgressBar.class).getValue());
	// Each appended line ends in a newline; the call with true also replaced the posted message in
	// the label with "done".
	assertEquals("line one\ndone\n", dlg.getLogText());
	assertFalse(dlg.isCanceled());

	final JButton cancel = cancelButton(dlg.getContentPane());
	SwingUtilities.invokeAndWait(new Runnable() { public void run() { cancel.doClick(); } });
	// A second empty task lets events raised by the click finish before the dialog's state is
	// read.
	SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	assertTrue(dlg.isCanceled());
	assertFalse(dlg.isVisible());
	owner.dispose();
    }
}
