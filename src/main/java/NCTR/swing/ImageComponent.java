/*
 * Displays a single image at its natural size. The static getImage tries to resolve the file name
 * against an applet's document base and falls back to the default Toolkit. It then blocks on a
 * MediaTracker until loading ends, so that width and height are known. init then fixes the
 * minimum, preferred and maximum sizes to those dimensions.
 */
package NCTR.swing;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JComponent;

/**
ImageComponent is a Swing Component that simply displays an image file.
**/

public class ImageComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	   public void destroy(){
		 if (image!=null)
			 image.flush();
	   }
   /**
    * Returns null only when neither lookup produced an Image; load problems are printed, not
    * thrown.
    */
   public static Image getImage (Component aux_comp, String file_name, Applet parent_applet) 
   {
      Image im = null;
      
      // With a null applet, the Toolkit lookup below is the only route; an applet without a
      // context can throw NullPointerException, which is caught and reported.
      if (parent_applet != null)
	  try
      {
         URL url = parent_applet.getDocumentBase(); 
         
         if (url != null)
         {
            try 
            { 
               // file_name is resolved relative to the document base, so a relative path such as
               // "img/a.gif" is looked up next to the page.
               URL imgURL = new URL(url, file_name);
               im = parent_applet.getImage(imgURL);
            } 
            catch (Exception e) 
            {  System.out.println( url + " @ " + file_name + " Generated ->" + e);  }
         }
      }
      catch (NullPointerException npe)
      { System.out.println("No applet context probably not in a browser (ie JRE or JREW)."); } 
  
      if (im == null)
      {
         try 
         { 
	    Toolkit tool = Toolkit.getDefaultToolkit();
	    im = tool.getImage(file_name);
         } 
	 catch (Exception e) 
         {  System.out.println( " Toolkit " + file_name + " Generated ->" + e);  }
      } 
	if (im == null) return im;

	MediaTracker mt = new MediaTracker(aux_comp);
	mt.addImage(im,0);
	
        try 
		{ 
			// Blocks the calling thread until the image has loaded or failed, so the width and
			// height read next are real values when loading succeeded.
			mt.waitForAll(); 

			int w = im.getWidth(aux_comp);
			int h = im.getHeight(aux_comp);

			// A negative dimension means the image size is still unknown, which is printed but not
			// treated as an error.
			if (w < 0 || h < 0)
				System.out.println("Image width or height < 0 : " + file_name + " (" + w + "," + h + ")");

		} 
		catch (InterruptedException ie) 
		{ System.out.println("*** Error loading " + file_name + " ***"); }
	return im;
}	   

@Override
public Dimension getMaximumSize() { return minSize; }

@Override
public Dimension getMinimumSize() { return minSize; }

 @Override
 public Dimension getPreferredSize() { return minSize; }
	   
   public ImageComponent (Image image)
   {
      this.image = image;
      init();
  }
  
  public ImageComponent (String file_name, Applet parent)
  {
     image = getImage(this, file_name, parent);
     init();
  }		   
	   
  /**
   * If width or height is unavailable, the size becomes 0x0; with no image at all, minSize stays
   * null and the three size getters return null.
   */
  public void init()
  {
    int w = 0, h = 0;
    
    if (image != null) 
    {   w = image.getWidth(this);
        h = image.getHeight(this);
	if (w >= 0 && h >= 0)
	{
            minSize = new Dimension(w, h);
	    setSize(minSize);
        }
	else minSize = new Dimension (0,0);
     }
     
  }
  
@Override
public void paint(Graphics g)
{
   if (image != null) g.drawImage(image, 0, 0, this);
}

@Override
public void update(Graphics g)
	{   paint(g);   }
	
   protected Image image = null;
	private Dimension minSize;
}
