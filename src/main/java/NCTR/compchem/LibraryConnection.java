/*
 * Reads startup arguments to decide how to reach an Oracle database, then fills in the JDBC
 * connection strings and service locations and, unless only temporary connections are wanted,
 * opens one shared connection. Both constructors run init, which creates the UserManager and loads
 * its saved preferences, reads the schema names from args[0], and branches on args[1] into four
 * modes: stored preferences, a built thin-driver connection tested in a retry loop, connection
 * strings passed directly, or an error. The schema names are static, so every instance in the JVM
 * shares them through parseSchemaName, getSchemaName and setSchemaName. promptForConfiguration
 * shows a Swing form and writes what the user enters back into these fields and into the user
 * preferences.
 */
package NCTR.compchem;

import NCTR.app.arraytrack.vs2.deskSubMgr.UserManager;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import oracle.jdbc.OracleConnection;

public class LibraryConnection {

    /**
     * Row prefetch size that getNewConnection applies to every Oracle connection it opens.
     */
    private static final int DEFAULT_FETCH_SIZE = 250;

    /**
     * Static and mutable: init overwrites it from args[0] through parseSchemaName, and
     * setSchemaName can change it later for all instances.
     */
    public static String SCHEMA_NAME_AT   = "ARRAYTRACKV2";
    public static String SCHEMA_NAME_GB   = "GENEBANK";
    
    // Supported database instances:
    // 'AT', aka ArrayTrackV2_Data, and 'GB', aka GeneBank.
    public enum DB_INSTANCE{
        /**
         * Keys matched case-insensitively against the part before ':' in each args[0] entry, and
         * the selector for getSchemaName and setSchemaName.
         */
        AT, GB
    };
    
    /**
     * True in the stored-preferences and prompt-for-connection modes; it turns on the
     * password-expiry check and makes a SQLException in init open the configuration dialog and
     * exit.
     */
    private boolean isExternalDatabase;
    private boolean connectionsAreConfigurable;

    /**
     * Created by init; getUserPref, promptForConfiguration and promptGetUserLogin all use it, so
     * init must have run first.
     */
    protected UserManager myUserMgr = null;

    /**
     * Static, so each init call resets it for all instances: a fixed linked table in ext mode,
     * taken from args in jdbc mode, null otherwise.
     */
    protected static String userDirTableName;

    /**
     * Full JDBC URL that getNewConnection opens; in the ext and prompt modes it carries the user
     * and password inline.
     */
    private String connStr;
    /**
     * Falls back to connStr whenever no separate pathway connection is given.
     */
    private String pathwayConnStr;
    private String pathartServerURL;
    /**
     * Like the other service locations, "none" given as an argument, or an empty dialog entry,
     * becomes null.
     */
    private String sharedBioCLocation;
    private String keyMolNetServerURL;
    private String ipaURL;

    /**
     * When true, init does not open sharedConn; ext mode sets it, and so does a trailing
     * "tmp_conns_only" in jdbc mode.
     */
    private boolean useTemporaryConnectionsOnly;
    private boolean extUserOfNctrDatabase;
    private boolean isUserSpecificSchemaConnection;

    /**
     * Opened at the end of init only when useTemporaryConnectionsOnly is false; otherwise it stays
     * null.
     */
    private Connection sharedConn;

    private boolean hasPermenentConnection = false;

    /**
     * Constructor, delegates to {@link #init(java.lang.String[])}.
     * 
     * @param args -- command line arguments
     */
    public LibraryConnection(String[] args) {
        init(args);
    }

    /**
     *
     * @param args
     * @param _hasPermenentConnection
     */
    public LibraryConnection(String[] args, boolean _hasPermenentConnection) {
        // Stores the flag before init runs, then follows the same path as the one-argument
        // constructor.
        this.hasPermenentConnection = _hasPermenentConnection;
        this.init(args);
    }

    public static String getUserDirTableName() {
        return userDirTableName;
    }

    public static void setUserDirTableName(String userDirTableName){
        LibraryConnection.userDirTableName = userDirTableName;
    }

