/*
 * Creates and runs the main desktop window for the SNP application. The constructor reads
 * command-line arguments to pick one of three connection modes: saved external-database
 * preferences, an interactive login loop that builds a thin-driver URL, or connection strings
 * passed in directly. It then opens shared connections, loads the schema, wires filtering and the
 * sub-managers, and schedules building of the window on the event dispatch thread. Static fields
 * hold the desk instance and the shared PLink converter location, which getPLinkCLocation prefers
 * over a local install. Closing the window saves the tree state when possible, closes the shared
 * connection and exits the process.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.SNP.SNP_DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.SNP.SNP_Installer;
import NCTR.app.arraytrack.vs2.SNP.User;
import NCTR.app.arraytrack.vs2.deskSubMgr.DataIOManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.ExpManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.ToolsManager;
import NCTR.app.arraytrack.vs2.deskSubMgr.UserManager;
import NCTR.database.ConnectAbility;
import NCTR.database.TableEdit;
import NCTR.database.schema.CrossTableEditFilteringHandler;
import NCTR.database.schema.Schema;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class SNPTrackDesk extends ArrayTrackDesk implements ActionListener {

   /**
    * Preference key under which the external-database mode reads the shared PLink converter
    * location.
    */
   private static final String PLINKC_SHARED_LOCATION_PROPERTY_NAME = "plink covertor location"; 

   private static final String SNPAPP_DIR_NAME = "SNPTrack";
   public static String LOCAL_PLINKC_PARENT_DIR_PROPERTY_NAME =  "local plinkc parent dir";

   /**
    * Both instance fields are set to the same object in the constructor. They stay null until a
    * desk has been constructed.
    */
   protected static SNPTrackDesk atDeskInstance = null;
   protected static SNPTrackDesk snpDeskInstance = null;

   /**
    * Created in createSplitPane, which runs inside the invokeLater block, so it is null before
    * that. The menu bar, the close handler and postUpdateDatabaseContentsTree all depend on it
    * being built first.
    */
   private SNP_DatabaseContentsTree snp_dbContentsTree;
   private User stDeskUser;
   /**
    * Null means no shared converter location is configured. The constructor sets it from
    * preferences or arguments and maps a "none" argument to null.
    */
   protected static String sharedPLinkCLocation = null;

   
  /**
   * args1[0] is the schema name and args1[1] selects the connection mode. The splash window is
   * hidden while the login dialog is up and shown again while a connection is being tested.
   */
  public SNPTrackDesk(final String[] args1, Window splash_win) {
      super(SNPAPP_DIR_NAME);
      setIconImage(ImageIcons.getATIcon().getImage());
      // The instance is published before any dialog can appear, so static lookups of the desk work
      // from here on.
      atDeskInstance = this;
      snpDeskInstance = this;

      // Set before any menu bar is installed so that on macOS the menus go to the screen menu bar.
      // Other platforms ignore the property.
      System.setProperty("apple.laf.useScreenMenuBar", "true");

          stDeskUser = new User();

        String userNameUpper = System.getProperty("user.name").toUpperCase();

      // Starts as true. Every mode below that gets as far as building the UI overwrites it, and
      // the final value is handed to the user manager later on.
      boolean isReadOnlyUser = true;
      
      myUserMgr = new UserManager(userNameUpper, isReadOnlyUser, getAppConfigDir());
      myUserMgr.loadUserPrefs();
      myExpMgr = new ExpManager(this);

      String vers = "";
      String this_version = "3.5.0";
      String version_placeholder = "@version@";

      // While the version literal still equals the placeholder token, vers stays empty. Otherwise
      // it becomes, for example, "v.3.5.0".
      if (!this_version.equals(version_placeholder)) {
         vers = "v." + this_version;
      }
      

      // This listener only shows a reminder. The shutdown itself is done by the window listener
      // registered further down, which also reacts to windowClosing.
      addWindowListener(
            new WindowListener() {

               public void windowActivated(WindowEvent e) {
               }

                  public void windowClosed(WindowEvent e) {
                  }

                  public void windowClosing(WindowEvent e) {
                  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please close all SNPTrack related windows including gPlink and Haploview windows!", "Close SNPTrack", JOptionPane.PLAIN_MESSAGE);
                  }

                  public void windowDeactivated(WindowEvent e) {
                  }

                  public void windowDeiconified(WindowEvent e) {
                  }

                  public void windowIconified(WindowEvent e) {
                  }

                  public void windowOpened(WindowEvent e) {
                  }
                });




	   try {

         // Loads the Oracle JDBC driver so that DriverManager can resolve jdbc:oracle URLs. If the
         // class is missing, control reaches the Throwable handler and no window is built.
         Class.forName("oracle.jdbc.OracleDriver");
            
         String[] args = args1;
         // Both args[0] and args[1] must exist. A shorter array throws an index exception, which
         // the Throwable handler prints before the constructor returns.
         schemaName = args[0].trim();
if (args[1].toLowerCase().equals("-use-external-database")) {

   isExternalDatabase = true;            
   // When a main connect string was saved, the remaining settings come from preferences, and the
   // pathway string falls back to the main one. Without a saved string the configuration dialog
   // opens, and cancelling it exits.
   connStr = getUserPref(MAIN_CONNECT_STRING_PROPERTY_NAME, null);
   if (connStr != null) {
      pathwayConnStr = getUserPref(PATHWAY_CONNECT_STRING_PROPERTY_NAME,connStr);
      pathartServerURL = getUserPref(PATHART_SERVER_URL_PROPERTY_NAME,null);
      sharedBioCLocation = getUserPref(BIOC_SHARED_LOCATION_PROPERTY_NAME,null);
      sharedPLinkCLocation = getUserPref(PLINKC_SHARED_LOCATION_PROPERTY_NAME,null);
      keyMolNetServerURL = getUserPref(KEYMOLNET_SERVER_URL_PROPERTY_NAME,null);
      ipaURL = getUserPref(IPA_URL_PROPERTY_NAME,null);
      snptrackConnStr = getUserPref(SNPTRACK_CONNECT_STRING_PROPERTY_NAME,null);
   } else {
      boolean success = promptForConfiguration(null, true);
      if (!success) {
         System.exit(0);
      }
   }
   isReadOnlyUser = false;
   userDirTableName = null;
   useTemporaryConnectionsOnly = false;
			
} else {



   String title;
    
   // Both "ext" and "prompt-for-connection" lead to the same login loop. They differ in how the
   // tail of the connect descriptor is obtained and in which optional services are enabled.
   if 	(args[1].toLowerCase().equals("ext") || 
   args[1].toLowerCase().equals("prompt-for-connection")) {
         
      extUserOfNctrDatabase = args[1].toLowerCase().equals("ext");

      String conn_str_tail;
               
      if (extUserOfNctrDatabase) {
         // When a host and port are given in args[2] and args[3], they become the first hop of a
         // source-routed address list. Otherwise a fixed first address is used.
         if (args.length > 3) {
            String ora_connmgr_host = args[2];
            String ora_connmgr_port = args[3];
            conn_str_tail = 
                  "(description=(address_list=" +
                          "(address=(protocol=tcp)(host=" + ora_connmgr_host + ")(port=" + ora_connmgr_port + "))" +
                          "(address=(protocol=tcp)" +
                                  "(host=dbserver.example)(port=1528)))" + 
                                  "(source_route=yes)" +
                                  "(connect_data=(sid=sciprod)))";                	
         } else {
            conn_str_tail = 
                  "(description=(address_list=(address=(protocol=tcp)" +
                  "(host=dbgateway.example)(port=1610))" +
                  "(address=(protocol=tcp)" +
                          "(host=dbserver.example)(port=1528)))" + 
                          "(source_route=yes)" +
                          "(connect_data=(sid=sciprod)))";
         }
         
         // The "ext" user gets no shared converter and no external service URLs. It also uses
         // temporary connections only and a fixed user directory table reached over a database
         // link.
         sharedBioCLocation = null;
         sharedPLinkCLocation = null;
         useTemporaryConnectionsOnly = true;
         userDirTableName = "userdir@userdir_link";
         pathartServerURL = null;
         keyMolNetServerURL = null;
         
			} else {
         isExternalDatabase = true;
         
         // args[2] is skipped and args[3] is the descriptor tail. Optional values follow in a
         // fixed order: BioC location, PLink location, pathart URL and KeyMolNet URL, each set to
         // null when missing or "none". Example:
         // {"S","prompt-for-connection","x","T","none","/opt/p"} gives tail "T", BioC null, PLink
         // "/opt/p" and both URLs null.
         int arg_ix = 3;
         conn_str_tail = args[arg_ix++];
         sharedBioCLocation = args.length > arg_ix ? args[arg_ix++] : null;
        	
         if (sharedBioCLocation != null && sharedBioCLocation.equalsIgnoreCase("none"))
         {
            sharedBioCLocation = null;
         }

         sharedPLinkCLocation = args.length > arg_ix ? args[arg_ix++] : null;
         if (sharedPLinkCLocation != null && sharedPLinkCLocation.equalsIgnoreCase("none"))
         {
            sharedPLinkCLocation = null;
         }
         Utils.println_debug("1)sharedPLinkCLocation=" + sharedPLinkCLocation);
         pathartServerURL = args.length > arg_ix ? args[arg_ix++] : null;
         if (pathartServerURL != null && pathartServerURL.equalsIgnoreCase("none"))
         {
            pathartServerURL = null;
         }
         keyMolNetServerURL = args.length > arg_ix ? args[arg_ix++] : null;
         if (keyMolNetServerURL != null && keyMolNetServerURL.equalsIgnoreCase("none"))
         {
            keyMolNetServerURL = null;
         }
                	
         useTemporaryConnectionsOnly = false;
         userDirTableName = null;
			}
         
      // The loop repeats until a test connection succeeds. Each failure path uses continue, and
      // cancelling the login dialog exits the process.
      while (true) {
       
         if (splash_win != null) {
         // The splash is hidden so that it cannot cover the login dialog.
         splash_win.setVisible(false); }
         
          Pair<String, String> up = promptGetUserLogin();
          if (up == null) {
             System.exit(0);
          } else if ((up.fst().trim().length() == 0) || up.fst().equalsIgnoreCase("demo")) { 
              // an empty or demo login is only allowed as the anonymous read-only user outside the network
              if (extUserOfNctrDatabase) {
                 // An empty or "demo" login in "ext" mode is swapped for a fixed read-only account
                 // shown as ANONYMOUS. That name later disables the Database menu and skips saving
                 // the tree at close.
                 up = Pair.make("arraytrackro", "<readonly-password>");
                 userNameUpper = "ANONYMOUS";
                 isReadOnlyUser = true;
              } else {
                 continue;
             
              }
           } else {
              userNameUpper = up.fst().toUpperCase();
              isReadOnlyUser = false;

              // A login name without a password is rejected and the prompt repeats.
              if (up.snd().trim().length() == 0) {
                  JOptionPane.showMessageDialog(this, "The password is required.", "Login Failed", JOptionPane.INFORMATION_MESSAGE);
                  continue;
              }
           }

          // Builds jdbc:oracle:thin:user/password@tail. For example, user "u", password "p" and
          // tail "T" give "jdbc:oracle:thin:u/p@T". The same URL then serves the main, pathway and
          // SNP connections.
          String db_url = "jdbc:oracle:thin:" + up.fst() + "/" + up.snd() + "@" + conn_str_tail;

          connStr = db_url;
          pathwayConnStr = db_url;
          snptrackConnStr = db_url;

          try {
          
            if (splash_win != null) {
            splash_win.setVisible(true); }
          
            // Only checks that the credentials work. The connections the desk uses are opened
            // after the mode branches.
            DriverManager.getConnection(db_url);
          } catch (SQLException se) {
            JOptionPane.showMessageDialog(this, "There was an error connecting to the database.\n" + se.getMessage(), "Could Not Connect", 
            JOptionPane.INFORMATION_MESSAGE);
            continue;
          }
        		  		  
          setTitle("SNPTrack " + (extUserOfNctrDatabase ? " - Non-FDA network, " : ", ")+ userNameUpper);
                  
          break;
      }
        		  
  }
  else if (args[1].startsWith("jdbc:")) {  

      // All eight values from index 1 are required, in a fixed order: main, pathway and SNP
      // connect strings, pathart URL, BioC, PLink, KeyMolNet and the user directory table. A
      // shorter array throws into the Throwable handler. Every value except the main and pathway
      // strings turns into null when given as "none".
      int arg_ix = 1;
      connStr = args[arg_ix++];
      pathwayConnStr = args[arg_ix++];
      snptrackConnStr = args[arg_ix++];
      if (snptrackConnStr.equalsIgnoreCase("none")) {
         snptrackConnStr = null;
      } 
      pathartServerURL = args[arg_ix++];
      if (pathartServerURL.equalsIgnoreCase("none")) 
      {
         pathartServerURL = null;
      }

         // Prints the BioC argument that is read next.
         Utils.println_debug("args["+arg_ix+"]="+args[arg_ix]);
      
      sharedBioCLocation = args[arg_ix++];
        				
      if (sharedBioCLocation.equalsIgnoreCase("none")) 
      {
         sharedBioCLocation = null;
      }
                
      sharedPLinkCLocation = args[arg_ix++];

      Utils.println_debug("2)sharedPLinkCLocation=" + sharedPLinkCLocation);
                
      if (sharedPLinkCLocation.equalsIgnoreCase("none")) 
      {
         sharedPLinkCLocation = null;
      }

      keyMolNetServerURL = args[arg_ix++];
        				
      if (keyMolNetServerURL.equalsIgnoreCase("none")) 
      {
         keyMolNetServerURL = null;
      }

      userDirTableName = args[arg_ix++];
        				
      if (userDirTableName.equalsIgnoreCase("none")) 
      {
         userDirTableName = null;
      }
        				
      title = "SNPTrack  - FDA network"; 
              
      // An optional last argument "tmp_conns_only" turns on temporary connections. Any other value
      // is used as the window title instead.
      if (args.length > arg_ix) {
         String arg = args[arg_ix++];

         if (arg.equals("tmp_conns_only")) {
            useTemporaryConnectionsOnly = true;
         }
         else {
            useTemporaryConnectionsOnly = false;
            title = arg;
         }					    
      } else {
         useTemporaryConnectionsOnly = false;
      }
        				
          isReadOnlyUser = false;
        		  
          setTitle(title);
        			  
  }  else {
          // Reached when args[1] matches no known form. The Throwable handler prints the
          // exception, and the constructor returns without building a window.
          throw new IllegalArgumentException("No connection method recognized in command line arguments.");
  }
}

         // With temporary connections only, set either by an "ext" login or by tmp_conns_only, no
         // shared connections are opened here.
         if (! useTemporaryConnectionsOnly) {
         sharedConn = getNewConnection();
         sharedPathwayConn = getNewPathwayConnection();

         // The metabolomics connection is opened only when its connect string is non-empty.
         if (metabConnStr != null && metabConnStr.length() > 0) {
         sharedMetabConn = getNewMetabConnection(); }
        		
      }

      // Called after the connection settings are final, because the logging thread opens its own
      // connection through getNewConnection.
      recordProgramLaunchAsync();

      final Schema schema = loadSchema(schemaName);
      
         Utils.println_debug("schemaName=" + schemaName);

      // From here on, every TableEdit that gets created receives drag-and-drop filtering across
      // the tables of this schema, through the creation listener.
      final CrossTableEditFilteringHandler cross_filtering_handler =
         new CrossTableEditFilteringHandler(schema, null);

      TableEdit.addCreationListener(new TableEdit.CreationListener() {
         public void tableEditCreated(TableEdit.CreationEvent tece) {
            cross_filtering_handler.setupDragAndDropFiltering(tece.getTableEdit());
         }
      });

      connectAbility = new ConnectAbility(sharedConn, connStr);

      // useTemporaryConnectionsOnly is passed as both of the last two arguments.
      connHandler = new ConnectionHandler(sharedConn, sharedPathwayConn, null, schemaName, connStr, pathwayConnStr, null, pathartServerURL, userDirTableName, useTemporaryConnectionsOnly, useTemporaryConnectionsOnly);

      // Disposes the frame and saves the tree state, but only for non-anonymous users and only
      // when the tree was fully loaded. It then closes the shared connection. The exit with status
      // 0 happens even if saving or closing throws.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent we) {
            try {
               dispose();

               if ((!myUserMgr.getUserNameUpper().equals("ANONYMOUS")) 
                     && snp_dbContentsTree.getTreeStateWasFullyLoaded()) {
                  snp_dbContentsTree.storeTreeStateToDatabase();
               }

               if (sharedConn != null) { sharedConn.close(); }
            } catch (Exception e) {
               e.printStackTrace();
               System.err.println(e);
            }

            System.exit(0);
         }
      });

      tblMgr = new ArrayTrackTableManager(schema, connectAbility, true,
            getTableOptionsMap());

      WideDataSQLFactory.getDefaultViewerOptions();

      // The user manager was created with the upper-cased OS user name and read-only set to true.
      // This sets it to the login name and mode chosen above, which createMenuBar reads later.
      myUserMgr.setUserNameUpper(userNameUpper);
      myUserMgr.setUserReadOnly(isReadOnlyUser);
      myDataIOMgr = new DataIOManager(this, connectAbility);
      myToolsMgr = new ToolsManager(this, connectAbility);

      // The window is built on the event dispatch thread. desktopPane must exist before
      // createSplitPane adds it. createSplitPane must run before createMenuBar, which hands the
      // tree it creates to the "create exp" menu item.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {

            desktopPane = new JDesktopPane();
            desktopPane.setBackground(new Color(153,153,204));
            tblMgr.setDesktopPane(desktopPane);
            // The table chooser popup is enabled only when persistent connections are in use and
            // the user is an internal developer.
            tblMgr.setTableChooserPopupEnabled(
                       (!useTemporaryConnectionsOnly) && 
                              isUserNctrDeveloper());
            setIconImage(ImageIcons.getNCTRIcon().getImage());
            setContentPane(createSplitPane());
            setJMenuBar(createMenuBar());

            Dimension screen_size =
               Toolkit.getDefaultToolkit().getScreenSize();
            setBounds(0, 0, screen_size.width, screen_size.height);
            setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);


            setVisible(true);

            Utils.println_debug("sharedBioCLocation=" + sharedBioCLocation + ",sharedPLinkCLocation=" + sharedPLinkCLocation);

  // install PLink converter locally when no shared copy exists, otherwise update an outdated local copy
  if (sharedPLinkCLocation != null || SNP_Installer.isLocalPLinkCInstalled()) {
          
            if (SNP_Installer.isLocalPLinkCOutdated())  {   
               SNP_Installer.launchPLinkCUpdater();
            }
         } else {  
         SNP_Installer.launchPLinkCInstaller();
      }
         }
      }); 
        		  
   } catch (SQLException se) {        
		  // An SQLException during setup, for example from opening connections or loading the
		  // schema, lands here. In external-database mode the configuration dialog reopens with
		  // the error, the user is asked to restart if it was saved, and the application exits
		  // either way. In the other modes the trace is printed and no window is built.
		  if (isExternalDatabase) {
         boolean success = promptForConfiguration("Error trying to connect to the database: " + se.getMessage(), true);
         if (success) {
         JOptionPane.showMessageDialog(this, 
                                "You must restart the application for the changes to take effect.\n" +
                                "Click OK to quit the application.", 
                                "Restart Required", JOptionPane.INFORMATION_MESSAGE);
         }
         System.exit(0);
		  } else {
        se.printStackTrace();
		  }
   } catch (Throwable t) {
      // Any other failure, such as bad arguments or a missing driver, is printed and the
      // constructor returns.
      t.printStackTrace();
              return;
         }
        
  }
	
  /**
   * Builds the Database, Library and Help menus. Most items send their command string to this
   * desk's action handling. The "create exp" item goes to the contents tree and "library" goes to
   * a HelpAction, so createSplitPane must have run first. For the ANONYMOUS user the whole
   * Database menu is disabled.
   */
  protected javax.swing.JMenuBar createMenuBar() {
     JMenuBar menuBar = new JMenuBar();
     JMenu dbMenu = new JMenu("Database");
     JMenu libMenu = new JMenu("Library");
     JMenu helpMenu = new JMenu("Help");		


     if (myUserMgr.getUserNameUpper().equals("ANONYMOUS")) 
      {
            dbMenu.setEnabled(false);
         }

      menuBar.add(dbMenu);
      menuBar.add(libMenu);
      menuBar.add(helpMenu);        
        	
     JMenuItem openFileItem  = new JMenuItem ("Open");
     openFileItem.setActionCommand("OPENFILE");
     openFileItem.addActionListener(this);
        	
     JMenuItem printItem  = new JMenuItem ("Print");
     printItem.setActionCommand("PRINT");
     printItem.addActionListener(this);
 
  // will be handled in snp_dbContentsTree
  JMenuItem new_exp_mi = new JMenuItem("Create a New Experiment", ImageIcons.getCreateNewDocumentIcon());
  new_exp_mi.setActionCommand("create exp");
  new_exp_mi.addActionListener(snp_dbContentsTree);   
  dbMenu.add(new_exp_mi);
 
 
        // The connection configuration item appears only in external-database mode, matching the
        // preference-based setup in the constructor.
        if (isExternalDatabase) {
           JMenuItem config_connect_strings_mi = new JMenuItem("Configure connections...");
           config_connect_strings_mi.setActionCommand("configconnectstrings");
           config_connect_strings_mi.addActionListener(this);
           dbMenu.add(config_connect_strings_mi);
        }


      JMenuItem idItem  = new JMenuItem ("ID Converter", ImageIcons.getIdConverterIcon());
      idItem.setActionCommand("ID_CONVERTER");
      idItem.addActionListener(this);

      JMenuItem glItem  = new JMenuItem ("Gene Library", ImageIcons.getGeneIcon());
      glItem.setActionCommand("GENE_LIB");
      glItem.addActionListener(this);

      JMenuItem pwlItem  = new JMenuItem ("Pathway Library", ImageIcons.getPathwayIcon());
      pwlItem.setActionCommand("PATHWAY_LIB");
      pwlItem.addActionListener(this);

      JMenuItem ptlItem  = new JMenuItem ("Protein Library", ImageIcons.getProteinIcon());
      ptlItem.setActionCommand("PROTEIN_LIB");
      ptlItem.addActionListener(this);

      JMenuItem ipiItem  = new JMenuItem ("IPI Library", ImageIcons.getIpiIcon());
      ipiItem.setActionCommand("IPI_LIB");
      ipiItem.addActionListener(this);

      JMenuItem homoItem  = new JMenuItem ("Orthologene Library", ImageIcons.getHomoIcon());
      homoItem.setActionCommand("HOMO_LIB");
      homoItem.addActionListener(this);

      JMenuItem goffaItem  = new JMenuItem ("GOFFA Library", ImageIcons.getGOFFAIcon());
      goffaItem.setActionCommand("GOFFA");
      goffaItem.addActionListener(this);

      JMenuItem chiplItem  = new JMenuItem ("Chip Library", ImageIcons.getChipCompIcon());
      chiplItem.setActionCommand("CHIP_LIB");
      chiplItem.addActionListener(this);

      JMenuItem toxlItem  = new JMenuItem ("Toxicant Library", ImageIcons.getToxLibIcon());
      toxlItem.setActionCommand("TOX_LIB");
      toxlItem.addActionListener(this);	
		
      // The prediction item reuses the toxicant library icon.
      JMenuItem predItem = new JMenuItem("Prediction Library", ImageIcons.getToxLibIcon());
      predItem.setActionCommand("PRED_LIB");
      predItem.addActionListener(this);

      JMenuItem edkblItem = new JMenuItem("EDKB Library", ImageIcons.getEDKBLibIcon());
      edkblItem.setActionCommand("EDKB_LIB");
      edkblItem.addActionListener(this);

      JMenuItem snpItem = new JMenuItem("SNP Library", ImageIcons.getSNPLibIcon());
      snpItem.setActionCommand("SNP_LIB");
      snpItem.addActionListener(this);

      JMenuItem qtlItem = new JMenuItem("QTL Library", ImageIcons.getQTLLibIcon());
      qtlItem.setActionCommand("QTL_LIB");
      qtlItem.addActionListener(this);

      libMenu.add(idItem);
      libMenu.add(glItem);
      libMenu.add(pwlItem);
      libMenu.add(ptlItem);
      libMenu.add(ipiItem);
      libMenu.add(homoItem);
      libMenu.add(goffaItem);
      libMenu.add(chiplItem);
      libMenu.add(toxlItem);
   	
      // the prediction library is only offered to one user
      if (myUserMgr.getUserNameUpper().equals("PREDUSER")) {
               libMenu.add(predItem);
            }
      libMenu.add(edkblItem);
      libMenu.add(snpItem);
      libMenu.add(qtlItem);
        	
        	
      // This HelpAction handles only the About Library item. The other Help items use this desk as
      // their listener.
      HelpAction help = new HelpAction("Help");
      JMenuItem about_at_mi  = new JMenuItem ("About SNPTrack");
        	
      about_at_mi.setActionCommand("about at");
      about_at_mi.addActionListener(this);

      JMenuItem libItem = new JMenuItem("About Library");
      libItem.setActionCommand("library");
      libItem.addActionListener(help);


      JMenuItem quick_manual_mi  = new JMenuItem ("Open Quick-Start Manual");
      quick_manual_mi.setActionCommand("open quickstart manual snp");
      quick_manual_mi.addActionListener(this);
		
      JMenuItem sampledata_mi  = new JMenuItem ("Sample Data");
      sampledata_mi.setActionCommand("open sample data snp");
      sampledata_mi.addActionListener(this);

		
      helpMenu.add(about_at_mi);
      helpMenu.add(quick_manual_mi);        
      helpMenu.add(sampledata_mi);
      helpMenu.add(libItem);
                 
      return menuBar;
   }
        
   /**
    * Lays out a vertical split on the left, with the contents tree and its toolbar at 300 pixels
    * above the library tree, and the desktop pane on the right, behind a horizontal divider at 200
    * pixels. It assigns snp_dbContentsTree, and it needs desktopPane and tblMgr to be set
    * beforehand.
    */
   protected JSplitPane createSplitPane() {
      JPanel dbContentsTreePanel = new JPanel(new BorderLayout());
      snp_dbContentsTree = new SNP_DatabaseContentsTree();
      JScrollPane dbContentsTreeScroll = new JScrollPane(snp_dbContentsTree);


      JPanel north_tree_pnl = new JPanel(new BorderLayout());
      north_tree_pnl.add(snp_dbContentsTree.getToolBar(), BorderLayout.NORTH);
      dbContentsTreePanel.add(north_tree_pnl, BorderLayout.NORTH);
      dbContentsTreePanel.add(dbContentsTreeScroll, BorderLayout.CENTER);

      JPanel libPanel = new JPanel();
      LibTree libtree = new LibTree(tblMgr);
      JTree libTree = libtree.getToolTree();
      JScrollPane libTreeScrollPane = new JScrollPane(libTree);
      JLabel libLabel = new JLabel("Library ", ImageIcons.getBulletIcon(), JLabel.LEFT);
      libPanel.setLayout(new BorderLayout());
      libPanel.add(libLabel, BorderLayout.NORTH);
      libPanel.add(libTreeScrollPane, BorderLayout.CENTER);

      JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dbContentsTreePanel, libPanel);
      leftSplitPane.setDividerLocation(300);

      JPanel rightPanel = new JPanel(new BorderLayout());
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplitPane, rightPanel);

      rightPanel.add(desktopPane, BorderLayout.CENTER);
        		
      splitPane.setOneTouchExpandable(true);
      splitPane.setDividerLocation(200);
        		
      splitPane.setVisible(true);

      return splitPane;
   }
        
   /**
    * Reloads the contents tree from the database and revalidates it on the event dispatch thread.
    * When called from any other thread the work is queued with invokeLater, so the reload may not
    * have happened when the method returns.
    */
   public void postUpdateDatabaseContentsTree() { 
    System.out.println(" update snp db tree!");
            
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
         snp_dbContentsTree.loadFromDatabase();
         snp_dbContentsTree.revalidate();
        } else {
           javax.swing.SwingUtilities.invokeLater(new Runnable() {
              public void run() {
               snp_dbContentsTree.loadFromDatabase();
               snp_dbContentsTree.revalidate();
              }
           });
        }
   }




        /**
         * Returns the same object as getSNPSharedInstance, or null before any desk has been
         * constructed.
         */
        public static SNPTrackDesk getSharedInstance_2() {
           return atDeskInstance;
        }

    public static SNPTrackDesk getSNPSharedInstance() {
        return snpDeskInstance;
    }


   public User getUser() { 
    return stDeskUser;   
   }

   public String getSharedPLinkCLocation() {
      return sharedPLinkCLocation;
   }

   /**
    * Resolves to the SNPTrack folder under user.home, or under "\\" when user.home is not set. The
    * constructor uses it for the user manager's preferences before any connection exists.
    */
   public File getAppConfigDir() {
      return new File(new File(System.getProperty("user.home", "\\")),
              SNPAPP_DIR_NAME);
   }


   /**
    * Resolution order: the shared location if one was configured, then the home of a local
    * install, otherwise null.
    */
   public String getPLinkCLocation() {
    if (sharedPLinkCLocation != null) {
          return sharedPLinkCLocation;
    } else if (SNP_Installer.isLocalPLinkCInstalled()) {
       return SNP_Installer.getLocalPLinkCHome().getPath();
    }
    return null;
}


   /**
    * On a separate thread, inserts one history row with the OS user, the application user name,
    * the canonical host name, the current time and the module name. Startup therefore does not
    * wait for the host lookup or the database. Quote characters in the text values pass through
    * Utils.escapeQuotes, and any failure is swallowed.
    */
   protected void recordProgramLaunchAsync() {
		// At this call the user manager still holds the upper-cased OS user name, because the
		// constructor applies the login name afterwards.
		if (isUserSNPTrackDeveloper()) { return; }

		new Thread() {
			public void run() {
				try {
					Connection con = getNewConnection();
					
					Statement stmt = con.createStatement();
					
					String username_true = System.getProperty("user.name");
					String username_arraytrack = myUserMgr.getUserNameUpper();

					InetAddress users_address = java.net.InetAddress.getLocalHost();

					String fq_hostname =
						users_address.getCanonicalHostName();

					stmt.executeUpdate(
						"INSERT INTO arraytrackv2.standalone_user_history " +
							"(username_true, username_arraytrack, fq_hostname," +
							"run_datetime, moduleName)\n" +
                               "VALUES('" + 
                               Utils.escapeQuotes(username_true) + "'," +
                               "'" + Utils.escapeQuotes(username_arraytrack) +
                               "'," + 
                               "'" + Utils.escapeQuotes(fq_hostname) + "'," +
                               Utils.sqlDateFromDateObject(new Date()) + ",'SNPTrack'" +
                               ")");
                               
               
					stmt.close();
					con.commit();
				} catch (Throwable e) {
				}
			}
		}.start();
	}
                 
   /**
    * Returns true only for two fixed names, compared exactly against the name already upper-cased
    * by the user manager.
    */
   public boolean isUserSNPTrackDeveloper() {
	   String userName = myUserMgr.getUserNameUpper();
	   if (userName.equals("DEVUSERA") || userName.equals("DEVUSERB")) {
		   return true;
	   }
	   return false;
   }


        
  /**
   * The constructor performs all setup, including blocking login dialogs, before the splash is
   * disposed. The main window appears later, on the event dispatch thread.
   */
  public static void main(String[] args) throws Exception {
        final Window splash_win = Utils.showModelessMessageWindow(null, "Starting SNPTrack ...");

        final SNPTrackDesk atd =
            new SNPTrackDesk(args, splash_win);

            splash_win.dispose();
                 

	}

        /**
         * A static method hides rather than overrides the superclass's method. Calls made through
         * SNPTrackDesk resolve here and return the desk instance, while calls made through
         * ArrayTrackDesk use the superclass version.
         */
        public static ArrayTrackDesk getSharedInstance() {
           return getSharedInstance_2();
        }
}
