/*
 * Wraps a form in a scroll pane that can paint a centred text message over its whole area instead
 * of the view, and scrolls each form field into view when it gains focus. The showWaitScreen flag
 * decides in paint whether the normal children or the message is drawn. It is set through
 * setShowWaitScreen, which queues a repaint, or showWaitScreenImmediately, which paints at once.
 * setWaitMessage changes the text but repaints only while the message is showing. Focus listeners
 * are attached once, in the constructor, to the fields the view holds at that moment.
 */
package NCTR.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
EntryFormScroller is a JScrollPane that can display a temporary message on the display area
instead of its view until the form in that area is initialized.
**/

public class EntryFormScroller extends JScrollPane
{

	private static final long serialVersionUID = 1L;
String loadingMessage = "LOADING";
   Font msgFont = new Font ("Serif", Font.PLAIN, 16);
   boolean showWaitScreen = false;  
   Dimension MINIMUM_SIZE = new Dimension (100,100);
 
 public EntryFormScroller (Component view_comp)
 {
	super(view_comp);
   	registerFocusEventInterest();
 }
      
   public Dimension getMinimumSize()
   {
     return MINIMUM_SIZE;
   }

   public void paint (Graphics g)
   {
      if (showWaitScreen == false)
      {
         super.paint(g);
	 return;
         }
  
      Dimension panel_size = getSize();
      g.clearRect(0,0, panel_size.width , panel_size.height);
      g.setFont (msgFont);

      FontMetrics font_metrics = g.getFontMetrics(msgFont);
      int msg_width = font_metrics.stringWidth(loadingMessage), msg_height = font_metrics.getHeight();

      // Centres the text: in a 400x200 pane, a message 60 wide and 20 high is drawn at x=170,
      // y=90, where y is the baseline.
      g.drawString (loadingMessage, panel_size.width/2 - msg_width/2, panel_size.height/2 - msg_height/2);
   }

public void setWaitMessage (String new_msg)
{
   loadingMessage = new_msg; 
   if (showWaitScreen == true)
   {
      invalidate();repaint();
   }
}

/** shows or hides the wait screen **/
public void setShowWaitScreen (boolean wait)
{
   showWaitScreen = wait;
   repaint();
}

/**
 * Paints the whole pane synchronously instead of queuing a repaint, so the change is visible even
 * if the caller keeps the event thread busy afterwards.
 */
public void showWaitScreenImmediately (boolean wait)
{
  showWaitScreen = wait;
  Dimension scroller_size = getSize();
  paintImmediately (0,0,scroller_size.width, scroller_size.height);
}

/** scrolls each field of the viewed form into view when it gains focus **/
public void registerFocusEventInterest()
{
   try 
   {
      // A view that is not a Container makes this cast throw, and the empty catch leaves every
      // field without a listener.
      Container the_form = (Container)getViewport().getView(); 
      Component[] the_fields = the_form.getComponents();
      // Fields are direct children of the view, so their locations are in view coordinates, the
      // same units as the vertical scrollbar value.
      for (int ix = the_fields.length - 1; ix >= 0; ix --)
      {   
         the_fields[ix].addFocusListener(new FocusAdapter () 
         {
		 @Override
		 public void focusGained (FocusEvent fe)
		{
                 Component the_field = (Component) fe.getSource();
                  JScrollBar vert_bar = getVerticalScrollBar();
                  int vert_extent = vert_bar.getVisibleAmount(), vert_pos = vert_bar.getValue();
                  int field_y = the_field.getLocation().y;   
                  // Returns when the field lies wholly inside the visible band; otherwise the bar
                  // moves to the field's top. With position 100 and extent 300, a field at y=350,
                  // 40 high, ends at 390 and stays; one at y=380 ends at 420, so the bar moves to
                  // 380.
                  if ((field_y + the_field.getSize().height) <= (vert_pos + vert_extent) &&
                        (field_y >= vert_pos)) return;
                  vert_bar.setValue(field_y);
		}            
	 });            
      }  
   }
   catch (ClassCastException cce)
   { 
   }
            
}  
}
