/*
 * Dialog built from an owner frame, a title and a modal flag; as an ActionListener it reads each
 * event's action command into a local variable.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class NewExpDialog extends JDialog implements ActionListener
{

    public NewExpDialog(Frame fr,String title, boolean modal){
	super(fr,title,modal);
    }

    public void actionPerformed(ActionEvent ae) {
	String label = ae.getActionCommand();
    }

}
