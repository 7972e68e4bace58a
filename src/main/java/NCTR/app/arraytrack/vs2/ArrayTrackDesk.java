/*
 * Starts and hosts the desktop client. The constructor reads the start mode from the command line
 * and resolves the connection strings from arguments, stored preferences or a login dialog. It
 * then opens the shared connections, loads the schema description and builds the table, data-IO
 * and tools managers, and only then queues the Swing window on the event dispatch thread. After
 * start-up, getSharedInstance() makes the desk reachable from anywhere, and most public methods
 * forward to UserManager, ExpManager, ToolsManager, DataIOManager or the contents tree. The desk
 * itself keeps the session state those helpers share: connection strings, the schema, caches, the
 * lowess defaults and the last browsing folder.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.deskSubMgr.DataIOManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.ExpManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.ToolsManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.UserManager;
import NCTR.app.arraytrack.vs2.viewers.IArrayDataView;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.database.ConnectAbility;
import NCTR.database.TableEdit;
import NCTR.database.schema.CrossTableEditFilteringHandler;
import NCTR.database.schema.RuntimeXMLLoadedSchema;
import NCTR.database.schema.Schema;
import NCTR.database.schema.SchemaXMLGenerator;
import NCTR.util.Func;
import NCTR.util.Pair;
import NCTR.util.ParamDescr;
import NCTR.util.ParamEntryPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import oracle.jdbc.OracleConnection;

/**
 * Main ArrayTrack desktop window: the database contents tree, the library tree and the tool tree on
 * the left, the desktop pane where every form, viewer and analysis opens on the right. The
 * constructor picks a connection mode from the command line, resolves the login and opens the
 * shared connections; the Swing UI is built later on the event dispatch thread. SNPTrackDesk
 * extends this class through the protected constructor and does its own start-up.
 */
public class ArrayTrackDesk extends JFrame implements ActionListener {

   /** The constant names are path segments of download URLs, so their spelling must stay. */
   public enum Platform { Windows, Linux, OSX }

   /** Preference keys, the same strings as in NCTR.compchem.UserPreferenceConstant. */
   public static String LOCAL_BIOC_PARENT_DIR_PROPERTY_NAME = "local bioc parent dir";
   protected static String MAIN_CONNECT_STRING_PROPERTY_NAME = "main connect string";
   protected static String PATHWAY_CONNECT_STRING_PROPERTY_NAME = "pathway connect string";
   protected static String SNPTRACK_CONNECT_STRING_PROPERTY_NAME = "snptrack connect string";
   protected static String IPA_URL_PROPERTY_NAME = "IPA url";
   protected static String PATHART_SERVER_URL_PROPERTY_NAME = "pathart server url";
   /**
    * The stored value is read into sharedBioCLocation, which getBioCLocation() prefers over a
    * local installation.
    */
   protected static String BIOC_SHARED_LOCATION_PROPERTY_NAME = "rserver url";
   protected static String KEYMOLNET_SERVER_URL_PROPERTY_NAME = "keymolnet server url";
   /**
    * promptGetUserLogin writes this key whenever a non-blank id is entered and reads it back as
    * the prefilled id. When the key is absent, the prefilled id is "demo".
    */
   protected static String DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME = "default_login_userid";

   private static final String APP_DIR_NAME = "ArrayTrack";
   /**
    * Rows fetched per database round trip. newConnection applies it only to OracleConnection
    * instances; connections from other drivers keep their driver default.
    */
   private static final int DEFAULT_FETCH_SIZE = 250;

   /**
    * Static so that getSharedInstance() and isSchemaVersionAtLeast can reach the desk without a
    * reference. Each constructed desk overwrites it, so the most recently constructed desk is the
    * one returned.
    */
   protected static ArrayTrackDesk atDeskInstance = null;
   /**
    * Taken from args[0] and trimmed. It is used to find the schema XML (lower-cased), to qualify
    * the SCHEMA_VERSION query and to set up ConnectionHandler.
    */
   protected static String schemaName;
   /** True when the login is an individual database account rather than the shared one. */
   protected static boolean userSpecificSchemaConnection = false;

   /**
    * Created before the login is known, with the OS user name and read-only set. The constructor
    * replaces both values once the start mode has resolved the real user.
    */
   protected UserManager myUserMgr;
   protected ExpManager myExpMgr;
   /**
    * Created only after the connections and the schema exist. They are still null while the login
    * dialog loops, so nothing that forwards to them may run before the constructor reaches that
    * point.
    */
   protected DataIOManager myDataIOMgr;
   protected ToolsManager myToolsMgr;

   /**
    * isExternalDatabase is set by "-use-external-database" and "prompt-for-connection";
    * extUserOfNctrDatabase only by "ext". useTemporaryConnectionsOnly is set by "ext", or in jdbc
    * mode by a trailing "tmp_conns_only".
    */
   protected boolean isExternalDatabase, extUserOfNctrDatabase, useTemporaryConnectionsOnly;
   /**
    * In the two login modes, connStr and pathwayConnStr are complete thin-driver URLs that carry
    * the user id and password in front of the '@'.
    */
   protected String connStr, pathwayConnStr, pathartServerURL, sharedBioCLocation, keyMolNetServerURL,
                    ipaURL, snptrackConnStr, metabConnStr, userDirTableName;
   /**
    * Null while temporary connections only are in use; getConnection() then hands out new
    * connections instead of sharedConn.
    */
   protected Connection sharedConn, sharedPathwayConn, sharedMetabConn;
   protected ConnectAbility connectAbility;
   protected ConnectionHandler connHandler;
   protected ArrayTrackTableManager tblMgr;
   /**
    * Created inside the queued UI runnable, so it is null until the event dispatch thread has run
    * it; printSelectedFrame checks for that.
    */
   protected JDesktopPane desktopPane;
   /**
    * Created by createSplitPane. The close handler and getUpdateableExpIds allow for it still
    * being null; other forwarding methods assume it exists.
    */
   protected DatabaseContentsTree dbContentsTree;

   private final String appDirName;
   /**
    * Filled by loadSchema and returned by getSchema().
    */
   private Schema schema;
   /**
    * Lazily read by getSchemaVersion(). It stays null after a failed or empty read, so the next
    * call queries again.
    */
   private BigDecimal schemaVersion;
   /**
    * Starts null, which JFileChooser treats as its default folder.
    */
   private File fileBrowsingDir;
   /**
    * Starts with the factory defaults; the setter replaces the whole map rather than merging into
    * it.
    */
   private Map<String, Object> wideDataViewerOpts = WideDataSQLFactory.getDefaultViewerOptions();
   /**
    * Null until first requested or set. Once non-null it is not reloaded from the database for the
    * rest of the session.
    */
   private List<ParamDescr> defaultLowessParams;
   /**
    * Keyed by ArrayTypeData.arrayTypeName(). Entries stay for the whole session, and caching a
    * second object under the same name replaces the first.
    */
   private final Map<String, ArrayTypeData> arrayTypeDataCache = new HashMap<String, ArrayTypeData>();

   /**
    * Registers this desk as the shared instance, so ArrayTrackDesk.getSharedInstance() finds a
    * subclass desk too. app_dir_name is the folder under user.home that holds the preferences.
    */
   protected ArrayTrackDesk(String app_dir_name) {
      // Must be assigned before getAppConfigDir() is called; the public constructor calls it right
      // after this constructor returns, when it creates UserManager.
      appDirName = app_dir_name;
      // Set before any manager or connection exists. Code reached from the rest of the constructor
      // that calls getSharedInstance() gets this desk with those later fields still null.
      atDeskInstance = this;
   }

