/*
 * An action that, each time it fires, builds a new help window holding a read-only HTML pane under
 * a Print button, then fills the pane according to the event's action command. Most commands load
 * an HTML resource from the classpath, the scatter plot commands set inline HTML from the static
 * string methods, and the array image commands also ask the JNLP service to open a web page. The
 * helpPane and helpFrame fields are shared between actionPerformed and print, and each firing
 * replaces both. So print paints whichever pane was built last, and it can only be used after
 * actionPerformed has run at least once.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** *
 * Display help on the current topic
 * */
public class HelpAction extends AbstractAction implements ActionListener, Printable {
  Container container;
  /**
   * Rebuilt on every actionPerformed call; the printing error dialog is parented to whichever
   * frame was built most recently.
   */
  JFrame helpFrame;
  String title;
  /**
   * Painted by print; it is null until actionPerformed has run, so printing relies on a help
   * window having been opened first.
   */
  JEditorPane helpPane;

  /**
   * Command strings that actionPerformed compares with equals; the event's command, not the title,
   * decides what content is shown.
   */
  static final String HELP_PROTEINLIB = "proteinlib";
  static final String HELP_GENELIB = "genelib";
  static final String HELP_PATWAYLIB = "pathwaylib";
  static final String HELP_LIB = "library";
  static final String HELP_BARCHART = "barchart";
  static final String HELP_SCATTERPLOT_DB = "scatterplotdb";
  static final String HELP_SCATTERPLOT_FILE = "scatterplotfile";
  /**
   * This value holds a web address and serves two purposes: it is a command value and also the
   * page opened in the browser by the array image branch.
   */
  static final String HELP_ARRAYIMAGE_DB = "http://edkb.fda.gov/webstart/arraytrack/index.html";
  static final String HELP_ARRAYIMAGE_FILE = "arrayimagefile";
  static final String HELP_INPUTPAGE = "inputpage";
  static final String HELP_ARRAY_IMPORT = "importArray";

  // Help topic for LTKB
  public static final String HELP_LTKB = "ltkb_help";
  // Help topic for EADB
  public static final String HELP_EADB = "eadb_help";

  /**
   * The title only labels each frame this action opens; it has no part in choosing the content.
   */
  public HelpAction(String t) {
    title = t;
  }

  public void actionPerformed(ActionEvent ae) {
    // Returning here means no frame is shown when there is no event to supply a command.
    if (ae == null)
      return;
    helpFrame = new JFrame(title);

    helpPane = new JEditorPane();
    // Set before any content arrives so that the inline strings passed to setText are parsed as
    // HTML rather than shown as plain text.
    helpPane.setContentType("text/html");
    helpPane.setEditable(false);
    JScrollPane jsp = new JScrollPane(helpPane);

    // the EditorPane is laid out in the center, the print button above it
    JPanel help_panel = new JPanel();
    JButton print_button = new JButton("Print");
    // Runs on each Print click in this window and drives the standard print dialog and job.
    print_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // creation of a printable job
        PrinterJob pj = PrinterJob.getPrinterJob();
        // The enclosing action is the Printable, so the job calls print below, which paints the
        // current helpPane.
        pj.setPrintable(HelpAction.this);

        // Ask the user to choose a printer and options
        if (pj.printDialog()) {
          // This block is only reached when the user confirms the dialog; a cancel skips printing.
          // Any failure while printing is reported in a dialog over the help frame.
          try {
            // Start printing
            pj.print();
          }
          // If an error occurs
          catch (Exception e) {
            // Display an error dialog
            JOptionPane.showMessageDialog(helpFrame, "Printing Error " +
                                          e.getMessage(), "Printing Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
        } // End if
      } // end actionPerformed method

    });

    JPanel p_panel = new JPanel();
    p_panel.add(print_button);
    help_panel.setLayout(new BorderLayout());
    help_panel.add(p_panel, BorderLayout.NORTH);
    help_panel.add(jsp, BorderLayout.CENTER);

    // The print bar sits NORTH and the scrolling pane sits CENTER, so only the pane grows when the
    // 700x700 frame is resized.
    helpFrame.getContentPane().add(help_panel);
    helpFrame.setIconImage(ImageIcons.getHelpIcon().getImage());
    helpFrame.setLocation(100, 100);

    helpFrame.setSize(new Dimension(700, 700));

    // Closing frees only this help window and leaves the application and other help windows open.
    helpFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // The frame is shown before its content is chosen. If loading fails, or the command matches no
    // branch below, the window stays open and empty.
    helpFrame.setVisible(true);

