/*
 * Builds a tabbed Swing panel of database pages from a table of DBPageItem descriptors. The
 * constructor checks the Java version and either shows a message label or runs startup. startup
 * shows a splash frame with a progress bar, loads icons, registers every descriptor in
 * GlobalObjectCache under its PropName, then turns DBPAGE.MBS.1 to 8 into tabs, each with a button
 * column wired to its form. main sets the JDBC details, prints the environment with dump, and
 * opens the panel in a window through show.
 */
package NCTR.sql.swing.test;

import NCTR.sql.DBSession;
import NCTR.sql.GlobalObjectCache;
import NCTR.sql.swing.DBForm;
import NCTR.sql.swing.DBPage;
import NCTR.sql.swing.DBPageItem;
import NCTR.util.SessionEnv;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

public class Test extends JPanel
{
  /**
   * Filled by startup before any addButtons call; a null icon makes makeButton fall back to a text
   * label.
   */
  ImageIcon iconSearch, iconDelete,  iconSave, iconAdd, iconLogo;


  public Test()
  {

/******************************************************************************* 
 * Java 1.2 has known problems: it doesn't deliver KeyEvents.
 * In a browser the panel is not started at all under 1.2.
 *******************************************************************************/
    boolean dontStart = false;
    // msg defaults to the plugin advice and is replaced with the key event warning only outside a
    // browser, so under 1.2 the dialog shows one of two texts; other versions see no dialog.
    String vers = SessionEnv.getProperty("java.version");
    String msg = "There are known problems with Java version " + vers + "." +
             "  Please select 'use Java Plugin'option in the " +
             "'Java Plugin Control Panel' instead of " + vers;
    if (vers.startsWith("1.2")) {
      if (SessionEnv.isRunningInBrowser()) {
        dontStart = true;
      }else{
        msg = "There are known problems with Java version " + vers + ".  " +
             "KeyListener events are not being delivered. " +
             "Therefor, Numeric-only fields will allow A-Z.";
      }
      JOptionPane.showMessageDialog(null, msg,
                          "Early version of Java detected!", JOptionPane.ERROR_MESSAGE);
    }
    // dontStart is true only for 1.2 in a browser; then the panel holds just the message label and
    // no database pages are built.
    if (dontStart) {
      add(new JLabel(msg));
    }else{
      startup();
    }

  }

