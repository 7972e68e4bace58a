/*
 * Opens the chart window from a host program; closing it disposes only this window, and setSize
 * after pack fixes it at 1000 by 1000.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import javax.swing.JFrame;

public class RO2FrameRun {

	public static void run() {
		RO2Frame f = new RO2Frame();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); 
		f.setVisible(true);
		f.pack();
		f.setSize(1000, 1000);

	}
}
