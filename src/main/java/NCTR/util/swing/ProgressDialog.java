package NCTR.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog showing a message, a progress bar, an optional log and a Cancel button, for long
 * operations run in a worker thread.
 *
 * The post.. methods, appendToLog and postClose may be called from any thread: the updates are
 * applied on the event dispatch thread, and posts made while one update is still queued are
 * coalesced into it. The worker polls isCanceled(); Cancel (or closing the window) calls cancel().
 */
public class ProgressDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /** Set by cancel(); subclasses may set it too. */
    protected boolean isCanceled;

    private final JLabel messageLabel;
    private final JProgressBar progressBar;
    private final JTextArea logArea;
    private final JScrollPane logScroller;
    private final JButton cancelButton;

    // Pending values, guarded by this; applied on the event dispatch thread by updater.
    private String pendingMsg;
    private int value;
    private int pendingMin, pendingMax;
    private boolean rangeChanged, valueChanged, updateQueued;
    // The log's text, readable from any thread.
    private final StringBuffer logText = new StringBuffer();

    private final Runnable updater = new Runnable() {
	public void run() {
	    String msg;
	    int val, min, max;
	    boolean set_range, set_value;
	    synchronized (ProgressDialog.this) {
		msg = pendingMsg;
		pendingMsg = null;
		val = value;
		min = pendingMin;
		max = pendingMax;
		set_range = rangeChanged;
		set_value = valueChanged;
		rangeChanged = valueChanged = updateQueued = false;
	    }
	    if (msg != null) messageLabel.setText(msg);
	    if (set_range) {
		progressBar.setIndeterminate(false);
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
	    }
	    if (set_value) {
		progressBar.setIndeterminate(false);
		progressBar.setValue(val);
	    }
	}
    };

    /**
     * @param owner the owning window, or a component inside it, or null
     * @param modal whether the dialog blocks input to other windows while shown
     */
    public ProgressDialog(Component owner, String title, boolean modal) {
	super(windowFor(owner), title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);

	messageLabel = new JLabel(" ");
	messageLabel.setVerticalAlignment(JLabel.TOP);
	progressBar = new JProgressBar(0, 100);
	progressBar.setIndeterminate(true);
	logArea = new JTextArea(12, 50);
	logArea.setEditable(false);
	logScroller = new JScrollPane(logArea);
	logScroller.setVisible(false);
	cancelButton = new JButton("Cancel");
	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		cancel();
	    }
	});

	JPanel top = new JPanel(new BorderLayout(5, 5));
	top.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
	top.add(messageLabel, BorderLayout.CENTER);
	top.add(progressBar, BorderLayout.SOUTH);
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
	buttons.add(cancelButton);

	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(top, BorderLayout.NORTH);
	getContentPane().add(logScroller, BorderLayout.CENTER);
	getContentPane().add(buttons, BorderLayout.SOUTH);

	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		cancel();
	    }
	});
	setMinimumSize(new Dimension(300, 0));
	pack();
    }

    /**
     * Fits the dialog to its contents when it is first shown, so sizes set on the message label
     * after construction take effect.
     */
    public void setVisible(boolean b) {
	if (b && !isShowing()) pack();
	super.setVisible(b);
    }

    private static Window windowFor(Component owner) {
	if (owner == null || owner instanceof Window) return (Window)owner;
	return SwingUtilities.getWindowAncestor(owner);
    }

    /** Shows msg (plain text or HTML) as the dialog's message. */
    public void post(String msg) {
	post(msg, -1);
    }

    /** Sets the progress bar's value. */
    public void post(int val) {
	post(null, val);
    }

    /**
     * @param msg the new message, or null to keep the current one
     * @param val the new progress value, or -1 to keep the current one
     */
    public synchronized void post(String msg, int val) {
	if (msg != null) pendingMsg = msg;
	if (val != -1) {
	    value = val;
	    valueChanged = true;
	}
	queueUpdate();
    }

    public synchronized void postSetRange(int min, int max) {
	pendingMin = min;
	pendingMax = max;
	rangeChanged = true;
	queueUpdate();
    }

    private void queueUpdate() {
	if (!updateQueued) {
	    updateQueued = true;
	    SwingUtilities.invokeLater(updater);
	}
    }

    /** @return the last progress value posted. */
    public synchronized int getValue() {
	return value;
    }

    public boolean isCanceled() {
	return isCanceled;
    }

    /**
     * Called by the Cancel button and on closing the window: marks the operation canceled (the
     * worker sees it through isCanceled()) and closes the dialog.
     */
    public void cancel() {
	isCanceled = true;
	postClose();
    }

    /** Hides and disposes the dialog, on the event dispatch thread. */
    public void postClose() {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		setVisible(false);
		dispose();
	    }
	});
    }

    /** Adds a line to the log. */
    public void appendToLog(String line) {
	appendToLog(line, false);
    }

    /**
     * Adds a line to the log.
     * @param also_post when true the line is also shown as the dialog's message
     */
    public void appendToLog(String line, boolean also_post) {
	final String text = line + "\n";
	logText.append(text);
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		logArea.append(text);
	    }
	});
	if (also_post) post(line);
    }

    /** @return all lines added to the log so far. */
    public String getLogText() {
	return logText.toString();
    }

    /** Shows or hides the log area. */
    public void setShowLogPanel(boolean show) {
	logScroller.setVisible(show);
	pack();
    }

    /** The label showing the posted messages, e.g. to give it a preferred size. */
    public JLabel getMessageLabel() {
	return messageLabel;
    }
}