   public void startup()
   {
   // setup to load images
     iconLogo = loadImage("images/mbs.gif");
     JLabel logo = new JLabel(iconLogo);
     // The range 0 to 8 matches the eight DBPAGE.MBS keys; the tab loop sets the value to i after
     // each number, so it reaches 8 even if some lookups return null.
     JProgressBar pb = new JProgressBar(0, 0, 8);

     // The splash frame shows only while the pages are built and is disposed at the end of
     // startup; this panel itself is placed by the caller.
     JFrame frame = new JFrame("MBS Starting");
     if (frame==null) {System.out.println("Error creating frame.");}
     frame.getContentPane().add(logo, BorderLayout.CENTER);
     frame.getContentPane().add(pb, BorderLayout.SOUTH);
     int w = iconLogo.getIconWidth();
     // The frame height adds the progress bar's preferred height to the logo height so both fit,
     // e.g. a 100 pixel logo and a 20 pixel bar give 120.
     int h = iconLogo.getIconHeight()+pb.getPreferredSize().height;
     frame.setSize(w, h);
    frame.setVisible(true);
    
     long TestStart = System.currentTimeMillis();
     
     iconSearch = loadImage("images/searchfolders.gif");
     iconDelete = loadImage("images/delete.gif");
     iconSave = loadImage("images/save.gif");
     iconAdd = loadImage("images/plus.gif");
     System.out.println("Images loaded.");

     // The first argument is the cache key. The last two vary by kind: a query and a blank string
     // for fields; a table name or comma-led field key list plus a layout class for forms; a query
     // plus a where clause for views; a query or comma-led view key list plus a comma-led option
     // string for table views; and for pages a view and a form named by the suffixes of the
     // DBTABLEVIEW and DBFORM keys, e.g. DBPAGE.MBS.1 names SubjectView and SubjectForm.
     DBPageItem[] screenData = {
// Fields
       new DBPageItem("DBFIELD.MBS.TESTPARM.OTB"    , "Operant Test"    ,"NCTR.sql.swing.DBChoice", "select OTB,DESCRIPTION from VALID_OTB"," "),
       new DBPageItem("DBFIELD.MBS.SCHEDULE.OTB", "Operant Test"  ,"NCTR.sql.swing.DBChoice", "select OTB,DESCRIPTION from VALID_OTB"," "),
// Forms
       new DBPageItem("DBFORM.ExcludeForm"    , "Exclude Form" ,"NCTR.sql.swing.DBForm", "exclude" ,"NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.SubjectForm"    , "Subjects"     ,"NCTR.sql.swing.DBForm", "Subject","NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.TestParm"    , "Subjects"     ,"NCTR.sql.swing.DBForm",
                ",DBFIELD.MBS.TESTPARM.SUBJECT_ID,DBFIELD.MBS.TESTPARM.PARAM_ID,DBFIELD.MBS.TESTPARM.OTB,DBFIELD.MBS.TESTPARM.ITERATION,DBFIELD.MBS.TESTPARM.VALUE"
                 ,"NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.TestSch"    , "xxxxxxxx"     ,"NCTR.sql.swing.DBForm", "Schedule","NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.DoseSch"    , "xxxxxxxx"     ,"NCTR.sql.swing.DBForm", "Dose_GROUP","NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.PanelSub"    , "xxxxxxxx"     ,"NCTR.sql.swing.DBForm", "PANELSUB","NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.PanelTst"    , "PanelTst"     ,"NCTR.sql.swing.DBForm", "PANELTST","NCTR.awt.FlowColumnLayout"),
       new DBPageItem("DBFORM.ValidOTB"    , "xxxxxxxx"     ,"NCTR.sql.swing.DBForm", "VALID_OTB","NCTR.awt.FlowColumnLayout"),
// Views
       new DBPageItem("DBVIEW.SubjectView", "Subject View","NCTR.sql.swing.DBView", "select * from subject","Where lab = 'RAT'"),
       new DBPageItem("DBVIEW.ExcludeView", "Exclude View","NCTR.sql.swing.DBView", "select * from exclude",""),
// Table Views
       new DBPageItem("DBTABLEVIEW.SubjectView", "Subjects","NCTR.sql.swing.DBTABLEVIEW", ",DBVIEW.SubjectView",""),
       new DBPageItem("DBTABLEVIEW.ExcludeView", "Exclude","NCTR.sql.swing.DBTABLEVIEW", ",DBVIEW.ExcludeView,DBVIEW.SubjectView",""),
       new DBPageItem("DBTABLEVIEW.TestParm", "TestParm"  ,"NCTR.sql.swing.DBTABLEVIEW", "select * from TestParm",""),
       new DBPageItem("DBTABLEVIEW.TestSch", "TestSch"     ,"NCTR.sql.swing.DBTABLEVIEW", "select * from Schedule",",2000"),
       new DBPageItem("DBTABLEVIEW.DoseSch", "DoseSch"     ,"NCTR.sql.swing.DBTABLEVIEW", "select * from DOSE_GROUP",""),
       new DBPageItem("DBTABLEVIEW.PanelSub", "PanelSub"     ,"NCTR.sql.swing.DBTABLEVIEW", "select * from PANELSUB",",2000,2"),
       new DBPageItem("DBTABLEVIEW.PanelTst", "PanelTst"     ,"NCTR.sql.swing.DBTABLEVIEW", "select * from PANELTST",",2000,2"),
       new DBPageItem("DBTABLEVIEW.ValidOTB", "xxxxxxxx"     ,"NCTR.sql.swing.DBTABLEVIEW", "select OTB,DESCRIPTION from VALID_OTB",",2000,2"),
// Pages
       new DBPageItem("DBPAGE.MBS.1","Subject", "NCTR.sql.swing.DBPage", "SubjectView", "SubjectForm"),
       new DBPageItem("DBPAGE.MBS.2","Exclude", "NCTR.sql.swing.DBPage", "ExcludeView", "ExcludeForm"),
       new DBPageItem("DBPAGE.MBS.3","Test Parameters", "NCTR.sql.swing.DBPage", "TestParm", "TestParm"),
       new DBPageItem("DBPAGE.MBS.4","Test Schedule", "NCTR.sql.swing.DBPage", "TestSch", "TestSch"),
       new DBPageItem("DBPAGE.MBS.5","Dose Schedule", "NCTR.sql.swing.DBPage", "DoseSch", "DoseSch"),
       new DBPageItem("DBPAGE.MBS.6","PanelSub", "NCTR.sql.swing.DBPage", "PanelSub", "PanelSub"),
       new DBPageItem("DBPAGE.MBS.7","PanelTst", "NCTR.sql.swing.DBPage", "PanelTst", "PanelTst"),
       new DBPageItem("DBPAGE.MBS.8","Valid OTB", "NCTR.sql.swing.DBPage", "ValidOTB", "ValidOTB")

     };




// Register all items, then build one tab per DBPAGE.MBS.n item

     for (int i=0;i<screenData.length;i++)
        GlobalObjectCache.putObject(screenData[i].PropName,screenData[i]);


     JTabbedPane tabPane = new JTabbedPane();
     // Pages are fetched by number 1 to 8, so tab order follows the key number rather than array
     // order; a missing key adds no tab but still advances the bar. All descriptors are already in
     // the cache here, since page entries name other entries.
     for (int i=1;i<=8;i++) {
       DBPageItem pi = (DBPageItem)GlobalObjectCache.getObject("DBPAGE.MBS."+i);
       if (pi!=null) {
        long start = System.currentTimeMillis();
        // The cast requires every DBPAGE entry to build a DBPage; getForm on it supplies the form
        // that receives the buttons.
        DBPage p = (DBPage)pi.getDBItemGroup();
        tabPane.addTab(pi.DispName, p);
        addButtons( p );
        // Per-page build time in milliseconds goes to standard output, marked with the tab name.
        long timeSpent = System.currentTimeMillis()-start;
        System.out.println("))))) "+pi.DispName+" took "+timeSpent);
       }
       pb.setValue(i);
     }
     // The tab pane fills the center of this panel; the layout is set only on the startup path,
     // the message path keeps the default.
     setLayout(new BorderLayout());
     add(tabPane, BorderLayout.CENTER);

     // TestSpent measures the whole startup from after the splash is shown, including image
     // loading and all page builds.
     long TestSpent = System.currentTimeMillis()-TestStart;
     Date today = new Date();
     System.out.println(" ------- "+today+" ---- "+TestSpent);

     frame.dispose();

   }



