/*
 * Lets any thread report progress to a Swing ProgressMonitor while the monitor itself is only
 * touched on the event dispatch thread. Callers set the pending value and note through post. On
 * the dispatch thread post applies them at once; from other threads it queues this object itself
 * as the Runnable. The alreadyQueued flag folds a burst of posts into one queued run, which
 * applies whatever values are newest when it executes.
 */
package NCTR.util;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Posts progress values and notes to a ProgressMonitor from any thread, applying
 * them on the event dispatch thread.
 */
public class ProgressUpdater implements Runnable {
	public int progValue;
	public String progNote;
	private ProgressMonitor progMon;
	// true while an update is pending on the event dispatch thread
	private boolean alreadyQueued;
	public ProgressUpdater(Component comp, String title, String initial_note, int min, int max) {
		progMon = new ProgressMonitor(comp, title, initial_note, min, max);
		progMon.setMillisToDecideToPopup(0);
		progMon.setMillisToPopup(0);
		progMon.setProgress(min);
	}
	public void setRange(int min, int max) { 
		progMon.setMinimum(min); 
		progMon.setMaximum(max); 
		progMon.setProgress(min);
	}
	@Override
	public synchronized void run() {
		progMon.setProgress(progValue);
		progMon.setNote(progNote);
		alreadyQueued = false;
	}
	public final void post(String note) { post(note, -1); }
	public final void post(int val) { post(null, val); }
	public final int getValue() { return progValue; }
	/**
	 * A null note or a value of -1 keeps the previous one, so -1 itself can never be posted as
	 * progress.
	 */
	public synchronized void post(String note, int value) {
		if (note != null) progNote = note;
		if (value != -1) progValue = value;
		if (!alreadyQueued) {
			if (SwingUtilities.isEventDispatchThread()) {
				run();
			}
			else {
				SwingUtilities.invokeLater(this);
				alreadyQueued = true;
			}
		}
	}
	public void close() { 
		if (SwingUtilities.isEventDispatchThread()) 
			progMon.close(); 
		else SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() { progMon.close(); }
		});
	}
	public boolean isCanceled() { return progMon.isCanceled(); }
}
