/*
 * Dialog built from its owner frame, title and modal flag; its action handler reads the event
 * command and discards it.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class NewExpDialog extends JDialog implements ActionListener 
{
	public NewExpDialog(Frame fr, String title, boolean modal) {
		super(fr, title, modal);
	}
	
    
        public void actionPerformed(ActionEvent ae) {
            ae.getActionCommand();
        }
}