  //Make a button showing the icon, or the default text if there is no icon
  private JButton makeButton(ImageIcon icon, String def) {
    JButton button;
    // With no icon the button shows the given text, e.g. a failed save.gif load yields a button
    // labelled Save.
    if (icon==null) {
      button = new JButton(def);
    }else{
      button = new JButton(icon);
    }
    return button;
  }

  //Add the Navigation panel (vertically on the right) to the DBPage
  private void addButtons( DBPage page )
  {
    // Each page gets its own four buttons, since a Swing component can sit in only one container.
    JButton searchButton, saveButton, deleteButton, addButton ;
    searchButton = makeButton(iconSearch, "Search");
    saveButton = makeButton(iconSave, "Save");
    addButton = makeButton(iconAdd, "Add");
    deleteButton = makeButton(iconDelete, "Delete");
    // Zero margins keep the icon buttons tight within the grid cells.
    Insets margin = new Insets(0,0,0,0);
    searchButton.setMargin(margin) ;
    saveButton.setMargin(margin) ;
    addButton.setMargin(margin) ;
    deleteButton.setMargin(margin) ;

    // The listeners keep no page reference: DBForm.findDBForm locates the form from the event, so
    // the same code serves every page. Any exception is printed and swallowed, leaving the form as
    // it was.
    searchButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          DBForm f = DBForm.findDBForm(ae);
          f.doQBE();
        }catch(Exception e){
          System.out.println("Error saving DBForm: "+e);
        }
      }
    });

    saveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          DBForm f = DBForm.findDBForm(ae);
          f.save();
        }catch(Exception e){
          System.out.println("Error saving DBForm: "+e);
        }
      }
    });

    // Add works by calling empty on the found form.
    addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          DBForm f = DBForm.findDBForm(ae);
          f.empty();
        }catch(Exception e){
          System.out.println("Error deleting DBForm: "+e);
        }
      }
    });

    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          DBForm f = DBForm.findDBForm(ae);
          f.delete();
        }catch(Exception e){
          System.out.println("Error deleting DBForm: "+e);
        }
      }
    });

    JPanel panel = new JPanel();
    // A 4 by 1 grid stacks the buttons at equal size in the order search, save, add, delete.
    panel.setLayout(new GridLayout(4, 1));
    panel.add(searchButton);
    panel.add(saveButton);
    panel.add(addButton);
    panel.add(deleteButton);
    DBForm f = page.getForm();
    // A page without a form gets no button panel; otherwise the panel goes on the form's east
    // side.
    if (f!=null) {
       f.add(panel, BorderLayout.EAST);
    }
  }

  /**
   * Steps: under 1.2 the name gets the mbs.jar!/ prefix; in a browser with an active applet and
   * document base it is resolved against that base; under 1.2 the URL then gets jar:, or becomes
   * jar:file: plus the name if none was made; finally the icon loads from the URL or the plain
   * path. Example: 1.2 outside a browser turns images/save.gif into
   * jar:file:mbs.jar!/images/save.gif. Any exception leaves the result null.
   */
  public ImageIcon loadImage(String fname)
  {
    String name = fname;
    ImageIcon icon = null;
    URL url = null;
    try
    {
      String vers = SessionEnv.getProperty("java.version");
      if (vers.startsWith("1.2")) name = "mbs.jar!/"+name;  // need to specify jarfile for java v. 1.2

      if (SessionEnv.isRunningInBrowser()) {
        Applet parent_applet = SessionEnv.getActiveApplet();
        if (parent_applet!=null) {
          URL docUrl = parent_applet.getDocumentBase();
          if (docUrl!=null) {
            url = new URL(docUrl, name);
          }
         }
      }
      // Java version 1.2 - need to specify jar:
      if (vers.startsWith("1.2")) {
        if (url!=null) {
          url = new URL("jar:"+url.toString());   // need to specify jar: for java v. 1.2
        }else{
          url = new URL("jar:file:"+name);   // need to specify jar: for java v. 1.2
        }
      }
      if (url!=null) {
        System.out.println("loading "+fname+" from "+url);
        icon = new ImageIcon (url);
      }else{
        System.out.println("loading "+fname+" from file: "+name);
        icon = new ImageIcon (name);
      }

    } catch (Exception e) { System.out.println("loadImage() Error: "+e); }
    return icon;
  } // loadImage() 

   public static void show( JPanel jp, int width, int height )
   {
     // Class toString gives e.g. "class NCTR.sql.swing.test.Test", and substring(6) drops the
     // "class " prefix, titling the window "NCTR.sql.swing.test.Test".
     String title = jp.getClass().toString();
     int lc = title.indexOf("class");
     if (lc!=-1) title = title.substring(6);
 

    JFrame frame = new JFrame(title);
    // Closing this window ends the whole JVM, so show suits a standalone run, not a browser.
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing( WindowEvent e ) { System.exit( 0 ); }
    }
    );
    frame.getContentPane().add(jp, BorderLayout.CENTER);
    frame.setSize(width, height);
    frame.setVisible(true);

   }


  /**
   * Prints session and database settings from SessionEnv plus the JDBC string; both main and
   * TestApplet call it after the four-argument getJDBCstr.
   */
  public static void dump()
  {
    System.out.println("=============================================================== ");
    System.out.println("os.name             "+SessionEnv.getProperty("os.name"));
    System.out.println("os.version          "+SessionEnv.getProperty("os.version"));
    System.out.println("java.vendor         "+SessionEnv.getProperty("java.vendor"));
    System.out.println("java.version        "+SessionEnv.getProperty("java.version"));
    System.out.println("java.class.version  "+SessionEnv.getProperty("java.class.version"));
    System.out.println("host.name           "+SessionEnv.getProperty("host.name"));
    System.out.println("db.username         "+SessionEnv.getProperty("db.username"));
    // the password itself is never printed
    System.out.println("db.userpass         "+(SessionEnv.getProperty("db.userpass")==null ? null : "********"));
    System.out.println("db.destination      "+SessionEnv.getProperty("db.destination"));
    System.out.println("db.instance         "+SessionEnv.getProperty("db.instance"));

    System.out.println(" jdbc String =      "+DBSession.getJDBCstr() );
    System.out.println("=============================================================== ");

   }



  /**
   * The JDBC details are set before Test is built, since its pages are built from database items;
   * any exception, including one from the constructor, is printed instead of shown.
   */
  public static void main(String args[])
  {
    try
    {
      DBSession.getJDBCstr("mbs", "<DB_PASSWORD>", "devl.world", "dbhost.example");


      dump();

      // The panel opens in an 800 by 600 window that exits the JVM when closed.
      show(new Test(), 800, 600);


    }catch(Exception e){
      e.printStackTrace();
    }
  }


}
