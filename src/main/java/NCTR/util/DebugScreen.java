/*
 * Builds a debug report window with a Comments tab for the user's notes and an Info tab that shows
 * everything the program prints. The constructor creates the log area, then replaces System.out
 * and System.err with print streams over one shared DebugScreenPipe. The pipe collects bytes into
 * lines and calls append, which writes each line into the log and empties the log first when the
 * row check against logLimit trips. After building the tabs, the constructor prints a header of
 * session properties, which therefore ends up in the log.
 */
package NCTR.util;

import NCTR.swing.EntryFormScroller;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

/**
   DebugScreen: Screen presented to the user when a java session fails (you may call
   DebugScreen at any time you wish to bring up the DebugScreen).
   This screen allows the user to leave comments and shows the debug messages
   printed to System.out and System.err.
*/

   
public class DebugScreen extends JFrame {

   private static final long serialVersionUID = 1L;
    int curCard = 0;
    JProgressBar progressBar;
    JTabbedPane tabPane;
    int x_offset, y_offset;

    // Minimum sized Dimensions used on several container GUI classes
    static final Dimension zero_dim = new Dimension(0,0);

    JPanel contentPanel;
    JLabel statusLine;

    /**
     * Read only when a screen is constructed, so changing them later affects screens built
     * afterwards, not open ones.
     */
    public static int WIDTH = 800, HEIGHT = 600; // Java's Frame Size

 // Version Control
    static final String version = "0.90";

    // Zero ctor
    public DebugScreen() {
      this( 0);
    }

    // Ctor
    public DebugScreen( int limit) {

        super( "Debug Info Screen");
        this.setSize(WIDTH, HEIGHT);
        // Must exist before buildScreen and before the redirect, because buildInfo puts this same
        // area in the Info tab and every later print reaches it through append.
        debugLog = new JTextArea(
          "Started @ "+ (new Date()) +"\n", 10, 40);
        debugLog.setEditable( false);

        // Stored before the redirect so the first append already compares against it; the
        // no-argument constructor passes 0.
        logLimit = limit;
        // Route everything printed to System.out and System.err into the debug screen's log
        DebugScreenPipe myPipe = new DebugScreenPipe( this, System.out);
        // Both streams wrap the same pipe, so standard output and error text are merged into one
        // line buffer in the order written.
        System.setErr( new PrintStream( myPipe));
        System.setOut( new PrintStream( myPipe));

        // Window where events will be placed....
        buildScreen();

		// Need to report the bad news to the engineers...
	   System.out.println( "=============================================================== ");

	  // Printed after the redirect, so this header and the property lines below land in the log on
	  // the Info tab.
	  System.out.println( "Latest DebugScreen compile 11-20-1998 (Jar version "+version+") \n");

	  System.out.println( "os.name "+ SessionEnv.getProperty( "os.name"));
	  System.out.println( "os.version "+ SessionEnv.getProperty( "os.version"));
	  System.out.println( "java.vendor "+ SessionEnv.getProperty( "java.vendor"));
	  System.out.println( "java.version "+ SessionEnv.getProperty( "java.version"));
	  System.out.println( "java.class.version "+ SessionEnv.getProperty( "java.class.version"));

	  System.out.println( "user.name "+ SessionEnv.getProperty( "user.name"));
	  System.out.println( "host.name "+ SessionEnv.getProperty( "host.name"));
	  System.out.println( "db.instance "+ SessionEnv.getProperty( "db.instance"));
	  System.out.println( "=============================================================== ");
	  setVisible( true);
    }

