/*
 * A read-only, transparent HTML pane that shows one hyperlink between two text pieces and behaves
 * like a button. When the link is activated, the single stored ActionListener is called with the
 * event built by setActionCommand, or with null if no command was set.
 */
package NCTR.app.arraytrack.vs2.utilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LinkedButton extends JEditorPane
{
  /**
   * Holds one listener; adding another replaces it.
   */
  private ActionListener al = null;
  /**
   * Built by setActionCommand and null until then; the same event object is passed on every click.
   */
  private ActionEvent ae = null;
  

	public LinkedButton(String text, String pre_desc, String post_desc)
	{
		super();
		setContentType("text/html");
		SetText(text, pre_desc, post_desc);
		setForeground(Color.BLUE);
		setEditable(false);
		setOpaque(false);
	  this.addHyperlinkListener( new HyperlinkListener(
	    ) 
	  {
	
	  @Override
	  public void hyperlinkUpdate(
	      HyperlinkEvent evt) 
	  {
	     // Only activation (a click) reaches the listener; entering or leaving the link is
	     // ignored.
	     if (evt.getEventType() ==
	       HyperlinkEvent.EventType.ACTIVATED) 
	     {
	        JEditorPane p =
	          (JEditorPane) evt.getSource();

	        // link clicked: forward to the action listener
	        if(al != null && ae != null)
	        	al.actionPerformed(ae);
	        else if(al != null)
	        	al.actionPerformed(null);
	     }
	   }
	 }
	);
	}
	
	public void addActionListener(ActionListener listener)
	{
	  al = listener;
	}
	
	public void SetText(String text, String pre_desc, String post_desc)
	{
		// The href is fixed because the listener never reads it. For example, SetText("Open","See
		// ","now") sets See <a href="doFoo">Open</a> followed by four spaces, now and <br>.
		text = pre_desc + "<a href=\"doFoo\">" + text + "</a>    " + post_desc + "<br>";
	  this.setText(text);
	}
	
	public String getActionCommand()
	{
		if(ae != null)
			return ae.getActionCommand();
		return null;
	}

	public void removeActionListener(ActionListener listener)
	{
	  // Clears the slot whatever listener is passed.
	  al = null;
	}
	
	/**
	 * @param cmd
	 */
	public void setActionCommand(String cmd)
	{
	  ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
	}
}
