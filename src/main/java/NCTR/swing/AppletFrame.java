/*
 * Hosts an applet, named by its fully qualified class name, inside a standalone window. Each
 * constructor goes through setup, which loads and instantiates the class reflectively and marks
 * the session as not running in a browser. It then either embeds and starts the applet or shows an
 * error label, and finally makes the frame visible. Closing the window ends the whole JVM.
 */
package NCTR.swing;

import NCTR.util.SessionEnv;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class AppletFrame extends JFrame
{

	private static final long serialVersionUID = 1L;

   public      AppletFrame	(String Title, String target, int width, int height)
   {
	   setup(target, width, height);
	   setTitle(Title );
   }
   public      AppletFrame	(String target, int width, int height)
   {
	   setup(target, width, height);
	   setTitle(target );
   }
   public      AppletFrame	(String target)
   {
	   // No title is set here, and the frame is sized 512 by 256.
	   setup(target, 512, 256);
   }
   
   private void setup(String target, int width, int height)
   {
      Class c;
      JApplet   applet;
      
      getContentPane().setLayout(new BorderLayout());

      // A zero width or height leaves the frame at its default size.
      if (width != 0 && height != 0)	setSize(width, height);
  
      Object newObject = null;

      // Any reflective failure, such as an unknown class, is printed and leaves newObject null, so
      // the error label below is shown.
      if (target != null)
        try                 
        { 
					c = Class.forName(target);
	  					newObject = c.newInstance(); 
		} 
      	catch (Exception e) // newInstance stuff 
		{ System.out.println("Error with newInstance() of " + target + "\n" + e); }
	  
      SessionEnv.setRunningInBrowser(false);
      
	  if (newObject != null && newObject instanceof 
    				JApplet )
      {
        			applet = ( JApplet ) newObject;
				
				getContentPane().add("Center", applet);

        			
        			// init runs before start, and both run only after the applet is in the content
        			// pane.
        			applet.init();			
				applet.start();
      }
      else
      {
				JLabel msg = new JLabel("Bad Applet Class name: " + target);
				getContentPane().add("Center", msg);
      }
			
	  // Default closing is disabled so that the listener decides: it logs the event and calls
	  // System.exit.
	  setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE);
	  addWindowListener(new WindowAdapter() {
	    @Override
		public void windowClosing(WindowEvent we ) {
		    System.out.println("Closing Window: " + we );
	        System.exit(0);
	      }
	    });
	  setVisible(true);
   }

}
