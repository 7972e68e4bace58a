/*
 * Pauses for the seconds in the first argument, which may be fractional: 2.5 sleeps 2500 ms.
 */
package NCTR.util;

public class wait {

    public static void main(String[] args) {

	if (args.length < 1) {
	    System.out.println("How to use: java wait 5.0 ");
	    System.exit(-1);
	}

	float seconds = Float.parseFloat(args[0]);

	System.out.println("Waiting " + seconds);

	try {
	    Thread.sleep((long)(seconds*1000));
	} catch (InterruptedException e) { }
    }
}
