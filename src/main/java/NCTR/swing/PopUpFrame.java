/*
 * Frame that shows one component filling its content pane, sized to that component's preferred
 * size. Closing any such frame disposes it and exits the JVM.
 */
package NCTR.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**

  PopUpFrame exists for utility purposes.
  PopUpFrame is a simple extension of JFrame.
  
**/

public class PopUpFrame extends JFrame
{

	private static final long serialVersionUID = 1L;
public PopUpFrame sister;

public PopUpFrame() 
	{  super(); setTitle("");   init(); }
	
public PopUpFrame(String title) 
	{  super(); setTitle(title);   init(); }

public void init ()	{ 

	sister =null;
	addWindowListener(new WindowAdapter() 
	{
	   @Override
	   public void windowClosing(WindowEvent we) { dispose(); System.exit(0); }
	});
	
	
}
	
   /**
    * A component that is already a PopUpFrame is only shown; anything else is wrapped in a new
    * frame titled name. The receiver itself is left unchanged.
    */
   public PopUpFrame spawnFrame(Component comp, String name)
   {
    PopUpFrame win;

    if (comp instanceof PopUpFrame)
    {
      win = (PopUpFrame) comp;
    }
    else
    {
      win = new PopUpFrame(name);
      win.addSingle(comp);
    }

    win.setVisible(true);

    return win;
  }
  
   public void addSingle(Component comp)
   {
    Dimension d = comp.getPreferredSize();
    // The frame size includes its decorations, so the component gets somewhat less than its
    // preferred size.
    setSize(d);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add("Center", comp);
  }  
  
}
