/*
 * Watchdog thread: each startTiming call sets a delay and wakes run, which sleeps that long;
 * unless okDone interrupts it first, run interrupts the watched worker, starts a replacement bound
 * to this watcher and passes it to the observer.
 */
package NCTR.util;

import java.util.Observer;

class WorkerWatcherThread extends Thread {
    protected WatchedWorkerThread watchedThread;
    protected Observer notifyOnReplacement;
    protected int waitTimeMillis;

    WorkerWatcherThread(WatchedWorkerThread watched, Observer notifyMe) {
	watchedThread = watched;
	notifyOnReplacement = notifyMe;
    }

    public synchronized void run() {
	while (true) {
	    try {
		wait();
		sleep(waitTimeMillis);
	    }
	    catch (InterruptedException ie) {
		continue;
	    }
	    synchronized (watchedThread.getInterruptLock()) {
		// An okDone landing after the sleep is caught here, under the worker's lock, so an on-time
		// worker is kept.
		if (isInterrupted()) {
		    continue;
		}
		System.err.println("Watcher thread : "
				   + "WatchedWorkerThread is late, "
				   + "being replaced.");
		watchedThread.interrupt();
		watchedThread = new WatchedWorkerThread(this);
		notifyOnReplacement.update(null, watchedThread);
		watchedThread.start();
	    }
	}
    }
    
    public synchronized void startTiming(int waitMillis) {
	waitTimeMillis = waitMillis;
	notifyAll();
    }

    public void okDone() {
	interrupt();
    }
}
