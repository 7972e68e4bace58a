package NCTR.util;

import java.util.Observer;
import java.util.Vector;

/**
 * A class for a worker thread that runs the runnable work requests passed to it and that
 * is also watched by a WorkerWatcherThread which can interrupt this WatchedWorkerThread.
 * After each work request completes, the notifyOnCompletion-object is notified with
 * that request.
 */
public class WatchedWorkerThread extends Thread {
	
	// our associated WorkerWatcherThread
	protected final WorkerWatcherThread watcherThread;
	
	// the Vector containing work requests that are posted by other threads, each
	// followed by its wait time
	protected final Vector requestQueue = new Vector();
	
	// the lock for the requestQueue
	protected final Object requestQueueLock = new Object();

	// this is the lock on which we synchronize when checking for an interrupt and
	// notifying the watcher thread that the work request is done
	protected final Object interruptLock = new Object();

	// object we will call update on when a work request has completed
	protected final Observer notifyOnCompletion;

	/**
	 * Constructor that also creates the required WorkerWatcherThread for us
	 * @param notify_me object notified when each work request completes
	 */
	public WatchedWorkerThread(Observer notify_me) {
		// Only the watcher is started here; this worker still needs its own start().
		watcherThread = new WorkerWatcherThread(this, notify_me);
		watcherThread.start();
		notifyOnCompletion = notify_me;
	}

	/**
	 * Constructor for use by the WorkerWatcherThread in handling replacement
	 * @param watcher_thread the watcher thread that watches this worker
	 */
	public WatchedWorkerThread(WorkerWatcherThread watcher_thread) {
		watcherThread = watcher_thread;
		// A replacement worker reports completions to the watcher's notifyOnReplacement observer.
		notifyOnCompletion = watcher_thread.notifyOnReplacement;
	}

	/**
	 * When run, the thread waits until a work request is queued, pops it and its
	 * wait time off the queue, has the watcher thread start timing it and runs it.
	 * If the thread was interrupted once the request is done, it cleans up and exits.
	 */
	@Override
	public void run() {
		while (true) {
			// If a request throws, the completion notice and okDone are skipped, and the thread
			// waits for the next request.
			try {
				Runnable work_request = null;
				int wait_time = 0;
				// The queue holds pairs: a request, then its Integer wait time. Both are added and
				// removed under this lock, so a pair is never split.
				synchronized(requestQueueLock) {
					while (requestQueue.size() == 0) {
						try {
							// An interrupt while idle is swallowed here (throwing it clears the
							// flag), so it does not end the thread; the loop just waits again.
							requestQueueLock.wait();
						}
						catch (InterruptedException ie) {}
					}
		
					// now that we have a request run it
					work_request = (Runnable) requestQueue.elementAt(0);
					requestQueue.removeElementAt(0);
					wait_time = ((Integer) requestQueue.elementAt(0)).intValue();
					requestQueue.removeElementAt(0);
				}
				// Timing starts before the request runs, so the watcher can act on one that runs
				// past wait_time.
				watcherThread.startTiming(wait_time);
				work_request.run();
				notifyOnCompletion.update(null, work_request);
				synchronized(interruptLock) {
					// The interrupt check and okDone run under one lock, also handed out by
					// getInterruptLock, so they never interleave with other code holding that
					// lock. An interrupt during the request ends the thread here.
					if (isInterrupted()) {
						doDyingCleanup();
						return;
					}
					else watcherThread.okDone();
				}
			}
			catch (Exception e) { /* ignore and wait for the next request */ }
		}
	}

	/**
	 * Posts a work request for the worker thread.
	 * @param work_req		the work to run
	 * @param wait_time		the wait time passed to the watcher thread when the
	 * 							request is started
	 */
	public void requestWork(Runnable work_req, int wait_time) {
		synchronized(requestQueueLock) {
			requestQueue.addElement(work_req);
			requestQueue.addElement(new Integer(wait_time));
			requestQueueLock.notifyAll();
		}
	}
	
	public Object getInterruptLock() { return interruptLock; }
	
	/**
	 * Empty hook, run just before the thread exits after an interrupt; subclasses can override it.
	 */
	public void doDyingCleanup() {}
}