   /**
    * args[0] is the schema name and args[1] selects the mode: "-use-external-database" (connection
    * strings from the preferences), "ext" (optional connection-manager host and port follow),
    * "prompt-for-connection" (args[2] connect descriptor, then BioC location, PathArt URL, KeyMolNet
    * URL, IPA URL, password expiry days) or a "jdbc:" main connection string, optionally followed by
    * the pathway connection string, PathArt URL, BioC location, KeyMolNet URL, user dir table and
    * "tmp_conns_only" or a window title. "none" or a missing value leaves an option unset. Any
    * failure ends in the Throwable handler below, so no window is shown.
    */
   public ArrayTrackDesk(final String[] args, Window splash_win) {
      // Sets appDirName to "ArrayTrack" and registers the shared instance before the preferences
      // folder is needed.
      this(APP_DIR_NAME);
      setIconImage(ImageIcons.getATIcon().getImage());
      // Asks the macOS look and feel to show menus in the screen menu bar. It only takes effect if
      // set before the menu bar is created on the event thread.
      System.setProperty("apple.laf.useScreenMenuBar", "true");

      // The OS account name. It stays the user name in the jdbc and "-use-external-database"
      // modes; the login modes replace it with the entered id or ANONYMOUS.
      String userNameUpper = System.getProperty("user.name").toUpperCase();
      // Read-only until the login is resolved, so the prefs can be loaded first.
      boolean isReadOnlyUser = true;
      myUserMgr = new UserManager(userNameUpper, isReadOnlyUser, getAppConfigDir());
      // Preferences must be loaded before the mode branch, because "-use-external-database" reads
      // stored connection strings and the login dialog reads the default user id.
      myUserMgr.loadUserPrefs();
      myExpMgr = new ExpManager(this);

      try {
         // Loads the Oracle driver class so that DriverManager can resolve "jdbc:oracle:thin:"
         // URLs. Without the driver, the ClassNotFoundException ends in the Throwable handler and
         // no window is shown.
         Class.forName("oracle.jdbc.OracleDriver");
         // With fewer than two arguments, the array access here or just below throws, and the
         // Throwable handler only prints the stack trace.
         schemaName = args[0].trim();
         String title = "ArrayTrack - " + schemaName;

         // Mode words are matched after lower-casing, so "EXT" or "-Use-External-Database" also
         // match. The "jdbc:" prefix check further down is case-sensitive.
         if (args[1].toLowerCase().equals("-use-external-database")) {
            isExternalDatabase = true;
            // Null means no main connection has been stored yet. The other stored values are then
            // ignored and the configuration dialog fills all of them.
            connStr = getUserPref(MAIN_CONNECT_STRING_PROPERTY_NAME, null);
            if (connStr != null) {
               // An unset pathway connection falls back to the main one, mirroring what
               // promptForConfiguration stores.
               pathwayConnStr = getUserPref(PATHWAY_CONNECT_STRING_PROPERTY_NAME, connStr);
               pathartServerURL = getUserPref(PATHART_SERVER_URL_PROPERTY_NAME, null);
               sharedBioCLocation = getUserPref(BIOC_SHARED_LOCATION_PROPERTY_NAME, null);
               keyMolNetServerURL = getUserPref(KEYMOLNET_SERVER_URL_PROPERTY_NAME, null);
               ipaURL = getUserPref(IPA_URL_PROPERTY_NAME, null);
            } else if (!promptForConfiguration(null, false)) {
               System.exit(0);
            }
            // Users in this mode get full rights; no login dialog is involved.
            isReadOnlyUser = false;
            userDirTableName = null;
            useTemporaryConnectionsOnly = false;
         }
         else if (args[1].toLowerCase().equals("ext") || args[1].toLowerCase().equals("prompt-for-connection")) {
            extUserOfNctrDatabase = args[1].toLowerCase().equals("ext");
            String conn_str_tail;
            // Stays null in "ext" mode, where isExternalDatabase is false, so the expiry check in
            // the loop never runs there.
            Integer passwd_expiration_days = null;
            if (extUserOfNctrDatabase) {
               // With host and port in args[2] and args[3], those become the first address of the
               // route to the database.
               String ora_connmgr_host = args.length > 3 ? args[2] : "dbgateway.example";
               // Both host and port come from the arguments only when args[3] exists; an args[2]
               // alone is ignored and both defaults are used.
               String ora_connmgr_port = args.length > 3 ? args[3] : "1610";
               // conn_str_tail is the part of a thin-driver URL after '@'. The login loop puts
               // "user/password" in front of it to make the full URL.
               conn_str_tail =
                  "(description=(address_list=" +
                  "(address=(protocol=tcp)(host=" + ora_connmgr_host + ")(port=" + ora_connmgr_port + "))" +
                  "(address=(protocol=tcp)(host=dbserver.example)(port=1528)))" +
                  "(source_route=yes)(connect_data=(sid=sciprod)))";
               // External users get no shared BioC location and no pathway servers, and work over
               // temporary connections only.
               sharedBioCLocation = null;
               useTemporaryConnectionsOnly = true;
               // Handed to ConnectionHandler as the user directory table; the other modes leave it
               // null or take it from args[6].
               userDirTableName = "userdir@userdir_link";
               pathartServerURL = null;
               keyMolNetServerURL = null;
               title = "ArrayTrack - Non-FDA network";
            } else {
               isExternalDatabase = true;
               // args[2] is required in this mode. Without it, the index error ends in the
               // Throwable handler.
               conn_str_tail = args[2];
               sharedBioCLocation = optionalArg(args, 3);
               pathartServerURL = optionalArg(args, 4);
               keyMolNetServerURL = optionalArg(args, 5);
               ipaURL = optionalArg(args, 6);
               String passwd_exp_str = optionalArg(args, 7);
               // A non-numeric args[7] makes Integer.valueOf throw a NumberFormatException, which
               // the Throwable handler catches, so start-up stops.
               passwd_expiration_days = passwd_exp_str == null ? null : Integer.valueOf(passwd_exp_str);
               useTemporaryConnectionsOnly = false;
               userDirTableName = null;
            }

            // Repeats until a test connection succeeds; cancelling the login exits. The splash is
            // hidden while prompting.
            while (true) {
               // Otherwise the splash window could cover the login dialog.
               if (splash_win != null) splash_win.setVisible(false);
               Pair<String, String> up = promptGetUserLogin();
               // A null pair means the dialog was cancelled or closed.
               if (up == null) {
                  System.exit(0);
               } else if (up.fst().trim().length() == 0 || up.fst().equalsIgnoreCase("demo")) {
                  // The guest login is the anonymous read-only user, outside the network only.
                  if (!extUserOfNctrDatabase) continue;
                  // The guest login is replaced by the fixed read-only account whatever password
                  // was typed. The desk then runs as ANONYMOUS, which disables the Database menu
                  // and skips saving the tree state.
                  up = Pair.make("arraytrackro", "<readonly-password>");
                  userNameUpper = "ANONYMOUS";
                  isReadOnlyUser = true;
                  userSpecificSchemaConnection = false;
               } else {
                  // A blank password is rejected before any database call, and the dialog
                  // reappears.
                  if (up.snd().trim().length() == 0) {
                     JOptionPane.showMessageDialog(this, "The password is required.", "Login Failed", JOptionPane.INFORMATION_MESSAGE);
                     continue;
                  }
                  userNameUpper = up.fst().toUpperCase();
                  isReadOnlyUser = false;
                  // Marks the session as logged in with an individual account; read through
                  // isConnectionToUserSpecificSchema().
                  userSpecificSchemaConnection = true;
               }
               if (splash_win != null) splash_win.setVisible(true);
               Connection test_conn = null;
               try {
                  // A test login only; any rejection from the database lands in the SQLException
                  // branch below.
                  test_conn = DriverManager.getConnection("jdbc:oracle:thin:" + up.fst() + "/" + up.snd() + "@" + conn_str_tail);
                  // The expiry check runs only in "prompt-for-connection" mode. The URL without a
                  // login passed here is used for the password-change step.
                  if (isExternalDatabase && myUserMgr.passwordExpiresSoon(test_conn, up.fst(), up.snd(),
                        passwd_expiration_days, "jdbc:oracle:thin:@" + conn_str_tail)) {
                     String new_passwd = myUserMgr.changeUserPassword(up.fst(), up.snd(), "jdbc:oracle:thin:@" + conn_str_tail);
                     // A null result keeps the old password, and that password is what goes into
                     // connStr below.
                     if (new_passwd != null) up = Pair.make(up.fst(), new_passwd);
                  }
               } catch (SQLException se) {
                  JOptionPane.showMessageDialog(this, "There was an error connecting to the database.\n" + se.getMessage(),
                                                "Could Not Connect", JOptionPane.INFORMATION_MESSAGE);
                  // A failed login just asks again, so a wrong password never leaves this loop;
                  // only Cancel does.
                  continue;
               } finally {
                  // The finally block also runs on continue, so each attempt's connection is
                  // closed. An SQLException from close() escapes to the outer handler.
                  if (test_conn != null) test_conn.close();
               }
               // Built after any password change; the same URL serves every connection.
               connStr = "jdbc:oracle:thin:" + up.fst() + "/" + up.snd() + "@" + conn_str_tail;
               pathwayConnStr = connStr;
               // For example, schema "ATV2" with user JSMITH gives "ArrayTrack - ATV2, JSMITH"; in
               // "ext" mode it gives "ArrayTrack - Non-FDA network, JSMITH".
               title = title + ", " + userNameUpper;
               break;
            }
         }
         else if (args[1].startsWith("jdbc:")) {
            connStr = args[1];
            // optionalArg already returned args[2] when it is usable; "none" or a missing value
            // falls back to the main connection.
            pathwayConnStr = optionalArg(args, 2) != null ? args[2] : connStr;
            pathartServerURL = optionalArg(args, 3);
            sharedBioCLocation = optionalArg(args, 4);
            keyMolNetServerURL = optionalArg(args, 5);
            userDirTableName = optionalArg(args, 6);
            String last_arg = optionalArg(args, 7);
            // Example: args[7] "tmp_conns_only" sets the flag and keeps the default title; args[7]
            // "Test DB" leaves the flag off and makes "Test DB" the window title.
            useTemporaryConnectionsOnly = "tmp_conns_only".equals(last_arg);
            if (last_arg != null && !useTemporaryConnectionsOnly) title = last_arg;
            isReadOnlyUser = false;
         }
         else {
            // Caught by the Throwable handler, which prints the stack trace; main then disposes
            // the splash and no window appears.
            throw new IllegalArgumentException("No connection method recognized in command line arguments.");
         }
         setTitle(title);

         // Shared connections exist only when temporary connections are not forced.
         if (!useTemporaryConnectionsOnly) {
            // A failure here is handled by the SQLException branch: in the external-database modes
            // it offers the configuration dialog, otherwise it only prints.
            sharedConn = getNewConnection();
            sharedPathwayConn = getNewPathwayConnection();
            // The metab connection is opened only when a non-empty metab connection string is set.
            if (metabConnStr != null && metabConnStr.length() > 0) {
               sharedMetabConn = getNewMetabConnection();
            }
         }

         // The menus and the launch record read the resolved user.
         myUserMgr.setUserNameUpper(userNameUpper);
         myUserMgr.setUserReadOnly(isReadOnlyUser);
         // Must follow setUserNameUpper, because the history row stores the resolved user name
         // read on another thread.
         recordProgramLaunchAsync();

         // Runs after the connections are open, because generating a missing schema description
         // reads the database.
         final Schema schema = loadSchema(schemaName);
         // The local final copy is the object loadSchema also stored in the field; the anonymous
         // listener below needs a final variable.
         final CrossTableEditFilteringHandler cross_filtering_handler = new CrossTableEditFilteringHandler(schema, null);
         // Every TableEdit created from now on gets drag-and-drop filtering against this schema.
         TableEdit.addCreationListener(new TableEdit.CreationListener() {
            public void tableEditCreated(TableEdit.CreationEvent tece) {
               cross_filtering_handler.setupDragAndDropFiltering(tece.getTableEdit());
            }
         });

         // With temporary connections only, sharedConn is null here; connectAbility and
         // connHandler then receive only the connection strings.
         connectAbility = new ConnectAbility(sharedConn, connStr);
         connHandler = new ConnectionHandler(sharedConn, sharedPathwayConn, null, schemaName, connStr, pathwayConnStr, null,
                                             pathartServerURL, userDirTableName, useTemporaryConnectionsOnly, useTemporaryConnectionsOnly);

         // Saves the tree state of named users (only a fully loaded tree) and exits.
         addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
               try {
                  // The window is disposed first so it disappears at once, while the tree state is
                  // saved and the connection closed.
                  dispose();
                  if (!myUserMgr.getUserNameUpper().equals("ANONYMOUS") && dbContentsTree != null
                        && dbContentsTree.getTreeStateWasFullyLoaded()) {
                     dbContentsTree.storeTreeStateToDatabase();
                  }
                  if (sharedConn != null) sharedConn.close();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               // Runs even when saving or closing failed, because the catch block above only
               // prints the error.
               System.exit(0);
            }
         });

