/*
 * Draws an image and maps mouse activity onto MapRectangle regions given in the image's original
 * pixel coordinates. setImage records the original size, which the preferred size and all scaling
 * depend on. setMapRectangles must be called before mouse events reach findRect. In scale-to-fit
 * mode, mouse points are scaled back to original coordinates before hit testing, and highlight
 * rectangles are scaled forward to screen size. A press on a region sends an ActionEvent whose
 * source is that MapRectangle; movement tracks the region under the pointer and, with hiliting on,
 * marks it by an XOR fill.
 */
package NCTR.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;

/**

ImageMap is an image component that interacts with the mouse position.
It is used for displaying images that internally have multiple responsive areas.

**/
public class ImageMap extends JComponent implements MouseListener, MouseMotionListener
{

	private static final long serialVersionUID = 1L;
protected ActionListener actionListener;
    protected Image image = null;
    /**
     * Every element is cast to MapRectangle by findRect.
     */
    protected Vector rects;
    /**
     * Region under the pointer, or null; tracked even with hiliting off.
     */
    private MapRectangle currHilitedRect;
    private Color hiliteColor;
    private Dimension origSize;
    private boolean scaleToFit = false, hiliting;

  public ImageMap (boolean scale_to_fit)
  {
     super();scaleToFit = scale_to_fit;hiliteColor = Color.blue;
	 addMouseListener(this);addMouseMotionListener(this);
	 hiliting = false;
  }
  
  public void setHiliting (boolean hilite_rects) { hiliting = hilite_rects;    }
  
  public void setImage (Image im)
  {
     // origSize holds whatever the image reports now; an image still loading reports -1 for each
     // dimension.
     image = im; if (image == null) return;
     int w = image.getWidth(this), h = image.getHeight(this);
     origSize = new Dimension (w, h);
  }
  
  public void setMapRectangles (Vector rectangles)
  {   rects = rectangles;   }
  
  public void setActionListener(ActionListener al) 
  {	 actionListener = al;  }

  public void adjustPointToOriginalScale (Point mouse_point)  
  {      
     Dimension current_size = getSize();
     // Example: a component 200 wide showing a 400-wide original maps a click at x=50 to
     // 50/200*400 = 100.
     mouse_point.x = (int)((double)mouse_point.x/(double)current_size.width*(double)origSize.width);  
     mouse_point.y = (int)((double)mouse_point.y/(double)current_size.height*(double)origSize.height);
  }  

  public Rectangle getRectangleInCurrentScale (Rectangle map_rect)  
  {      
     Dimension current_size = getSize();
     Rectangle new_rect = new Rectangle();
     // Inverse of adjustPointToOriginalScale: original x=100, width 40 in a 400-wide image becomes
     // x=50, width 20 at 200 wide.
     new_rect.x = (int)((double)map_rect.x/(double)origSize.width*(double)current_size.width);  
     new_rect.y = (int)((double)map_rect.y/(double)origSize.height*(double)current_size.height);

     new_rect.width = (int)((double)map_rect.width*((double)current_size.width/(double)origSize.width));  
     new_rect.height = (int)((double)map_rect.height*((double)current_size.height/(double)origSize.height));
     
     
     return new_rect;
  }
  
@Override
public Dimension getPreferredSize() { return origSize; }

@Override
public Dimension getMaximumSize() { return origSize; }
  
@Override
public void paintComponent(Graphics g)
  {
     Dimension size = getSize(); 
     if (image == null) return;
     // Scale-to-fit stretches the image to the current size in both directions independently.
     if (scaleToFit == true)   g.drawImage(image, 0, 0, size.width, size.height, this);
     else g.drawImage(image, 0,0, this);

     
  }
  
  private MapRectangle findRect(int x, int y)
  {
    MapRectangle r = null;
    int i;

    // Scans in vector order, so the first containing rectangle wins where regions overlap.
    for (i=0; i<rects.size(); i++)
    {
       r = (MapRectangle)rects.elementAt(i);
       if (r.contains(x, y)) break;
    }
  
    // i reaches rects.size() only when nothing matched, so the last rectangle checked is
    // discarded.
    if (i < rects.size()) return r;
  
    else return null;
  }
  
  public void mouseClicked(MouseEvent event){}
  public void mouseEntered(MouseEvent event){}
  @Override
  public void mouseExited(MouseEvent event) 
  { 
     // Only the toggle is guarded by hiliting; the reset to null always runs.
     if (hiliting) toggleHilite(currHilitedRect); currHilitedRect = null;   }
  @Override
  public void mouseReleased(MouseEvent event) {}

  @Override
  public void mousePressed(MouseEvent event)
  {
    Point mouse_point = new Point (event.getX(), event.getY());
    if (scaleToFit) adjustPointToOriginalScale(mouse_point);
  
    MapRectangle r = findRect(mouse_point.x, mouse_point.y);
  
    if (r != null && actionListener != null)
      actionListener.actionPerformed(new ActionEvent(r, ActionEvent.ACTION_PERFORMED, null));
  
  }
@Override
  public void mouseDragged(MouseEvent me){}
  @Override
  public void mouseMoved (MouseEvent me)
  {
    Point mouse_point = new Point (me.getX(), me.getY());
    if (scaleToFit) adjustPointToOriginalScale(mouse_point);
    
    MapRectangle map_rect = findRect(mouse_point.x, mouse_point.y);
    
    // Acts only when the pointer crosses into a different region or none, so moves within one
    // region draw nothing.
    if (map_rect != currHilitedRect)
    {
      if (hiliting)
      {
         // XOR drawing twice restores the pixels, so toggling the old region erases its highlight
         // and toggling the new one adds it.
         toggleHilite(currHilitedRect); 
         toggleHilite(map_rect);
      }
      
      currHilitedRect = map_rect;
    }
  }
  
  protected void toggleHilite(MapRectangle map_rect)
  {
     if (map_rect == null) return;
  
     Graphics g = getGraphics();
  
     g.setXORMode(hiliteColor);
     if (scaleToFit == true) 
     {
        Rectangle scaled_rect = getRectangleInCurrentScale(map_rect);
        // Arc width and height equal the rectangle height, so a rectangle 20 high gets rounded
        // ends of radius 10.
        g.fillRoundRect(scaled_rect.x, scaled_rect.y, scaled_rect.width, scaled_rect.height, scaled_rect.height, scaled_rect.height);
     }
     else g.fillRoundRect(map_rect.x, map_rect.y, map_rect.width, map_rect.height, map_rect.height, map_rect.height);
     
  }

public void setHiliteColor (Color hilite_color)
{
  // The current highlight is erased with the old colour first, because an XOR fill only cancels
  // with the same colour.
  toggleHilite(currHilitedRect); hiliteColor = hilite_color;
}

}
