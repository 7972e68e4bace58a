package NCTR.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/** Asynchronous runner utility.
 *
 * <p>NOTE: Most of the public methods are not thread safe.  Therefore it is
 * best to make calls to them from a single GUI event thread (e.g., a
 * button's action listener) and only use getThread() for accessing the
 * thread and/or interrupting it immediately.</p>
 */
public abstract class AsyncAction implements Runnable {
    
    /* Fields */
    
    protected boolean isInProgress = false;
    protected boolean isCanceled = false;
    protected boolean sendCompletionEventOnCancel = false; // if true, the completion listeners will be notified upon canceling
    
    protected List<ActionListener> completionListeners = new ArrayList<ActionListener>(1);
    /**
     * One event instance is reused for every completion notification.
     */
    protected final ActionEvent COMPLETION_ACTION_EVENT
            = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
    
    protected Thread workThread;
    
    /* Public methods */
    
    /** Adds an action listener to listen to completion events.  The
     * listeners are fired on the GUI event thread upon completion.
     */
    public void addActionListener(ActionListener al) {
        synchronized(completionListeners) {
            completionListeners.add(al);
        }
    }
    
    /** Removes an action listener. */
    public void removeActionListener(ActionListener al) {
        synchronized(completionListeners) {
            if(completionListeners != null) completionListeners.remove(al);
        }
    }
    
    /** Fires a generic completion action event.  This method is only called
     * on the GUI event thread.
     */
    protected void fireActionEvent() {
        synchronized(completionListeners) {
            if(completionListeners != null) {
                // Listeners are called in reverse order of registration.
                for(int ix = completionListeners.size() - 1; ix >= 0; ix--) {
                    completionListeners.get(ix).actionPerformed(
                            COMPLETION_ACTION_EVENT);
                }
            }
        }
    }
    
    /** Launches the task asynchronously in a newly started thread.  Cannot be
     * called if the isInProgress() flag is set to true.
     */
    public void launchAsync() {
        // isInProgress is cleared only after the completion listeners have run, or by cancel().
        // Calling this from inside a completion listener therefore throws.
        if(isInProgress) {
            throw new RuntimeException("Cannot launchAsync() on an AsyncAction "
                    + "while it is in progress.");
        }
        
        // Start the thread
        isInProgress = true;
        // These flags are reset so that a previous cancel does not suppress this run's completion
        // events.
        isCanceled = false;
        sendCompletionEventOnCancel = false;
        workThread = new Thread(this);
        workThread.start();
    }
    
    /** Wait unconditionally and synchronously for the currently running
     * asynchronous operation to complete.
     */
    public void waitForCompletion() {
        if(workThread != null) {
            // Interrupts of the waiting thread are swallowed and the join is retried, so this
            // returns only once the work thread has ended.
            for(;;) {
                try {
                    workThread.join();
                    break;
                } catch(InterruptedException ie) { /* do nothing */ }
            }
        }
    }
    
    /** Returns true if this task is in progress. */
    public boolean isInProgress() { return isInProgress; }
    
    /** Returns true if the task was canceled. */
    public boolean isCanceled() { return isCanceled; }
    
    /* Protected / Abstract Methods */
    
    /** Performs the task; subclasses implement it.  It is called on the
     * work thread, and the task is completed when this method returns.
     * The thread may be interrupted by cancel(), so be aware of results
     * that may not be finished.
     */
    public abstract void doWork();
    
    /** The run method that is started by the newly created thread.
     * Override doWork() instead.  The task will be completed when this
     * method returns.
     */
    public void run() {
        
        // Do the work
        doWork();
        
        // Fire completion events on the gui event thread (unless canceled and
        // we're not supposed to send completion events on cancel)
        if(!isCanceled() || sendCompletionEventOnCancel) {
            // Listeners and the flag reset run on the event thread, after doWork has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireActionEvent();
                    isInProgress = false;
                }
            });
        }
    }
    
    /** Cancels the current run.  Will not send completion events.  SHORT
     * VERSION of cancel(boolean). */
    public void cancel() { cancel(false); }
    
    /** Cancels the current run.  Will interrupt the thread once, so this
     * method will cancel the thread only if the thread reaches a
     * interruptable section.
     * @param sendCompEv If true, then the completion event listeners
     * will be fired on the GUI event thread upon cancellation.
     */
    public void cancel(boolean sendCompEv) {
        // The flags are set before the interrupt, so run() sees the cancel when doWork returns
        // early.
        isCanceled = true;
        isInProgress = false;
        sendCompletionEventOnCancel = sendCompEv;
        if(workThread != null) {
            // The interrupt takes effect only if doWork blocks or checks for it. Otherwise the
            // work runs to its end.
            if(workThread.isAlive()) {
                workThread.interrupt();
            }
        }
    }
    
    /** Returns the underlying Thread object. */
    public Thread getThread() { return workThread; }
    
}