    String action = ae.getActionCommand();
    if (action.equals(
        HELP_LIB)) {

      String separator = System.getProperty("file.separator");
      try {
        // The class loader resolves the path from the classpath root, so the HTML must be packaged
        // at exactly this location. If it is absent, getResource returns null, setPage then fails
        // and the catch below logs it.
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/library_help.html");
        helpPane.setPage(helpURL);
        // Queued on the event thread so it runs after the pending page update and layout, which
        // leaves the view at the top of the document.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        // A failure is only logged to stderr; the user sees a blank pane with no message.
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_BARCHART)) {

      String separator = System.getProperty("file.separator");

      try {
        // Same pattern as the library branch, loading a different resource.
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/barchart_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_LTKB)) {
      try {
        // Public topic constant, so other classes can open this page by using HELP_LTKB as their
        // command.
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/ltkb_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_EADB)) {
      try {
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/eadb_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_SCATTERPLOT_DB)) {
      // Inline HTML needs no resource lookup, so this branch has no exception handling.
      String s = getScatterPlotDBHtmlString();

      helpPane.setText(s);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
        }
      });
    }
    else if (action.equals(
        HELP_SCATTERPLOT_FILE)) {
      // Shows the text from getScatterPlotFileHtmlString.
      String s = getScatterPlotFileHtmlString();

      helpPane.setText(s);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
        }
      });
    }
    else if (action.equals(
        HELP_ARRAYIMAGE_DB) || action.equals(
        HELP_ARRAYIMAGE_FILE)) {
      // Both array image commands open the web page through JNLP first and then load the local
      // page into the pane. If the JNLP service is unavailable, only a log line results and the
      // local page still loads.
      openURLInBrowserOrComplain(HELP_ARRAYIMAGE_DB);
      String separator = System.getProperty("file.separator");
      try {
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/arrayimage_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_INPUTPAGE)) {
      String separator = System.getProperty("file.separator");

      try {
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/inputform_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
    else if (action.equals(
        HELP_ARRAY_IMPORT)) {
      String separator = System.getProperty("file.separator");

      try {
        // Loads the array import help page, following the same pattern as the branches above.
        URL helpURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/inputarray_help.html");
        helpPane.setPage(helpURL);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            helpPane.scrollRectToVisible(new Rectangle(0, 0, 20, 20));
          }
        });
      } catch (Exception e) {
        System.err.println("Couldn't create help URL: " + e);
      }
    }
  }

  /**
   * Printing renders the pane as a single page and returns NO_SUCH_PAGE for any other index.
   */
  public int print(Graphics g, PageFormat page_format, int page_ix) throws
      PrinterException {
    // Only page index 0 exists, so content taller than one scaled page is cut off rather than
    // continued onto a second sheet.
    if (page_ix > 0)
      return Printable.NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D) g;
    // The origin moves to the printable area so that the drawing starts inside the page margins
    // instead of at the paper corner.
    g2.translate(page_format.getImageableX(), page_format.getImageableY());
    // This scale fits a wider pane onto the page. For example, a 468-point imageable width holds
    // 468 / 0.65 = 720 pane pixels, which covers the default 700-pixel frame.
    double scale_fac = 0.65;
    g2.scale(scale_fac, scale_fac);
    // The pane is painted at its current on-screen size and layout, not reflowed to fit the page.
    helpPane.paint(g2);
    return Printable.PAGE_EXISTS;
  }

  /**
   * Asks the JNLP launcher to show a web page. Failures are only logged and never reach the
   * caller.
   */
  public static void openURLInBrowserOrComplain(String url_str) {
    try {
      // This lookup succeeds only when the program runs under a JNLP launcher; otherwise
      // UnavailableServiceException is thrown and logged below.
      BasicService bs = (BasicService) ServiceManager.lookup(
          "javax.jnlp.BasicService");
      // The address is validated here, and a malformed one is logged by the second catch without
      // anything being opened.
      URL _url = new URL(url_str);
      bs.showDocument(_url);

    }
    catch (UnavailableServiceException ue) {
      System.err.println(
          "JNLP URL opening service not available: " + ue.getMessage());
    }
    catch (MalformedURLException ue) {
      System.err.println("Bad URL: " + ue.getMessage());
    }
  }

  /**
   * Fixed HTML returned as a string. It is static so callers can get it without creating a
   * HelpAction.
   */
  public static String getArrayTrackHtmlString() {
    String arrayTrackStr =
        "<HTML><head><Font face=Verdana size=4><STRONG>About ArrayTrack</STRONG></FONT></head><body><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  Welcome to ArrayTrack microarray data entry, query and visualization software. </FONT> </P></body></HTML>";

    return arrayTrackStr;
  }

  /**
   * Returns fixed input page help text as a single HTML string. The escaped quotes keep the button
   * names intact inside the Java literal.
   */
  public static String getInputPageHtmlString() {
    String updateHtmlStr =
        "<HTML><head><Font face=Verdana size=4><STRONG>About Inputting Data</STRONG></FONT></head><body><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The input page is used for input and update of data associated with a single hybridization experiment. Here you will fill out information relating to the experiment, sample, treatment, and hybridization. </FONT> </P><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>To save time during input, form data can be reused.  For example, if sample1 is invovled in several hybridization records, the user only needs to enter this information once, for the rest of the hybridization records, just select it from the 'Sample ID' pull down list. </FONT> </P><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2> Users can also save time by saving form data to be reused as the \"default record\". This is a template saved in the database for reducing the user's typing work. Any record can be saved as the default record at any time but only one default record is kept for each user. When doing data entry, the user can then choose to load the default record and use this data as a starting point when doing data entry.</FONT> </P><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The data is only saved when the user clicks the \"Save to DB\" button, at which point the current section of the form the user is in will be saved into database permantly.  The user will need to save the data in each section as the data entry proceeds.</FONT> </P></body></HTML>";

    return updateHtmlStr;
  }

  /**
   * The text is built by concatenation across lines; the pieces join with no separator, so any
   * spacing between sentences has to be inside the literals.
   */
  public static String getLibraryHtmlString() {
    String libHtmlStr =
        "<HTML><head><Font face=Verdana size=4><STRONG>About Searching Library</STRONG></FONT></head><body><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The Library panel is used for searching biological records." +
        "It is formed of two parts, the left part is the search form, the right part displays the search results. The user can search the library by pasting a list of geneID's, or search for arrays which are stored in database. The result is represented in a " +
        "spreadsheet-like table. The top of table has three comboboxes: \"More info\" allows the user to view detailed information for the selected records; \"Link\" allows the user to open the official web page for the selected records; \"Export\" allows the user to export " +
        "the table as text/excel file to the local disk.</FONT> </P></body></HTML>";

    return libHtmlStr;
  }

  /**
   * Supplies the inline page for the HELP_SCATTERPLOT_DB branch of actionPerformed.
   */
  public static String getScatterPlotDBHtmlString() {
    String scatterPlotStr =
        "<HTML><head><Font face=Verdana size=4><STRONG>About Scatter Plot</STRONG></FONT></head><body><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The scatter plot can take 2  kinds of input, either a local file " +
        "or data stored in the ArrayTreack database. When loading from a local file, the user has to specify the sample1, sample2 and gene identifier column numbers within the file.  Then the scatter plot will automatically extract " +
        "the two data columns, and link to our biological library by the gene identifer column.  Loading from the database is even easier, one only has to select whether " +
        "to view raw or normalized data and hilight one or more data set records to display.</FONT> </P><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The scatter plot allows the user to circle spots directly on the graphics, " +
        "then a new panel will pop up to display the related biological information " +
        "</FONT> </P> </body></HTML>";
    return scatterPlotStr;
  }

  /**
   * Returns the same text as getScatterPlotDBHtmlString and supplies the HELP_SCATTERPLOT_FILE
   * branch.
   */
  public static String getScatterPlotFileHtmlString() {
    String scatterPlotStr =
        "<HTML><head><Font face=Verdana size=4><STRONG>About Scatter Plot</STRONG></FONT></head><body><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The scatter plot can take 2  kinds of input, either a local file " +
        "or data stored in the ArrayTreack database. When loading from a local file, the user has to specify the sample1, sample2 and gene identifier column numbers within the file.  Then the scatter plot will automatically extract " +
        "the two data columns, and link to our biological library by the gene identifer column.  Loading from the database is even easier, one only has to select whether " +
        "to view raw or normalized data and hilight one or more data set records to display.</FONT> </P><P><FONT size=5><STRONG> . </STRONG></FONT><FONT face=Verdana size=2>  The scatter plot allows the user to circle spots directly on the graphics, " +
        "then a new panel will pop up to display the related biological information " +
        "</FONT> </P> </body></HTML>";
    return scatterPlotStr;
  }
}