         // getTableOptionsMap() is the hook through which a subclass supplies per-table options.
         tblMgr = new ArrayTrackTableManager(schema, connectAbility, true, getTableOptionsMap());
         myDataIOMgr = new DataIOManager(this, connectAbility);
         // Both managers receive this desk and the same ConnectAbility, so they share the main
         // connection settings.
         myToolsMgr = new ToolsManager(this, connectAbility);

         // createSplitPane must run before createMenuBar, which sends commands to the contents
         // tree that createSplitPane creates.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // Must exist before createSplitPane places it on the right and before the table
               // manager opens frames on it.
               desktopPane = new JDesktopPane();
               desktopPane.setBackground(new Color(153, 153, 204));
               // Frames opened by the table manager appear inside this desktop.
               tblMgr.setDesktopPane(desktopPane);
               // The table chooser is offered only with persistent connections and to developers.
               tblMgr.setTableChooserPopupEnabled(!useTemporaryConnectionsOnly && isUserNctrDeveloper());
               // Replaces the icon set at the start of the constructor now that start-up has
               // succeeded.
               setIconImage(ImageIcons.getNCTRIcon().getImage());
               setContentPane(createSplitPane());
               setJMenuBar(createMenuBar());
               Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
               // The screen-sized bounds become the restored size when the user leaves the
               // maximized state.
               setBounds(0, 0, screen_size.width, screen_size.height);
               setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
               setVisible(true);
            }
         });
      } catch (SQLException se) {
         // Only the external-database modes can repair a bad connection string through the dialog.
         // New settings take effect only after a restart, because the connections are opened once
         // during construction.
         if (isExternalDatabase) {
            if (promptForConfiguration("Error trying to connect to the database: " + se.getMessage(), false)) {
               JOptionPane.showMessageDialog(this, "You must restart the application for the changes to take effect.\n" +
                                             "Click OK to quit the application.", "Restart Required", JOptionPane.INFORMATION_MESSAGE);
            }
            System.exit(0);
         } else {
            // In the other modes the error is only printed; no window is shown and start-up ends.
            se.printStackTrace();
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /** args[ix], or null when it is missing or "none" in any letter case. */
   private static String optionalArg(String[] args, int ix) {
      // Example: for {"s", "jdbc:x", "NONE"}, index 2 gives null ("none" in any case) and index 5
      // gives null (past the end); index 1 gives "jdbc:x".
      return (args.length > ix && !args[ix].equalsIgnoreCase("none")) ? args[ix] : null;
   }

   /** Null when no desk exists, as in the standalone library programs. */
   public static ArrayTrackDesk getSharedInstance() {
      return atDeskInstance;
   }

   // ------------------------------------------------------------------ UI

   /**
    * The anonymous user gets a disabled Database menu. The prediction library is offered to one
    * user only. Database, array-type and file-utility commands go to the contents tree, which
    * compares them with its own constants; library, connection and help commands come here.
    */
   protected JMenuBar createMenuBar() {
      JMenuBar menuBar = new JMenuBar();
      JMenu fileMenu = new JMenu("File");
      JMenu dbMenu = new JMenu("Database");
      JMenu libMenu = new JMenu("Library");
      JMenu utilMenu = new JMenu("Utilities");
      JMenu helpMenu = new JMenu("Help");
      // The anonymous guest still sees the Database menu, but cannot open it.
      if (myUserMgr.getUserNameUpper().equals("ANONYMOUS")) {
         dbMenu.setEnabled(false);
      }
      menuBar.add(fileMenu);
      menuBar.add(dbMenu);
      menuBar.add(libMenu);
      menuBar.add(utilMenu);
      menuBar.add(helpMenu);

      fileMenu.add(menuItem("Open...", null, "OPENFILE", this));
      fileMenu.add(menuItem("Print...", null, "PRINT", this));

      // These items use dbContentsTree as their listener. It must already exist, or the items
      // would get a null listener; hence the order in the UI runnable.
      dbMenu.add(menuItem("Create a New Experiment", ImageIcons.getCreateNewDocumentIcon(), DatabaseContentsTree.CREATE_EXP_CMD, dbContentsTree));
      dbMenu.add(menuItem("Batch Import...", ImageIcons.getDatabaseImportIcon(), DatabaseContentsTree.BATCH_IMPORT_CMD, dbContentsTree));
      dbMenu.add(menuItem("Import Analysis Results for Selected Experiment", null, DatabaseContentsTree.ANAL_SEL_EXP_CMD, dbContentsTree));
      dbMenu.add(menuItem("Save Tree State", ImageIcons.getSaveIcon(), DatabaseContentsTree.STORE_STATE_CMD, dbContentsTree));
      JMenu arraytype_menu = new JMenu("Array Types");
      arraytype_menu.add(menuItem("Create Array Type...", null, DatabaseContentsTree.CREATE_ARRAYTYPE_CMD, dbContentsTree));
      arraytype_menu.add(menuItem("Update Array Type...", null, DatabaseContentsTree.UPDATE_ARRAYTYPE_CMD, dbContentsTree));
      arraytype_menu.add(menuItem("Delete Array Type...", null, DatabaseContentsTree.DELETE_ARRAYTYPE_CMD, dbContentsTree));
      arraytype_menu.add(menuItem("Update Spot RefSeq Ids...", null, DatabaseContentsTree.UPDATE_SPOT_REFSEQ_CMD, dbContentsTree));
      arraytype_menu.add(menuItem("Update Affymetrix Array Types...", null, DatabaseContentsTree.UPDATE_AFFY_ARRAYTYPE_CMD, dbContentsTree));
      dbMenu.add(arraytype_menu);
      // Only the modes that keep connection strings in preferences can change them from the menu.
      if (isExternalDatabase) {
         dbMenu.add(menuItem("Configure connections...", null, "configconnectstrings", this));
      }

      libMenu.add(menuItem("ID Converter", ImageIcons.getIdConverterIcon(), "ID_CONVERTER", this));
      libMenu.add(menuItem("Gene Library", ImageIcons.getGeneIcon(), "GENE_LIB", this));
      libMenu.add(menuItem("Pathway Library", ImageIcons.getPathwayIcon(), "PATHWAY_LIB", this));
      libMenu.add(menuItem("Protein Library", ImageIcons.getProteinIcon(), "PROTEIN_LIB", this));
      libMenu.add(menuItem("IPI Library", ImageIcons.getIpiIcon(), "IPI_LIB", this));
      libMenu.add(menuItem("Orthologene Library", ImageIcons.getHomoIcon(), "HOMO_LIB", this));
      libMenu.add(menuItem("GOFFA Library", ImageIcons.getGOFFAIcon(), "GOFFA", this));
      libMenu.add(menuItem("Chip Library", ImageIcons.getChipCompIcon(), "CHIP_LIB", this));
      libMenu.add(menuItem("Toxicant Library", ImageIcons.getToxLibIcon(), "TOX_LIB", this));
      // Exact, case-sensitive match on the resolved upper-case user name.
      if (myUserMgr.getUserNameUpper().equals("PREDUSER")) {
         libMenu.add(menuItem("Prediction Library", ImageIcons.getToxLibIcon(), "PRED_LIB", this));
      }
      libMenu.add(menuItem("EDKB Library", ImageIcons.getEDKBLibIcon(), "EDKB_LIB", this));
      libMenu.add(menuItem("SNP Library", ImageIcons.getSNPLibIcon(), "SNP_LIB", this));
      libMenu.add(menuItem("QTL Library", ImageIcons.getQTLLibIcon(), "QTL_LIB", this));

      utilMenu.add(menuItem("Unique ID List", null, DatabaseContentsTree.UNIQUE_ID_CMD, dbContentsTree));
      utilMenu.add(menuItem("Agilent Flag Converter", null, DatabaseContentsTree.FLAG_CONVERTER_CMD, dbContentsTree));
      utilMenu.add(menuItem("Split File", null, DatabaseContentsTree.SPLIT_FILE_CMD, dbContentsTree));
      utilMenu.add(menuItem("Combine Files", null, DatabaseContentsTree.COMBINE_FILES_CMD, dbContentsTree));

      helpMenu.add(menuItem("About ArrayTrack", ImageIcons.getATIcon(), "about at", this));
      // This item is handled by a HelpAction instead of by the desk's actionPerformed.
      helpMenu.add(menuItem("About Library", ImageIcons.getHelpIcon(), "library", new HelpAction("Help")));
      return menuBar;
   }

   /**
    * A null icon gives a text-only item. The command string is what actionPerformed, or the
    * contents tree, compares against.
    */
   private static JMenuItem menuItem(String text, javax.swing.Icon icon, String cmd, ActionListener al) {
      JMenuItem mi = new JMenuItem(text, icon);
      mi.setActionCommand(cmd);
      mi.addActionListener(al);
      return mi;
   }

   /**
    * Side effect: creates dbContentsTree, which the menu bar and the close handler use. The
    * contents tree with its toolbar sits on top of the library and tool trees; the desktop pane
    * fills the right side.
    */
   protected JSplitPane createSplitPane() {
      JPanel dbContentsTreePanel = new JPanel(new BorderLayout());
      // Creating the tree here, before createMenuBar runs, is what lets the menu items register it
      // as their listener.
      dbContentsTree = new DatabaseContentsTree();
      dbContentsTreePanel.add(dbContentsTree.getToolBar(), BorderLayout.NORTH);
      dbContentsTreePanel.add(new JScrollPane(dbContentsTree), BorderLayout.CENTER);

      JPanel libPanel = new JPanel(new BorderLayout());
      libPanel.add(new JLabel("Library ", ImageIcons.getBulletIcon(), JLabel.LEFT), BorderLayout.NORTH);
      // The library and tool trees both open their tables through the shared table manager.
      libPanel.add(new JScrollPane(new LibTree(tblMgr).getToolTree()), BorderLayout.CENTER);

      JPanel toolPanel = new JPanel(new BorderLayout());
      toolPanel.add(new JLabel("Tools ", ImageIcons.getBulletIcon(), JLabel.LEFT), BorderLayout.NORTH);
      toolPanel.add(new JScrollPane(new ToolTree(tblMgr).getToolTree()), BorderLayout.CENTER);

      JSplitPane libToolSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, libPanel, toolPanel);
      // Divider positions are in pixels: the library pane is 200 high above the tools, and the
      // contents tree is 300 high above both.
      libToolSplitPane.setDividerLocation(200);
      JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dbContentsTreePanel, libToolSplitPane);
      leftSplitPane.setDividerLocation(300);

      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplitPane, desktopPane);
      splitPane.setOneTouchExpandable(true);
      // Starts the left column 300 pixels wide; the one-touch arrows can collapse either side.
      splitPane.setDividerLocation(300);
      return splitPane;
   }

   /** The commands of the desk's own menu items and of SNPTrackDesk's menus. */
   public void actionPerformed(ActionEvent ae) {
      // Commands not listed here are ignored. The menu items that use dbContentsTree as their
      // listener never arrive here.
      String action = ae.getActionCommand();
      if (action.equals("ID_CONVERTER")) {
         new IdConverter(false, connHandler);
      } else if (action.equals("GENE_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.GENE_LIB).actionPerformed(null);
      } else if (action.equals("PATHWAY_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.PATHWAY_LIB).actionPerformed(null);
      } else if (action.equals("PROTEIN_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.PROTEIN_LIB).actionPerformed(null);
      } else if (action.equals("IPI_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.IPI_LIB).actionPerformed(null);
      } else if (action.equals("HOMO_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.HOMO_LIB).actionPerformed(null);
      } else if (action.equals("SNP_LIB")) {
         new LibraryTableAction(false, connHandler, LibraryTableAction.SNP_LIB).actionPerformed(null);
      } else if (action.equals("QTL_LIB")) {
         // Unlike the other libraries, this one is selected by table name instead of a
         // LibraryTableAction constant.
         new LibraryTableAction(false, connHandler, "Genebank.QTLS").actionPerformed(null);
      } else if (action.equals("GOFFA")) {
         // The GOFFA interface gets the pathway connection string first and then the main one.
         new createGeneOntologyInterface(getPathwayConnectString(), getConnStr(), false);
      } else if (action.equals("CHIP_LIB")) {
         new ChipLibraryTableAction(false, connHandler).actionPerformed(null);
      } else if (action.equals("TOX_LIB")) {
         new ToxPredLibTableAction(false, connHandler, "tox").actionPerformed(null);
      } else if (action.equals("PRED_LIB")) {
         new ToxPredLibTableAction(false, connHandler, "prediction").actionPerformed(null);
      } else if (action.equals("EDKB_LIB")) {
         Utils.openBrowser("http://kb.example/webstart/");
      } else if (action.equals("configconnectstrings")) {
         // On an SNPTrackDesk, the form also asks for the SNPTrack connection instead of the
         // keyMolNetServerURL field.
         if (promptForConfiguration(null, this instanceof SNPTrackDesk)) {
            JOptionPane.showMessageDialog(this, "You must restart the application for the changes to take effect.",
                                          "Restart Required", JOptionPane.INFORMATION_MESSAGE);
         }
      } else if (action.equals("about at")) {
         // The about text is HTML provided by HelpAction, shown read-only in a fixed 400×120 area.
         JEditorPane about_pane = new JEditorPane("text/html", HelpAction.getArrayTrackHtmlString());
         about_pane.setEditable(false);
         about_pane.setPreferredSize(new Dimension(400, 120));
         JOptionPane.showMessageDialog(this, about_pane, "About " + getTitle(), JOptionPane.PLAIN_MESSAGE, ImageIcons.getATIcon());
      } else if (action.equals("open quickstart manual snp")) {
         showHelpPage("snp_quickstart_manual.html", "SNPTrack Quick-Start Manual");
      } else if (action.equals("open sample data snp")) {
         showHelpPage("snp_sample_data.html", "SNPTrack Sample Data");
      } else if (action.equals("OPENFILE")) {
         // Starts in the folder used last; null on first use gives the chooser's default folder.
         JFileChooser file_dlg = new JFileChooser(getFileBrowsingDir());
         if (file_dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The parent folder is remembered so the next dialog of any caller using
            // getFileBrowsingDir() starts there.
            setFileBrowsingDir(file_dlg.getSelectedFile().getParentFile());
            try {
               // The chosen file is handed to the system's handler for its type rather than opened
               // by this program.
               BrowserLauncher.openURL(file_dlg.getSelectedFile().getAbsolutePath());
            } catch (IOException ioe) {
               JOptionPane.showMessageDialog(this, "The file could not be opened:\n" + ioe.getMessage(), "Open File",
                                             JOptionPane.INFORMATION_MESSAGE);
            }
         }
      } else if (action.equals("PRINT")) {
         printSelectedFrame();
      }
   }

   /** Shows a page of the helpdocs folder in a frame of the desktop. */
   private void showHelpPage(String page_name, String title) {
      try {
         // The resource is looked up from the class-path root, so page_name must name a file
         // inside the helpdocs folder.
         JEditorPane pane = new JEditorPane(getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/" + page_name));
         pane.setEditable(false);
         JScrollPane scroll = new JScrollPane(pane);
         scroll.setPreferredSize(new Dimension(600, 500));
         // The page opens in an internal frame through ToolsManager, not in a separate window.
         showComponentInFrame(scroll, title);
      } catch (IOException ioe) {
         JOptionPane.showMessageDialog(this, "The page could not be shown:\n" + ioe.getMessage(), title, JOptionPane.ERROR_MESSAGE);
      }
   }

   /** Prints the selected frame of the desktop, scaled down to fit one page. */
   private void printSelectedFrame() {
      // Before the UI runnable has run, desktopPane is null; that case is treated like having no
      // selected frame.
      JInternalFrame fr = desktopPane != null ? desktopPane.getSelectedFrame() : null;
      if (fr == null) {
         JOptionPane.showMessageDialog(this, "Select a window of the desktop to print.", "Print", JOptionPane.INFORMATION_MESSAGE);
         return;
      }
      // Only the frame's content is printed, without its title bar.
      final Component comp = fr.getContentPane();
      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setPrintable(new Printable() {
         public int print(Graphics g, PageFormat pf, int page_ix) {
            // Everything fits on one page, so every page index after 0 ends the job.
            if (page_ix > 0) return Printable.NO_SUCH_PAGE;
            Graphics2D g2 = (Graphics2D)g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
            // Example: a 1000×500 component on a 500×700 imageable area gives min(0.5, 1.4) = 0.5,
            // so it prints at half size. Small components are not enlarged because of the cap at
            // 1.0, and Math.max(1, …) avoids dividing by a zero size.
            double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / Math.max(1, comp.getWidth()),
                                                  pf.getImageableHeight() / Math.max(1, comp.getHeight())));
            g2.scale(scale, scale);
            // printAll paints the component and its children without needing it to be showing on
            // screen.
            comp.printAll(g2);
            return Printable.PAGE_EXISTS;
         }
      });
      // If the user cancels the print dialog, nothing is printed.
      if (pj.printDialog()) {
         try {
            pj.print();
         } catch (PrinterException pe) {
            JOptionPane.showMessageDialog(this, "Printing Error " + pe.getMessage(), "Printing Error", JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   /** Can be called from any thread; the tree is reloaded on the event dispatch thread. */
   public void postUpdateDatabaseContentsTree() {
      Runnable reload = new Runnable() {
         public void run() {
            // Must run on the event thread because it rebuilds a Swing tree; revalidate then
            // updates the layout.
            dbContentsTree.loadFromDatabase();
            dbContentsTree.revalidate();
         }
      };
      // On the event thread the reload runs immediately; from any other thread it is queued.
      if (SwingUtilities.isEventDispatchThread()) {
         reload.run();
      } else {
         SwingUtilities.invokeLater(reload);
      }
   }

   // ------------------------------------------------------------------ configuration and login

   /**
    * The connection form, prefilled with the current values; the entries are stored in the
    * preferences. Returns false only when the dialog is cancelled. OK with an empty main connection
    * leaves the preferences unchanged.
    */
   protected boolean promptForConfiguration(String msg, boolean for_snptrack) {
      // A null current value gives an empty field. The SNPTrack and keyMolNetServerURL fields are
      // both prefilled even though only one of them is shown.
      JTextArea main_conn_str_text = new JTextArea(connStr, 30, 20);
      JTextArea pathway_conn_str_text = new JTextArea(pathwayConnStr, 30, 20);
      JTextField pathart_server_url_text = new JTextField(pathartServerURL, 30);
      JTextField bioc_shared_loc_text = new JTextField(sharedBioCLocation, 30);
      JTextField keymolnet_server_url_text = new JTextField(keyMolNetServerURL, 30);
      JTextField ipa_url_text = new JTextField(ipaURL, 30);
      JTextArea snptrack_conn_str_text = new JTextArea(snptrackConnStr, 30, 20);

      JPanel panel = new JPanel(new BorderLayout());
      // Two columns, label then field; the number of rows follows the number of components added.
      JPanel form = new JPanel(new GridLayout(-1, 2));
      panel.add(form, BorderLayout.CENTER);
      form.add(new JLabel("<html><font color=red>Main Connection (reqd):</font></html>"));
      form.add(new JScrollPane(main_conn_str_text));
      form.add(new JLabel("Pathway Connection"));
      form.add(new JScrollPane(pathway_conn_str_text));
      form.add(new JLabel("Pathart Server URL:"));
      form.add(pathart_server_url_text);
      form.add(new JLabel("R/Bioconductor Location:"));
      form.add(bioc_shared_loc_text);
      form.add(new JLabel("Custom IPA URL:"));
      form.add(ipa_url_text);
      // For SNPTrack the keyMolNetServerURL field stays hidden, but it is still stored below with
      // its prefilled current value, so that setting does not change.
      if (for_snptrack) {
         form.add(new JLabel("<html><font color=red>SNPTrack Connection (reqd):</font></html>"));
         form.add(new JScrollPane(snptrack_conn_str_text));
      } else {
         form.add(new JLabel("KeyMolNet Server URL:"));
         form.add(keymolnet_server_url_text);
      }
      form.setPreferredSize(new Dimension(550, 450));
      if (msg != null) {
         panel.add(new JLabel(msg), BorderLayout.NORTH);
      }

      // A null parent centres the dialog on the screen, which works even before the main window
      // exists.
      int accept_option = JOptionPane.showOptionDialog(null, panel, "Enter Database Connection Information",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
      // Closing the window counts as cancel.
      if (accept_option != JOptionPane.OK_OPTION) {
         return false;
      }
      // connStr is overwritten before the emptiness check. OK with an empty entry therefore sets
      // connStr to "" in memory, while the preferences keep their old values.
      connStr = main_conn_str_text.getText().trim();
      if (connStr.length() == 0) {
         return true;
      }
      // The preference values set here reach the file only with storeUserPrefs() at the end.
      myUserMgr.setUserPref(MAIN_CONNECT_STRING_PROPERTY_NAME, connStr);
      // An empty pathway connection keeps using the main one.
      pathwayConnStr = storePref(PATHWAY_CONNECT_STRING_PROPERTY_NAME, pathway_conn_str_text.getText());
      // Mirrors the start-up fallback: without its own pathway string, the pathway connection uses
      // the main one.
      if (pathwayConnStr == null) pathwayConnStr = connStr;
      pathartServerURL = storePref(PATHART_SERVER_URL_PROPERTY_NAME, pathart_server_url_text.getText());
      ipaURL = storePref(IPA_URL_PROPERTY_NAME, ipa_url_text.getText());
      sharedBioCLocation = storePref(BIOC_SHARED_LOCATION_PROPERTY_NAME, bioc_shared_loc_text.getText());
      keyMolNetServerURL = storePref(KEYMOLNET_SERVER_URL_PROPERTY_NAME, keymolnet_server_url_text.getText());
      if (for_snptrack) {
         // Outside SNPTrack, snptrackConnStr and its preference are left untouched.
         snptrackConnStr = storePref(SNPTRACK_CONNECT_STRING_PROPERTY_NAME, snptrack_conn_str_text.getText());
      }
      // Writes every preference changed above in one store.
      myUserMgr.storeUserPrefs();
      return true;
   }

   /** Stores the trimmed text under key, or removes the key when it is empty; returns the value or null. */
   private String storePref(String key, String text) {
      // Example: "  x " stores "x"; "   " gives null.
      String val = text.trim().length() == 0 ? null : text.trim();
      myUserMgr.setUserPref(key, val);
      return val;
   }

   /**
    * The login dialog. Returns the entered id and password, or null when cancelled. A non-blank id
    * becomes the next default; the guest login is "demo".
    */
   protected Pair<String, String> promptGetUserLogin() {
      JPanel login_pnl = new JPanel(new BorderLayout());
      // Without a stored id the dialog offers "demo", which the constructor treats as the guest
      // login.
      String default_login_id = getUserPref(DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME, "demo");
      JLabel msg_lbl = new JLabel(
            "<html><body><font size=\"+1\" color=\"blue\">Click OK</font> to login as a guest,<p>Or enter a user id and password if you have them.</body></html>");
      Dimension pref_size = msg_lbl.getPreferredSize();
      // Doubles the label height and widens it by 10 pixels, so the two-line HTML message with its
      // border is not cut off.
      pref_size.height *= 2;
      pref_size.width += 10;
      msg_lbl.setPreferredSize(pref_size);
      msg_lbl.setBorder(new LineBorder(Color.BLACK, 2));
      login_pnl.add(msg_lbl, BorderLayout.NORTH);
      login_pnl.add(Box.createVerticalStrut(20), BorderLayout.CENTER);

      JTextField user_text = new JTextField(default_login_id, 10);
      JPasswordField pwd_text = new JPasswordField(10);
      // With the guest id prefilled, a single OK click logs in as guest. A remembered real id is
      // shown with an empty password field.
      if (default_login_id.equals("demo")) {
         pwd_text.setText("demo");
      }
      JPanel form = new JPanel(new GridLayout(-1, 2));
      form.add(new JLabel("User"));
      form.add(user_text);
      form.add(new JLabel("Password"));
      form.add(pwd_text);
      login_pnl.add(form, BorderLayout.SOUTH);

      // The buttons are the custom "OK" and "Cancel" options, so index 0 means OK. Cancel gives 1
      // and closing the window gives -1, and both return null.
      int accept_option = JOptionPane.showOptionDialog(null, login_pnl, "Login", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, new String[] { "OK", "Cancel" }, "OK");
      if (accept_option != 0) {
         return null;
      }
      String user_id = user_text.getText().trim();
      // A blank id is not remembered, so the previous default stays for the next start.
      if (user_id.length() > 0) {
         myUserMgr.setUserPref(DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME, user_id);
         myUserMgr.storeUserPrefs();
      }
      // The id is trimmed and the password is not; the constructor checks both for blankness.
      return Pair.make(user_id, new String(pwd_text.getPassword()));
   }

   /**
    * The schema description of the class-path resource NCTR/database/schema/&lt;schema&gt;.xml; without
    * it, the description is generated once from the database into the application folder (as the
    * schema browser does) and read from there. The schema is kept for getSchema().
    */
   protected Schema loadSchema(String schema_name) throws Exception {
      // A bundled description takes priority, so a file in the application folder is used only
      // when the class path has none.
      URL schema_url = ArrayTrackDesk.class.getClassLoader().getResource(
            "NCTR/database/schema/" + schema_name.toLowerCase() + ".xml");
      if (schema_url != null) {
         schema = new RuntimeXMLLoadedSchema(schema_url);
      } else {
         // Example: schema "ATV2" looks for "atv2.xml" in <user.home>/ArrayTrack.
         File schema_file = new File(getAppConfigDir(), schema_name.toLowerCase() + ".xml");
         // An existing file is reused as it is; deleting it makes the next start regenerate it
         // from the database.
         if (!schema_file.exists()) {
            // Creates the application folder on first use so the writer can create the file.
            schema_file.getParentFile().mkdirs();
            Writer w = new FileWriter(schema_file);
            try {
               new SchemaXMLGenerator().writeSchemaXML(w, new ConnectAbility(sharedConn, connStr), schema_name, true, null, null);
            } finally {
               // The writer is closed even when generation fails, so the exception reaches the
               // constructor's handlers.
               w.close();
            }
         }
         schema = new RuntimeXMLLoadedSchema(new BufferedReader(new FileReader(schema_file)));
      }
      return schema;
   }

   /** Null: every table gets the table manager's default options. */
   protected Map<String, String> getTableOptionsMap() {
      // A subclass overrides this to give the table manager options keyed by table.
      return null;
   }

   /**
    * Adds a row to arraytrackv2.standalone_user_history on its own thread; failures are ignored so
    * they never affect start-up. Developers' launches are not recorded.
    */
   protected void recordProgramLaunchAsync() {
      // Reads the resolved user, so it must run after the constructor has set the user name.
      if (isUserNctrDeveloper()) return;
      recordProgramLaunchStandaloneAsync("ArrayTrack");
   }

   public void recordProgramLaunchStandaloneAsync(final String module) {
      // The insert runs on its own thread, so a slow or unreachable database does not hold up
      // start-up.
      new Thread() {
         public void run() {
            try {
               // Uses its own new connection instead of the shared one, and closes it after the
               // commit.
               Connection con = getNewConnection();
               // Each value is bound as a parameter: the OS user, the desk user, the host name,
               // the launch time and the module name.
               PreparedStatement stmt = con.prepareStatement(
                     "INSERT INTO arraytrackv2.standalone_user_history " +
                     "(username_true, username_arraytrack, fq_hostname, run_datetime, moduleName) VALUES (?, ?, ?, ?, ?)");
               stmt.setString(1, System.getProperty("user.name"));
               stmt.setString(2, myUserMgr.getUserNameUpper());
               stmt.setString(3, InetAddress.getLocalHost().getCanonicalHostName());
               stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
               stmt.setString(5, module);
               stmt.executeUpdate();
               stmt.close();
               // An explicit commit keeps the row even on a connection that has auto-commit off.
               con.commit();
               con.close();
            } catch (Throwable e) {
            }
         }
      }.start();
   }

   // ------------------------------------------------------------------ connections

   /** The shared connection, or a new one (for the caller to close) with temporary connections only. */
   public Connection getConnection() throws SQLException {
      // With persistent connections the caller must not close the result; with temporary
      // connections only, it must. Code that serves both cases needs to check
      // getUseTemporaryConnectionsOnly().
      return useTemporaryConnectionsOnly ? getNewConnection() : sharedConn;
   }

   /** A new connection (auto-commit on, as callers that write in one transaction turn it off); the caller owns and closes it. */
   public Connection getNewConnection() throws SQLException {
      // Every call opens a separate session, so work done on it does not share a transaction with
      // sharedConn.
      return newConnection(connStr);
   }

   public Connection getNewPathwayConnection() throws SQLException {
      return newConnection(pathwayConnStr);
   }

   public Connection getNewMetabConnection() throws SQLException {
      return newConnection(metabConnStr);
   }

   private static Connection newConnection(String conn_str) throws SQLException {
      // DriverManager picks the registered driver that accepts the URL; a bad or empty URL throws
      // SQLException.
      Connection conn = DriverManager.getConnection(conn_str);
      if (conn instanceof OracleConnection) {
         ((OracleConnection)conn).setDefaultRowPrefetch(DEFAULT_FETCH_SIZE);
      }
      return conn;
   }

   /**
    * A connection for user/passwd on conn_str (a URL without login) that requires network
    * encryption and integrity checking, as needed for changing a password.
    */
   public Connection getNewSecureConnection(String user, String passwd, String conn_str) throws SQLException {
      // The login goes in the properties because conn_str carries none; the two REQUIRED settings
      // make the connection fail unless the server agrees to encryption and checksums.
      Properties props = new Properties();
      props.put("user", user);
      props.put("password", passwd);
      props.put("oracle.net.encryption_client", "REQUIRED");
      props.put("oracle.net.crypto_checksum_client", "REQUIRED");
      return DriverManager.getConnection(conn_str, props);
   }

   public Connection getSharedConnection() { return sharedConn; }
   public Connection getMetabConnection() throws SQLException { return sharedMetabConn; }
   public String getConnStr() { return connStr; }
   public String getPathwayConnectString() { return pathwayConnStr; }
   public String getSNPTrackConnectString() { return snptrackConnStr; }
   public String getPathartServerURL() { return pathartServerURL; }
   public String getKeyMolNetServerURL() { return keyMolNetServerURL; }
   public String getIpaURL() { return ipaURL; }
   public String getSharedBioCLocation() { return sharedBioCLocation; }
   public ConnectionHandler getConnectionHandler() { return connHandler; }
   public ConnectAbility getConnectAbility() { return connectAbility; }
   public boolean getUseTemporaryConnectionsOnly() { return useTemporaryConnectionsOnly; }
   public boolean isExternalDatabase() { return isExternalDatabase; }
   public boolean isExternalUserOfNctrDatabase() { return extUserOfNctrDatabase; }

   /** The shared R/BioC location, else the local installation, else null. */
   public String getBioCLocation() {
      // Order of preference: the configured shared location, then the local BioCInstaller home,
      // then null when neither exists.
      if (sharedBioCLocation != null) {
         return sharedBioCLocation;
      } else if (BioCInstaller.isLocalBioCInstalled()) {
         return BioCInstaller.getLocalBioCHome().getPath();
      }
      return null;
   }

   // ------------------------------------------------------------------ schema

   public Schema getSchema() { return schema; }
   public String getSchemaName() { return schemaName; }

   /** MAX(vnum) of the schema's SCHEMA_VERSION table, read once; null when it cannot be read. */
   public BigDecimal getSchemaVersion() {
      // The version is read at most once per session after a successful non-null read.
      if (schemaVersion == null) {
         Connection conn = null;
         try {
            // A short-lived connection is used even when the shared one exists, and the finally
            // block closes it.
            conn = getNewConnection();
            Statement stmt = conn.createStatement();
            // schemaName comes from the command line and is concatenated into the SQL as the owner
            // of SCHEMA_VERSION.
            ResultSet rs = stmt.executeQuery("SELECT MAX(vnum) FROM " + schemaName + ".SCHEMA_VERSION");
            // MAX without GROUP BY returns one row; for an empty table that row holds NULL, so
            // schemaVersion stays null and the query runs again next time.
            rs.next();
            schemaVersion = rs.getBigDecimal(1);
            // If the query throws, this close is skipped, but closing the connection in finally
            // releases the statement too.
            stmt.close();
         } catch (SQLException se) {
            System.err.println("Couldn't fetch schema version: " + se);
         } finally {
            if (conn != null) try { conn.close(); } catch (SQLException se) { System.err.println(se); }
         }
      }
      return schemaVersion;
   }

   public static boolean isSchemaVersionAtLeast(BigDecimal v) {
      // Needs an existing desk and a readable version, since compareTo is called on the cached
      // value. Example: a stored version of 3.2 and v = 3 gives true.
      return getSharedInstance().getSchemaVersion().compareTo(v) >= 0;
   }

   public static boolean isConnectionToUserSpecificSchema() {
      // True only after a login with an individual id in one of the two login modes.
      return userSpecificSchemaConnection;
   }

   /** The SDTM study tables live in schema SDTM. */
   public Func<String, String> getSDTMSchemaObjectNameQualifier() {
      return new Func<String, String>() {
         public String apply(String name) {
            // Example: "DM" becomes "SDTM.DM".
            return "SDTM." + name;
         }
      };
   }

   // ------------------------------------------------------------------ user and preferences

   public String getUserNameUpper() { return myUserMgr.getUserNameUpper(); }
   public boolean isReadOnlyUser() { return myUserMgr.getUserReadOnly(); }
   public boolean isUserNctrDeveloper() { return myUserMgr.isUserNctrDeveloper(); }
   public boolean isMetabUser() { return myUserMgr.isMetabUser(); }
   public String getUserPref(String key, String def) { return myUserMgr.getUserPref(key, def); }
   public void setUserPref(String key, String val) { myUserMgr.setUserPref(key, val); }
   public void storeUserPrefs() { myUserMgr.storeUserPrefs(); }

   /** &lt;user.home&gt;/&lt;app dir name&gt;, the folder of the preferences file. */
   public File getAppConfigDir() {
      // Without user.home, the folder is resolved under "\\".
      return new File(new File(System.getProperty("user.home", "\\")), appDirName);
   }

   public Platform getPlatform() {
      // Only the start of os.name is checked after lower-casing. For example, "Mac OS X" gives OSX
      // and "Windows 10" gives Windows, while every other name, such as "SunOS", gives Linux.
      String os = System.getProperty("os.name", "").toLowerCase();
      return os.startsWith("windows") ? Platform.Windows : (os.startsWith("mac") ? Platform.OSX : Platform.Linux);
   }

   // ------------------------------------------------------------------ permissions (ExpManager)

   public String getReadableExpIdsQuery() { return myExpMgr.getReadableExpIdsQuery(); }
   public String getUserParameterizedReadableExpIdsQuery() { return myExpMgr.getUserParameterizedReadableExpIdsQuery(); }
   public Map<String, Long> getExpIdsByNameEnablingGenelistCreation() throws SQLException { return myExpMgr.getExpIdsByNameEnablingGenelistCreation(); }
   public Map<String, Long> loadUpdateableExpIdsByName() throws SQLException { return myExpMgr.loadUpdateableExpIdsByName(); }
   /**
    * True only when the user holds the write privilege code on that experiment.
    */
   public boolean canUserUpdate(long exp_id) { return myExpMgr.checkUserHasPrivilege(exp_id, ExpManager.WRITE_PRIVCODE); }
   public boolean canUserManagePermissions(long exp_id) { return myExpMgr.checkUserHasPrivilege(exp_id, ExpManager.MANAGEPERMISSIONS_PRIVCODE); }
   public boolean canUserUpdateDataSet(DbDataSetId dset_id) { return myExpMgr.canUserUpdateDataSet(dset_id); }

   public boolean canUserCreateGenelists(long exp_id) {
      // Either the gene-list or the write privilege is enough to create gene lists.
      return myExpMgr.checkUserHasSomePrivInList(exp_id, Arrays.asList(ExpManager.GENELIST_PRIVCODE, ExpManager.WRITE_PRIVCODE));
   }

   public boolean canUserNormalizeAll(Collection<Long> exp_ids) {
      // Every experiment in the collection needs the normalize privilege; one lacking it makes the
      // result false.
      return myExpMgr.checkUserHasSomePrivilegeInListOnEachExp(exp_ids, Arrays.asList(ExpManager.NORMALIZE_PRIVCODE));
   }

   public void deleteHybOrComplain(long hyb_id) { myExpMgr.deleteHybOrComplain(hyb_id); }
   public void deleteRawDataSetOrComplain(long ard_id) { myExpMgr.deleteRawDataSetOrComplain(ard_id); }
   public void deleteNormDataSetOrComplain(long norm_id) { myExpMgr.deleteNormDataSetOrComplain(norm_id); }
   public void copyRawDataSetsAsync(Collection ard_ids) { myExpMgr.copyRawDataSetsAsync(ard_ids); }
   public long copyRawDataSet(long src_ard_id, String new_descr, boolean append_old_descr, long tgt_img_id, Connection conn) throws SQLException {
      return myExpMgr.copyRawDataSet(src_ard_id, new_descr, append_old_descr, tgt_img_id, conn);
   }
   public void copyRawDataSetsWithHybsToExpAsync(List ard_ids, long tgt_exp_id) { myExpMgr.copyRawDataSetsWithHybsToExpAsync(ard_ids, tgt_exp_id); }
   public void setRawDataSetsToCopy(List ard_ids) { myExpMgr.setRawDataSetsToCopy(ard_ids); }
   public List getRawDataSetsToCopy() { return myExpMgr.getRawDataSetsToCopy(); }
   public void setSigGeneListToCopy(List gl) { myExpMgr.setSigGeneListToCopy(gl); }
   public List getSigGeneListToCopy() { return myExpMgr.getSigGeneListToCopy(); }

   // ------------------------------------------------------------------ contents tree and desktop

   public JDesktopPane getDesktopPane() { return desktopPane; }
   public DatabaseContentsTree getDatabaseContentsTree() { return dbContentsTree; }
   public ArrayTrackTableManager getTableManager() { return tblMgr; }
   /**
    * Needs the contents tree, so it must not be called before the UI has been built.
    */
   public List<SigGeneList> getReadableGeneLists() { return dbContentsTree.getReadableGeneLists(); }

   /** From the contents tree; while the tree has not loaded them yet, from the database. */
   public Collection<Long> getUpdateableExpIds() {
      // The tree reports null until it has loaded its experiments; that is when the database query
      // is used instead.
      Collection<Long> exp_ids = dbContentsTree != null ? dbContentsTree.getUpdateableExpIds() : null;
      if (exp_ids == null) {
         try {
            exp_ids = loadUpdateableExpIdsByName().values();
         } catch (SQLException se) {
            System.err.println(se);
            // On a database error the caller gets an empty list instead of null, so it sees no
            // updateable experiments.
            exp_ids = new ArrayList<Long>();
         }
      }
      return exp_ids;
   }

   /**
    * Frames for viewers and panels are created by ToolsManager on the shared desktop.
    */
   public JInternalFrame showComponentInFrame(JComponent comp, String title) { return myToolsMgr.showComponentInFrame(comp, title); }

   // ------------------------------------------------------------------ files, options, caches

   /** A new temporary file in the temporary-files folder, deleted when the program ends. */
   public File createTempFile(String prefix) throws IOException {
      // File.createTempFile requires a prefix of at least three characters. A null suffix gives
      // ".tmp".
      File f = File.createTempFile(prefix, null, new File(getTempFileDir(false)));
      f.deleteOnExit();
      return f;
   }

   /** The temporary-files folder; with_trailing_separator lets callers append a file name. */
   public String getTempFileDir(boolean with_trailing_separator) {
      String dir = System.getProperty("java.io.tmpdir");
      // Example: "/tmp/" becomes "/tmp", and with_trailing_separator true then gives "/tmp/", so
      // the result never ends with a doubled separator.
      if (dir.endsWith(File.separator)) dir = dir.substring(0, dir.length() - 1);
      return with_trailing_separator ? dir + File.separator : dir;
   }

   /** The folder last used in a file dialog; null (the default folder) at first. */
   public File getFileBrowsingDir() { return fileBrowsingDir; }
   /**
    * Any dialog that stores its folder here changes where the next one opens.
    */
   public void setFileBrowsingDir(File dir) { fileBrowsingDir = dir; }

   public Map<String, Object> getWideDataViewerOpts() { return wideDataViewerOpts; }
   public void setWideDataViewerOpts(Map<String, Object> opts) { wideDataViewerOpts = opts; }

   /**
    * The session's lowess parameters: those set by the user, else the defaults of the lowess method
    * in table Normmethod (null when it has none).
    */
   public List<ParamDescr> getDefaultLowessParams() throws SQLException, ParseException {
      if (defaultLowessParams == null) {
         // Reads through getConnection(), so with temporary connections only this uses a new
         // connection instead of the shared one.
         PreparedStatement ps = getConnection().prepareStatement("SELECT params FROM Normmethod WHERE javaClassname = ?");
         try {
            ps.setString(1, "LowessNormalizer");
            ResultSet rs = ps.executeQuery();
            // When no row or no params text exists, the field stays null and the next call queries
            // again.
            if (rs.next() && rs.getString(1) != null) {
               defaultLowessParams = ParamEntryPanel.paramDescriptionsFromString(rs.getString(1));
            }
         } finally {
            ps.close();
         }
      }
      return defaultLowessParams;
   }

   /**
    * Values set here replace the database defaults for the rest of the session; setting null makes
    * the next get reload them.
    */
   public void setDefaultLowessParams(List<ParamDescr> params) { defaultLowessParams = params; }

   /**
    * Null when the array type has not been cached in this session.
    */
   public ArrayTypeData getCachedArrayTypeDataIfAvailable(String array_type) { return arrayTypeDataCache.get(array_type); }
   public void cacheArrayTypeData(ArrayTypeData atd) { arrayTypeDataCache.put(atd.arrayTypeName(), atd); }

   // ------------------------------------------------------------------ viewers and analyses (ToolsManager)

   public void registerViewer(IArrayDataView vwr, JInternalFrame fr) { myToolsMgr.registerViewer(vwr, fr); }
   public List<IArrayDataView> getOpenArrayDataViewers(String array_type) { return myToolsMgr.getOpenArrayDataViewers(array_type); }
   public void selectSpotsInArrayDataViewers(Set<Long> spot_ids, String array_type, Object exclude_view) { myToolsMgr.selectSpotsInArrayDataViewers(spot_ids, array_type, exclude_view); }
   public void doGeneSearchInArrayDataViewer(IArrayDataView vwr) { myToolsMgr.doGeneSearchInArrayDataViewer(vwr); }
   public List showScatterPlotsForData(ArrayData[] a, String plot_style) { return myToolsMgr.showScatterPlotsForData(a, plot_style); }
   public List showVirtualArrayImagesForData(ArrayData[] a) { return myToolsMgr.showVirtualArrayImagesForData(a); }
   public void showRankIntensityPlotsForData(ArrayData[] a) { myToolsMgr.showRankIntensityPlotsForData(a); }
   public void showCrossDataSetScatterPlot(ArrayData[] a) { myToolsMgr.showCrossDataSetScatterPlot(a); }
   public void showPValuePlotsForData(ArrayData[] a) { myToolsMgr.showPValuePlotsForData(a); }
   public void showQualityControlPanelsForRawDataSets(List ids, boolean chk) { myToolsMgr.showQualityControlPanelsForRawDataSets(ids, chk); }
   public void showQualityFilteringPanelsForRawDataSets(List ids) { myToolsMgr.showQualityFilteringPanelsForRawDataSets(ids); }
   public void showSpotDataSpreadsheet(List dset_ids, Set spot_ids) throws SQLException, MixedArrayTypesException { myToolsMgr.showSpotDataSpreadsheet(dset_ids, spot_ids); }
   public void showWideDataViewer(List<DbDataSetDescr> d) { myToolsMgr.showWideDataViewer(d); }
   public void doHCA() { myToolsMgr.doHCA(); }
   public void doHCA(URL u) { myToolsMgr.doHCA(u); }
   public void doHCA(File f, int r, int[] c) { myToolsMgr.doHCA(f, r, c); }
   public void doHCA(File f, int r, int[] c, List<List<String>> g) { myToolsMgr.doHCA(f, r, c, g); }
   public void doPCA() { myToolsMgr.doPCA(); }
   public void doPCA(URL u) { myToolsMgr.doPCA(u); }
   /**
    * Passes no data set descriptions, unlike the five-argument variant.
    */
   public void doPCA(File f, int r, int[] c) { myToolsMgr.doPCA(f, r, c, null); }
   public void doPCA(File f, int r, int[] c, List<List<String>> g, List<DbDataSetDescr> d) { myToolsMgr.doPCA(f, r, c, g, d); }
   public void doKmeans() { myToolsMgr.doKmeans(); }
   public void doKmeans(URL u) { myToolsMgr.doKmeans(u); }
   public void doKmeans(File f, int r, int[] c, List<List<String>> g, DataObjForKmeansBarchart b) { myToolsMgr.doKmeans(f, r, c, g, b); }
   public void doSVM() { myToolsMgr.doSVM(); }
   public void doSVM(File f, int r, int[] c) { myToolsMgr.doSVM(f, r, c); }
   public void doCmd(File f, int r, int[] c, DataObjForKmeansBarchart b, List<DbDataSetDescr> d, String cmd) { myToolsMgr.doCmd(f, r, c, b, d, cmd); }
   public void doTTest(List<DbDataSetDescr> d, boolean prompt) { myToolsMgr.doTTest(d, prompt); }
   public void doTwowayANOVA(List<DbDataSetDescr> d) { myToolsMgr.doTwowayANOVA(d); }

   // ------------------------------------------------------------------ data import and export (DataIOManager)

   public void letUserChooseDataSetsAsync(String title, String msg, int ch_req, boolean coords, boolean bg, boolean gene, boolean pval,
                                          String ch1, String ch2, int src_types, DataSetsLoadingListener l) {
      // The chosen data sets are delivered to the listener rather than returned, since the loading
      // is asynchronous.
      myDataIOMgr.letUserChooseDataSetsAsync(title, msg, ch_req, coords, bg, gene, pval, ch1, ch2, src_types, l);
   }
   public void importDataDoCmd(String cmd) { myDataIOMgr.importDataDoCmd(cmd); }
   public void userExportWideDataDoCmd(List<DbDataSetDescr> d, String cmd) { myDataIOMgr.userExportWideDataDoCmd(d, cmd); }
   public void userExportWideData(List<DbDataSetDescr> d) { myDataIOMgr.userExportWideData(d); }
   public void userExportWideDataToJMP(List<DbDataSetDescr> d) { myDataIOMgr.userExportWideDataToJMP(d); }
   public void userExportDataToDrugMetrix(List<DbDataSetDescr> d) { myDataIOMgr.userExportDataToDrugMetrix(d); }
   public void userExportRecordsToXMLAsync(TableEdit te) { myDataIOMgr.userExportRecordsToXMLAsync(te); }

   // ------------------------------------------------------------------ start

   /** The splash goes away once the constructor returns; the window appears from the event thread. */
   public static void main(String[] args) throws Exception {
      // The splash is shown before construction, because connecting and the login dialog can take
      // a while.
      final Window splash_win = Utils.showModelessMessageWindow(null, "Starting ArrayTrack ...");
      // Returns after the login and connection steps, while the window itself is built later on
      // the event thread; on a start-up failure it returns without queuing the window.
      new ArrayTrackDesk(args, splash_win);
      // Disposed whether start-up succeeded or failed, because the constructor handles its own
      // errors.
      splash_win.dispose();
   }
}
