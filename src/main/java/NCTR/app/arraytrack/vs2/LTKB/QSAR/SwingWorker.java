package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread and then finished() on the event dispatch thread. A worker
 * that starts an outside program remembers its process, so that a stop can end it.
 */
public abstract class SwingWorker {
	private Object value;
	private Thread thread;
	private Process externalProcess;

	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after construct() has returned.
	 */
	public void finished() {
	}

	public Object get() {
		return value;
	}

	public void start() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					value = construct();
				} finally {
					thread = null;
				}
				SwingUtilities.invokeLater(doFinished);
			}
		});
		thread.start();
	}

	public void interrupt() {
		Thread t = thread;
		if (t != null)
			t.interrupt();
		thread = null;
	}

	public Process getExternalProcess() {
		return externalProcess;
	}

	public void setExternalProcess(Process p) {
		externalProcess = p;
	}

	/**
	 * Pauses the worker for the given milliseconds; an interrupt ends the pause early.
	 */
	public void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
