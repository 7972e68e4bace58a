/*
 * Standalone entry point that opens the same 1000 by 1000 chart window; closing it exits the JVM.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import javax.swing.JFrame;

public class runRO2 {

	public static void main (String [] args){
		RO2Frame f = new RO2Frame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	    f.pack();
	    f.setSize(1000, 1000);

		}
}
