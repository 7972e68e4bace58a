/*
 * Extends a progress dialog with a queue of FutureTasks that callers fill with addFuture and run
 * on an executor through setExecutor followed by submitTasks. done closes the dialog once every
 * task has finished, and only once, while cancel stops everything, resets the desk cursor and
 * disposes the dialog.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.util.swing.ProgressDialog;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

class ProgressDialogEx extends ProgressDialog {
    private LinkedList<FutureTask> future_task = new LinkedList<FutureTask>();
    private ExecutorService executor;
    private boolean isDisposed = false;

    public ProgressDialogEx(Dialog dlg, String title, boolean modal) {
        super(dlg, title, modal);
    }

    /**
     * setExecutor must be called first; the queue is not drained here, so isTaskDone can still
     * check each task.
     */
    public void submitTasks(){
        for(FutureTask f: future_task)
            executor.submit(f);
    }
    /**
     * The isDisposed flag and synchronization ensure postClose runs only once, even when several
     * finishing tasks call this method.
     */
    public synchronized void done(){
        if(isTaskDone() && !isDisposed){
            System.out.println("task done, dispose progress dialog.....");
            postClose();
            isDisposed = true;
        }
    }
    public ProgressDialogEx(Frame fr, String title, boolean modal) {
        super(fr, title, modal);
    }

    public LinkedList<FutureTask> getFutures() {
        return future_task;
    }

    // true when every queued task is done or cancelled, or the queue is empty
    public boolean isTaskDone() {
        boolean done = false;
        if (!future_task.isEmpty()) {
            done = true;
            for (FutureTask f: future_task) {
                if (f.isDone() || f.isCancelled()) {

                } else {
                    done = false;
                    return done;
                }
            }
        } else {//empty future_task
            done = true;
            return done;
        }
        return done;

    }

    public void addFuture(FutureTask f) {
        // A null task is skipped with a console message rather than queued.
        if(f != null)
            this.future_task.offer(f);
        else
            System.out.println("insert null in Future queue");
    }

    public void setExecutor(ExecutorService e) {
        this.executor = e;
    }

    /**
     * Polling drains the queue, so isTaskDone returns true afterward; shutdownNow then interrupts
     * any running work before the dialog is disposed.
     */
    public synchronized void cancel() {
        this.isCanceled = true;
        if (future_task != null) {
            while (!future_task.isEmpty()) {
                FutureTask f = future_task.poll();
                f.cancel(true);
                System.out.println("cancel in progressDialogEx...." + f.isCancelled());
            }
        }
        ArrayTrackDesk.atDeskInstance.setCursor(
                Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
        this.dispose();
    }
}
