/*
 * A mouse listener that turns a single click into an action event for one listener. It disables
 * the source button first, then queues a task that waits delay_timer milliseconds and re-enables
 * the button. Clicks with a count above one are ignored, so the second click of a double click
 * triggers nothing.
 */
package NCTR.app.arraytrack.vs2.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class SingleClickButtonMouseAdapter extends MouseAdapter
{
	JButton jbtn_src = null;
	ActionListener al_listener = null;
	String action_cmd = null;
	/**
	 * Given in milliseconds; the constructor replaces this default.
	 */
	long delay_timer = 2000;
	
	public SingleClickButtonMouseAdapter(JButton src, 
			ActionListener al,
			String cmd,
			long delay)
	{
		jbtn_src = src;
		al_listener = al;
		action_cmd = cmd;
		delay_timer = delay;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if(e.getClickCount() > 1) return;

		setButtonEnabled(false, jbtn_src);
		System.out.println("Mouse clicked, button disabled.");

		// The event's source is the clicked component, its id is 0 and its command is the
		// configured string.
		ActionEvent ae = new ActionEvent(e.getSource(), 0, action_cmd);
		if(al_listener != null)
		  al_listener.actionPerformed(ae);
		
	  // re-enable the button after the delay
	  SwingUtilities.invokeLater(new Thread()
		  {
	    	@Override
	    	public void run()
	    	{
	    		try {
	    			sleep(delay_timer);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setButtonEnabled(true, jbtn_src);
					System.out.println(delay_timer + " ms passed, button enabled.");
	    	}
		  }
		);
	}
	
	/**
	 * A null button is skipped, so the adapter still forwards clicks when built without one.
	 */
	private void setButtonEnabled(boolean enable, final JButton jbtn)
	{
		if(jbtn != null)
			jbtn.setEnabled(enable);
	}
}
