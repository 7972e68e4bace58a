/*
 * Small test window with one button that floods standard output so the DebugScreen log can be
 * watched. Creating the DebugScreen first redirects System.out, so every line printed by
 * actionPerformed lands in its Info tab.
 */
package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Test Driver for  DebugScreen class
 */
   
public class DebugScreenTest extends JFrame implements ActionListener {
 
   private static final long serialVersionUID = 1L;
 
    public static int WIDTH = 300, HEIGHT = 300; // Java's Frame Size

	 DebugScreen toTest;
	 int buttonClickCount = 0;
	 
	 JButton button;

    public DebugScreenTest() {
		
        super( "Debug Info Screen Tester");
		  // Must run before any printing, since the DebugScreen constructor is what reroutes
		  // System.out.
		  toTest = new DebugScreen();
        this.setSize(WIDTH, HEIGHT);
		  
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        JLabel title = new JLabel("This tests DebugScreen");
        title.setFont( new Font( "Times New Roman", Font.BOLD, 18));
		  
        //Run Test
        button = new JButton("Run Test");
        button.addActionListener(this);

        JLabel HowTo = new JLabel("Click on Button to generate data for DebugScreen ");
        HowTo.setFont( new Font( "Times New Roman", Font.BOLD, 12));

        panel.add("North", title);
        panel.add("Center", button);
        panel.add("South", HowTo);
		  
		  getContentPane().add( panel);
        setVisible( true);
    }

	  // Invoked when the button is pushed
	  public void actionPerformed( ActionEvent e) {
			buttonClickCount++;
			// On every fifth click the counter resets and the limit is raised to 75, above the log
			// area's 10 configured rows, so append stops clearing the log from then on.
			if ( buttonClickCount == 5) {
	         buttonClickCount = 0;
	         toTest.setLimit( 75);
	      }
	      System.out.println( "*** A button was pressed");
			// Each pass prints 200 entries, each with an embedded newline, so the pipe receives
			// 400 lines per click.
			for ( int i=0; i < 200; i++)
				   System.out.println( "["+i+"] This is a test with a long line blah, blah, blah, etc.\n123456789012345678901234567890123456789012345678901234567890 really long");
	  }

    /** For testing purposes only
     */
    public static void main( String[] argv) {
       new DebugScreenTest();
    }
}