    public String getPathartServerURL() {
        return pathartServerURL;
    }

    public void setPathartServerURL(String pathartServerURL) {
        this.pathartServerURL = pathartServerURL;
    }

    public String getConnStr() {
        return connStr;
    }

    public void setConnStr(String connStr) {
        this.connStr = connStr;
    }

    public String getPathwayConnStr() {
        return pathwayConnStr;
    }

    public void setPathwayConnStr(String pathwayConnStr) {
        this.pathwayConnStr = pathwayConnStr;
    }

    /**
     * Sets up the database connection information from the command line arguments.
     * 
     * @param args -- [0] schema names, [1] connection method, followed by
     *                method-specific options
     * 
     * @throws IllegalArgumentException 
     */
    public void init(String[] args) throws IllegalArgumentException {

        // Asks the macOS look and feel to put menus in the screen menu bar; this only takes effect
        // if set before any Swing UI is created.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        String userNameUpper = System.getProperty("user.name").toUpperCase();

        /* Assume user is read only and ask for web login if needed
         * once user intends to perform operations that involve writing. */
        boolean isReadOnlyUser = true;

        // The manager is keyed by the OS login name, upper-cased; later reassignments of
        // userNameUpper do not reach it. Its preferences must be loaded before the
        // stored-preferences mode reads them.
        myUserMgr = new UserManager(userNameUpper, isReadOnlyUser, getAppConfigDir());

        // Start by restoring user prefs, in particular DB connections established earlier.
        myUserMgr.loadUserPrefs();

        // SQLExceptions go to the first handler; anything else, including a missing argument, a
        // bad number and the IllegalArgumentException thrown below, reaches the Throwable handler
        // and is only printed.
        try {
            // Loads the Oracle driver class so DriverManager can resolve "jdbc:oracle:thin:" URLs.
            Class.forName("oracle.jdbc.OracleDriver");

            // The first parameter carries the schema names of the data instances.
            String param = args[0].trim();
            // Example: "at:mySchema;gb:gb2" sets SCHEMA_NAME_AT to "MYSCHEMA" and SCHEMA_NAME_GB
            // to "GB2".
            parseSchemaName(param);
            System.out.println("schema at=" + LibraryConnection.SCHEMA_NAME_AT + 
                                     ", schema gb=" + LibraryConnection.SCHEMA_NAME_GB);

            // Connection settings stored in the user prefs
            if (args[1].toLowerCase().equals("-use-external-database")) {
                isExternalDatabase = true;
                connectionsAreConfigurable = true;

                // Read connection strings from user prefs.
                connStr = getUserPref(UserPreferenceConstant.MAIN_CONNECT_STRING_PROPERTY_NAME, null);

                // A null main string means nothing was saved yet; when one exists, a missing
                // pathway string falls back to it.
                if (connStr != null) {
                    pathwayConnStr = getUserPref(UserPreferenceConstant.PATHWAY_CONNECT_STRING_PROPERTY_NAME, connStr);
                    pathartServerURL = getUserPref(UserPreferenceConstant.PATHART_SERVER_URL_PROPERTY_NAME, null);
                    sharedBioCLocation = getUserPref(UserPreferenceConstant.BIOC_SHARED_LOCATION_PROPERTY_NAME, null);
                    keyMolNetServerURL = getUserPref(UserPreferenceConstant.KEYMOLNET_SERVER_URL_PROPERTY_NAME, null);
                    ipaURL = getUserPref(UserPreferenceConstant.IPA_URL_PROPERTY_NAME, null);
                } 
                // No connection information found.            
                else {
                    // Cancel ends the process. On OK the dialog has already set connStr from the
                    // form, and init goes on to open sharedConn with it.
                    boolean success = promptForConfiguration(null);
                    if (!success) {
                        System.exit(0);
                    }
                }

                userDirTableName = null;
                useTemporaryConnectionsOnly = false;
                isReadOnlyUser = false;
            } 
            
            // "ext" or "prompt-for-connection": build an Oracle thin connection
            // from the remaining options and test it before use.
            else if (args[1].toLowerCase().equals("ext") || args[1].toLowerCase().equals("prompt-for-connection")){
                extUserOfNctrDatabase = args[1].toLowerCase().equals("ext");

                // Mode-specific options start after args[0] (schema names) and args[1] (mode).
                int arg_ix = 2;

                /* Default connection manager address. */
                String ora_connmgr_host = "db-gateway.example";
                // Default connection manager address, replaced by args[2] and args[3] when at
                // least four arguments are given.
                String ora_connmgr_port = "1610";

                Integer passwordExpirationDays = null;

                String conn_str_tail;
                
                if (extUserOfNctrDatabase) {

                    /* Optional [2] host and [3] port of the connection manager. */
                    if (args.length >= 4) {
                        ora_connmgr_host = args[2];
                        ora_connmgr_port = args[3];
                    }

                    // Oracle connect descriptor that source-routes through the connection manager
                    // to the database; the login is prefixed to it inside the loop below.
                    conn_str_tail = "(description=(address_list=(address=(protocol=tcp)" + "(host=" + ora_connmgr_host + ")(port="
                            + ora_connmgr_port + "))(address=(protocol=tcp)" + "(host=oracle-db.example)(port=1528)))(source_route=yes)(connect_data=(sid=sciprod)))";

                    sharedBioCLocation = null;
                    useTemporaryConnectionsOnly = true;
                    userDirTableName = "userdir@userdir_link";

                    pathartServerURL = null;
                    keyMolNetServerURL = null;
                } 
                
                /* For "prompt-for-connection", the remaining options give 
                 * the connection string tail and the optional service locations. */

                else {
                    isExternalDatabase = true;
                    connectionsAreConfigurable = false;
                    // args[2] is required here; if it is absent the index error skips the rest of
                    // init and is only printed.
                    conn_str_tail = args[arg_ix++];

                    /* BIOC Shared Location */
                    sharedBioCLocation = args.length > arg_ix ? args[arg_ix++] : null;
                    if (sharedBioCLocation != null && sharedBioCLocation.equalsIgnoreCase("none")) sharedBioCLocation = null;

                    pathartServerURL = args.length > arg_ix ? args[arg_ix++] : null;
                    if (pathartServerURL != null && pathartServerURL.equalsIgnoreCase("none")) {
                        pathartServerURL = null;
                    }

                    keyMolNetServerURL = args.length > arg_ix ? args[arg_ix++] : null;
                    if (keyMolNetServerURL != null && keyMolNetServerURL.equalsIgnoreCase("none")) {
                        keyMolNetServerURL = null;
                    }

                    ipaURL = args.length > arg_ix ? args[arg_ix++] : null;
                    if (ipaURL != null && ipaURL.equalsIgnoreCase("none")) {
                        ipaURL = null;
                    }

                    /* For Oracle users with passwords that may expire, number of days before
                     * expiration that user will be prompted to change. */
                    String passwd_exp_str = args.length > arg_ix ? args[arg_ix++] : null;
                    // A value that is not a number throws NumberFormatException, which the
                    // Throwable handler only prints, so no connection string is set.
                    passwordExpirationDays = (passwd_exp_str == null  || 
                                              passwd_exp_str.equalsIgnoreCase("none")) ? null : new Integer(passwd_exp_str);

                    useTemporaryConnectionsOnly = false;
                    userDirTableName = null;
                }

                /* Test the connection, retrying until it succeeds. */

                boolean connected_ok = false;

                // Repeats until a test connection opens; each failure shows the driver's message
                // in a dialog before the next attempt.
                do {
                    Pair<String, String> db_login = null;
                    // Unless args[0] starts with "array", the whole args[0] string is used as both
                    // user name and password; otherwise a fixed read-only account is used.
                    if (!args[0].startsWith("array")) {
                        db_login = Pair.make(args[0], args[0]);
                    }
                    else {
                        db_login = Pair.make("arraytrackro", "<db-password>");
                    }

                    userNameUpper = "ANONYMOUS";
                    isReadOnlyUser = true;

                    isUserSpecificSchemaConnection = false;

                    Connection test_conn = null;

                    try {
                        // Thin-driver URL with inline credentials:
                        // jdbc:oracle:thin:user/password@descriptor.
                        test_conn = DriverManager.getConnection("jdbc:oracle:thin:" + db_login.fst() + "/" + db_login.snd() + "@" + conn_str_tail);
                        if (isExternalDatabase) {
                            // External databases only: if the password expires within
                            // passwordExpirationDays, the user is asked to change it. A non-null
                            // result replaces the password, so the URLs built below use the new
                            // one.
                            if (myUserMgr.passwordExpiresSoon(test_conn, 
                                                              db_login.fst(), 
                                                              db_login.snd(),
                                                              passwordExpirationDays, 
                                                              "jdbc:oracle:thin:@" + conn_str_tail)) {
                                String new_passwd = myUserMgr.changeUserPassword(db_login.fst(), 
                                                                                 db_login.snd(), 
                                                                                 "jdbc:oracle:thin:@" + conn_str_tail);
                                if (new_passwd != null) {
                                    db_login = Pair.make(db_login.fst(), new_passwd);
                                }
                            }
                        }

                        // Built only after a successful test and any password change, so the
                        // stored URL carries the working credentials.
                        connStr = "jdbc:oracle:thin:" + db_login.fst() + "/" + db_login.snd() + "@" + conn_str_tail;
                        pathwayConnStr = connStr;

                        connected_ok = true;
                    } 
                    catch (SQLException se) {
                        connected_ok = false;
                        JOptionPane.showMessageDialog(null,
                                                      "There was an error connecting to the database.\n" + se.getMessage(), 
                                                      "Could Not Connect",
                                                      JOptionPane.INFORMATION_MESSAGE);
                    } 
                    finally {
                        // Closes the test connection whatever happens; a failing close raises a
                        // SQLException that goes to the outer handler.
                        if (test_conn != null)
                            test_conn.close();
                    }

                } while (!connected_ok);
            }

            // Unrecognized connection method.
            else if (!args[1].startsWith("jdbc:")) {
                throw (new IllegalArgumentException("No connection method recognized in command line arguments."));
            } 

            // Connection strings given directly on the command line.
            else{
                // Strings passed directly: args[1] main, [2] pathway, [3] Pathart, [4] BioC, [5]
                // KeyMolNet, [6] IPA, [7] user-dir table. All are required, and every one after
                // pathway becomes null when it is "none" in any case.
                int arg_ix = 1;

                connStr = args[arg_ix++];

                pathwayConnStr = args[arg_ix++];

                pathartServerURL = args[arg_ix++];
                if (pathartServerURL.equalsIgnoreCase("none")) {
                    pathartServerURL = null;
                }

                sharedBioCLocation = args[arg_ix++];
                if (sharedBioCLocation.equalsIgnoreCase("none")) {
                    sharedBioCLocation = null;
                }

                keyMolNetServerURL = args[arg_ix++];
                if (keyMolNetServerURL.equalsIgnoreCase("none")) {
                    keyMolNetServerURL = null;
                }

                ipaURL = args[arg_ix++];
                if (ipaURL.equalsIgnoreCase("none")) {
                    ipaURL = null;
                }

                userDirTableName = args[arg_ix++];
                if (userDirTableName.equalsIgnoreCase("none")) {
                    userDirTableName = null;
                }

                // default value
                String title = "FDA network";

                useTemporaryConnectionsOnly = false;

                // Trailing arguments are read in order, so the last one decides the flag:
                // [..."tmp_conns_only","Lab"] ends with the flag false and the title "Lab", while
                // [..."Lab","tmp_conns_only"] ends with it true.
                while (args.length > arg_ix) {
                    String arg = args[arg_ix++];

                    if (arg.equals("tmp_conns_only")) {
                        useTemporaryConnectionsOnly = true;
                    } 

                    // Any other trailing argument is taken as the title.
                    else {
                        useTemporaryConnectionsOnly = false;
                        title = arg;
                    }
                }

                isReadOnlyUser = false;
            }

            // Ext mode always skips this, so callers there must use getNewConnection.
            if (!useTemporaryConnectionsOnly) {
                sharedConn = getNewConnection();
            }
        }
        catch (SQLException se){
            // For external databases the error is shown above the configuration form; the process
            // exits whether the user saves or cancels, and saved values apply only after a
            // restart.
            if (isExternalDatabase) {
                String msg = "Error trying to connect to the database: " + se.getMessage();

                boolean success = promptForConfiguration(msg);

                if (success) {
                    JOptionPane.showMessageDialog(null,
                            "You must restart the application for the changes to take effect.\n" + "Click OK to quit the application.",
                            "Restart Required", JOptionPane.INFORMATION_MESSAGE);
                }

                System.exit(0);
            } 
            else {
                // Other databases only print the error, so init returns with sharedConn still
                // null.
                se.printStackTrace();
            }
        }
        catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Shows the standard form, with KeyMolNet instead of SNPTrack.
     */
    protected boolean promptForConfiguration(String msg) {
        return promptForConfiguration(msg, false);
    }

    /**
     * Shows the connection form filled with the current values. It returns false on cancel and
     * true on OK, and on OK it updates both the fields and the stored preferences.
     */
    protected boolean promptForConfiguration(String msg, boolean forSNPTrack) {

        JTextArea main_conn_str_text = new JTextArea(30, 20);
        JTextArea pathway_conn_str_text = new JTextArea(30, 20);
        JTextField pathart_server_url_text = new JTextField(30);
        JTextField bioc_shared_loc_text = new JTextField(30);
        JTextField keymolnet_server_url_text = new JTextField(30);
        JTextField ipa_url_text = new JTextField(30);
        JTextArea snptrack_conn_str_text = new JTextArea(30, 20);

        if (connStr != null) {
            main_conn_str_text.setText(connStr);
        }

        if (pathwayConnStr != null) {
            pathway_conn_str_text.setText(pathwayConnStr);
        }

        if (pathartServerURL != null) {
            pathart_server_url_text.setText(pathartServerURL);
        }

        if (sharedBioCLocation != null) {
            bioc_shared_loc_text.setText(sharedBioCLocation);
        }

        if (keyMolNetServerURL != null) {
            keymolnet_server_url_text.setText(keyMolNetServerURL);
        }

        if (ipaURL != null) {
            ipa_url_text.setText(ipaURL);
        }

        JPanel panel = new JPanel(new BorderLayout());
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

        // With forSNPTrack the KeyMolNet row is not shown, but its field is still read below, so
        // the prefilled KeyMolNet value is saved unchanged.
        if (forSNPTrack) {
            form.add(new JLabel("<html><font color=red>SNPTrack Connection (reqd):</font></html>"));
            form.add(new JScrollPane(snptrack_conn_str_text));
        } 
        else {
            form.add(new JLabel("KeyMolNet Server URL:"));
            form.add(keymolnet_server_url_text);
        }

        form.setPreferredSize(new Dimension(550, 450));

        if (msg != null){
            panel.add(new JLabel(msg), BorderLayout.NORTH);
        } 
        else {
            msg = null;
        }

        int accept_option = JOptionPane.showOptionDialog(null, panel, "Enter Database Connection Information", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);

        // Cancel or closing the dialog returns before any field or preference changes.
        if (accept_option != JOptionPane.OK_OPTION) {
            return false;
        }

        // connStr is assigned before the empty check, so an empty entry leaves connStr as "" while
        // the saved preferences stay as they were.
        connStr = main_conn_str_text.getText().trim();
        if (connStr.length() == 0) { // No info entered, leave prefs unchanged
            return true;
        }

        myUserMgr.setUserPref(UserPreferenceConstant.MAIN_CONNECT_STRING_PROPERTY_NAME, connStr);

        // An empty pathway entry clears the saved value and falls back to the main string in
        // memory.
        pathwayConnStr = pathway_conn_str_text.getText().trim();
        if (pathwayConnStr.length() == 0) {
            myUserMgr.setUserPref(UserPreferenceConstant.PATHWAY_CONNECT_STRING_PROPERTY_NAME, null);
            pathwayConnStr = connStr;
        } 
        else {
            myUserMgr.setUserPref(UserPreferenceConstant.PATHWAY_CONNECT_STRING_PROPERTY_NAME, pathwayConnStr);
        }

        // The optional fields follow one rule: an empty entry clears the preference and sets the
        // field to null, anything else is stored as typed after trimming.
        pathartServerURL = pathart_server_url_text.getText().trim();
        if (pathartServerURL.length() == 0) {
            myUserMgr.setUserPref(UserPreferenceConstant.PATHART_SERVER_URL_PROPERTY_NAME, null);
            pathartServerURL = null;
        } 
        else {
            myUserMgr.setUserPref(UserPreferenceConstant.PATHART_SERVER_URL_PROPERTY_NAME, pathartServerURL);
        }

        ipaURL = ipa_url_text.getText().trim();

        if (ipaURL.length() == 0) {
            myUserMgr.setUserPref(UserPreferenceConstant.IPA_URL_PROPERTY_NAME, null);
            ipaURL = null;
        } 
        else {
            myUserMgr.setUserPref(UserPreferenceConstant.IPA_URL_PROPERTY_NAME, ipaURL);
        }

        sharedBioCLocation = bioc_shared_loc_text.getText().trim();    
        if (sharedBioCLocation.length() == 0) {    
            myUserMgr.setUserPref(UserPreferenceConstant.BIOC_SHARED_LOCATION_PROPERTY_NAME, null);    
            sharedBioCLocation = null;    
        }     
        else {    
            myUserMgr.setUserPref(UserPreferenceConstant.BIOC_SHARED_LOCATION_PROPERTY_NAME, sharedBioCLocation);    
        }   
        
        keyMolNetServerURL = keymolnet_server_url_text.getText().trim();    
        if (keyMolNetServerURL.length() == 0) {    
            myUserMgr.setUserPref(UserPreferenceConstant.KEYMOLNET_SERVER_URL_PROPERTY_NAME, null);    
            keyMolNetServerURL = null;    
        }     
        else {    
            myUserMgr.setUserPref(UserPreferenceConstant.KEYMOLNET_SERVER_URL_PROPERTY_NAME, keyMolNetServerURL);    
        }    

        // Writes the preferences once, after every field has been handled.
        myUserMgr.storeUserPrefs();
        return true;
    }

    public String getUserPref(String key, String def) {
        // Needs myUserMgr, so it only works after init.
        return myUserMgr.getUserPref(key, def);
    }

    public File getAppConfigDir() {
        // The preferences folder is a fixed subfolder of the user's home directory; if user.home
        // is unset it falls back to "\\".
        return new File(new File(System.getProperty("user.home", "\\")), "ArrayTrack");
    }


    /**
     * Returns null on cancel, otherwise the trimmed user id and the password. A non-empty id is
     * saved as the default for the next prompt.
     */
    public Pair<String, String> promptGetUserLogin() {
        JPanel login_pnl = new JPanel(new BorderLayout());

        // When no id was saved before, "demo" is offered as the guest login.
        String default_login_id = this.getUserPref(UserPreferenceConstant.DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME, "demo");

        JLabel msg_lbl = new JLabel(
                "<html><body><font size=\"+1\" color=\"blue\">Click OK</font> to login as a guest,<p>Or enter a user id and password if you have them.</body></html>");

        Dimension pref_size = msg_lbl.getPreferredSize();
        // Doubles the label height and widens it by 10 pixels to make room for the two-line HTML
        // message.
        pref_size.height *= 2;
        pref_size.width += 10;

        msg_lbl.setPreferredSize(pref_size);
        msg_lbl.setBorder(new LineBorder(Color.BLACK, 2));

        login_pnl.add(msg_lbl, BorderLayout.NORTH);
        login_pnl.add(Box.createVerticalStrut(20), BorderLayout.CENTER);

        JTextField user_text = new JTextField(10);
        user_text.setText(default_login_id);

        JPasswordField pwd_text = new JPasswordField(10);

        JPanel form = new JPanel(new GridLayout(-1, 2));
        form.add(new JLabel("User"));
        form.add(user_text);

        form.add(new JLabel("Password"));
        form.add(pwd_text);

        // Prefill the guest password for the guest login.
        if (default_login_id.equals("demo")) {
            // The guest password is filled in only when the default id is the guest id, so OK
            // alone logs in as a guest.
            pwd_text.setText("demo");
        }

        form.setNextFocusableComponent(pwd_text);

        login_pnl.add(form, BorderLayout.SOUTH);

        // With the custom "OK"/"Cancel" options, OK returns index 0; Cancel gives 1 and closing
        // the window gives -1, and both count as cancel.
        int accept_option = JOptionPane.showOptionDialog(null, login_pnl, "Login", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new String[] { "OK", "Cancel" }, "OK");

        // Cancelled
        if (accept_option != 0) {
            return null;
        }

        String user_id = user_text.getText().trim();
        if (user_id.length() > 0) {
            myUserMgr.setUserPref(UserPreferenceConstant.DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME, user_id);
            myUserMgr.storeUserPrefs();
        }

        return Pair.make(user_id, new String(pwd_text.getPassword()));
    }

    /**
     * Opens a new connection from connStr on every call; the caller must close it. It throws if
     * init did not set a usable connStr.
     */
    public Connection getNewConnection() throws SQLException {

        Connection conn = DriverManager.getConnection(connStr);
        
        // Raise the Oracle row prefetch size to DEFAULT_FETCH_SIZE.
        if (conn instanceof OracleConnection) {
            ((OracleConnection) conn).setDefaultRowPrefetch(DEFAULT_FETCH_SIZE);
        }

        return conn;
    }

    /**
     * The schema names are passed in as "instance:schema" pairs separated by ';'.
     * 
     * @param param 
     */
    private void parseSchemaName(String param){
        String[] s = param.split(";");
        for(String item: s){
          String[] sc = item.split(":");
          if(LibraryConnection.DB_INSTANCE.AT.toString().equalsIgnoreCase(sc[0]))
            if(sc.length > 1 && sc[1] != null && sc[1].length() >0)
              LibraryConnection.SCHEMA_NAME_AT = sc[1].toUpperCase();
            
          if(LibraryConnection.DB_INSTANCE.GB.toString().equalsIgnoreCase(sc[0]))
            if(sc.length > 1 && sc[1] != null && sc[1].length() >0)
              LibraryConnection.SCHEMA_NAME_GB = sc[1].toUpperCase();
        }
    }
    
    /**
     * Get the associated schema name of the DB_INSTANCE.
     * 
     * @param db_name
     * @return 
     */
    public static String getSchemaName(DB_INSTANCE db_name){
      // Returns the current static value; a null argument throws NullPointerException from the
      // switch.
      switch(db_name){
        case AT:
          return LibraryConnection.SCHEMA_NAME_AT;
        case GB: 
          return LibraryConnection.SCHEMA_NAME_GB;
        default:
          return null;
      } 
    }
    
    /**
     * Set the associated schema name of the DB_INSTANCE.
     * 
     * @param db_name
     * @param schema 
     */
    public static void setSchemaName(DB_INSTANCE db_name, String schema){
      // The new value is seen by every instance and is not upper-cased the way parseSchemaName
      // does.
      switch(db_name){
        case AT:
          LibraryConnection.SCHEMA_NAME_AT = schema;
          break;
        case GB: 
          LibraryConnection.SCHEMA_NAME_GB = schema;
        default:
          break;
      }
    }

}
