/*
 * Thread printing free and total heap bytes every delay milliseconds (2000 by default) until
 * interrupted.
 */
package NCTR.util;

public class MemWatch extends Thread {
    private long milli;

    public MemWatch() { this(2000); }

    public MemWatch(long delay) { 
	milli = delay;
	System.out.println("New MemWatch.");
    }

    public void run() {
	Runtime info = Runtime.getRuntime();
	boolean ok = true;
	while(ok) {
	    System.out.println(info.freeMemory() + " free, " +
			       info.totalMemory() + " total. ");

	    try { 
		sleep(milli); 
	    } catch (InterruptedException e) {
		System.out.println("MemWatch Interrupted.");
		ok = false; 
	    }
	}
    }
}