    /** Panel for user to enter comments
     */
    public JScrollPane buildComments() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );

        JLabel title = new JLabel("Thank You for your help!");
        title.setFont( new Font( "Times New Roman", Font.BOLD, 18));
        String para_text= "  We strive to find all bugs before you do, but nothing\n" +
        "is perfect.  This is where you can help.  Please describe what you were doing and \n" +
        "where you were in the program. This will help our engineers track down and remove \n" +
        "the problem that just occured. Thank you again.";
        JTextArea para = new JTextArea(para_text, 10, 40);
        para.setEditable( false);

        JLabel cmt = new JLabel("Comments: ");
        cmt.setFont( new Font( "Times New Roman", Font.BOLD, 12));

        // Above items together form title messages
        JPanel thankYou = new JPanel();
        thankYou.setLayout( new BorderLayout());
        thankYou.add("North", title);
        thankYou.add("Center", para);
        thankYou.add("South", cmt);

		String msg = "Things left to do: \n------------------- \n"+
		             "Unknown... \n"+
		             "Latest compile 11-19-1998 (Jar version "+version+") \n";
        JTextArea list = new JTextArea( msg, 10, 40);
        // This area is editable, unlike the others, so the user types the report text beneath the
        // preset lines.
        list.setEditable(  true);

        JLabel HowTo = new JLabel("Click on Tabs to leave Help ");
        HowTo.setFont( new Font( "Times New Roman", Font.BOLD, 12));

        // Put them all together in the holding panel
        panel.add( "North", thankYou);
        panel.add("Center", list);
        panel.add("South", HowTo);

        JScrollPane scroller = new EntryFormScroller( panel);
        // A zero minimum size lets the tabbed pane shrink this tab freely when the window is made
        // small.
        scroller.setMinimumSize( zero_dim);
        return scroller;
    }

   /**
    * Shared by buildInfo, which shows it, and append, which the pipe calls with each finished
    * line.
    */
   JTextArea	debugLog;
   int	logLimit;
    /** View Debug messages of program flow (useful for engineer)
     */
    public JScrollPane buildInfo() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        JLabel title = new JLabel("Internal Debug messages");
        JLabel HowTo = new JLabel("Click on Tabs to go back to Email message");
        HowTo.setFont( new Font( "Times New Roman", Font.BOLD, 12));
        panel.add("North", title);
        panel.add("Center", debugLog);
        panel.add("South", HowTo);
        JScrollPane scroller = new EntryFormScroller( panel);
        scroller.setMinimumSize( zero_dim);
        return scroller;
    }

    //========================================

    public void buildScreen() {
        tabPane = new JTabbedPane();
        // Comments is added first, so it is the tab shown when the window opens.
        tabPane.addTab("Comments", null, buildComments() );
        tabPane.addTab("Info", null, buildInfo() );

        statusLine = new JLabel( "Welcome to Version "+version);
        getContentPane().setLayout( new BorderLayout());
        // contentPanel is assigned inside the add call, so this must stay before the border and
        // layout lines that use it.
        getContentPane().add( contentPanel = new JPanel(), "Center");
        contentPanel.setBorder(
            new CompoundBorder(
            new SoftBevelBorder( SoftBevelBorder.RAISED),
            new CompoundBorder
            (  new EmptyBorder( 5,5,5,5 ),
               new SoftBevelBorder( SoftBevelBorder.LOWERED)
      ))   );
        contentPanel.setLayout( new BorderLayout());
        contentPanel.add( tabPane, "Center");
        contentPanel.add( statusLine, "South");

        if ( SessionEnv.isRunningInBrowser()) {
            contentPanel.setBorder(
            new CompoundBorder(
            new SoftBevelBorder( SoftBevelBorder.RAISED),
            new CompoundBorder
            (  new EmptyBorder( 5,5,5,5 ),
               new SoftBevelBorder( SoftBevelBorder.LOWERED)
            )));
        }

		// Listen for the enclosing frame being closed
		getFrame().addWindowListener(
		new WindowAdapter() {
			// The listener goes on whatever frame getFrame returns, which for this parentless
			// window is a new JFrame rather than this one.
			public void windowClosing( WindowEvent we) {
				DebugScreen.this.ExitButton_Clicked();
			}
		});
		setVisible( true);
    }


   /**
    * Disposes the frame from getFrame and ends the JVM; if exiting throws, only this window is
    * hidden.
    */
   public void die() {
        try {
             getFrame().dispose();
             System.exit(0);
        }
        catch(Exception e) {
             // hide the dialog
             setVisible(false);
        }
   }

   /**
    * The search starts at the parent, not at this window, and falls back to a fresh JFrame when no
    * ancestor is a Frame.
    */
   Frame getFrame() {
        Container c = this;
        do {
            c = c.getParent();
        } while (c != null && !(c instanceof Frame));
        Frame f;
        if(c == null)
            f = new JFrame();   // no parent frame found, use a new one
        else
            f = (Frame) c;
        return f;
    }

    private void ExitButton_Clicked() {
    }

    /**
     * The message is also printed, so with the redirect active it appears in the log as well as on
     * the status line.
     */
    void status( String msg) {
        System.out.println( msg);
        statusLine.setText( msg);
        statusLine.invalidate();
        getContentPane().validate();
    }

    public void setLimit( int limit) {
    		logLimit = limit;
    }

    // Called by pipe...
    protected void append( StringBuffer buf) {
    		// getRows returns the area's configured row count, 10 here, not the lines shown, so
    		// any limit up to 10 clears the text before every chunk and any limit above 10 never
    		// clears it.
    		if ( debugLog.getRows() >= logLimit)
    		    debugLog.setText( null);
        debugLog.append( buf.toString());
    } 
    /** For testing purposes only
     */
    public static void main( String[] argv) {
       // Opening the screen alone shows just the startup header in the log.
       new DebugScreen();
    }
}
