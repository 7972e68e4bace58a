/*
 * Holds the signed-in user's name and read-only flag, keeps a Properties set of preferences that
 * is read from and written to a "preferences" file in the application config directory, and drives
 * an interactive password change against the database. getUserPref and setUserPref work on the
 * in-memory set, which stays null until loadUserPrefs finds the file or setUserPref creates it;
 * storeUserPrefs writes it back. changeUserPassword loops over promptGetNewPassword, opens a
 * connection with the current password, runs ALTER USER, then records the change date in the
 * preferences and saves them. isUserNctrDeveloper checks the name and local host name against
 * fixed values.
 */
package NCTR.app.arraytrack.vs2.deskSubMgr;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** 
 * Base class for User Management.
 */
public class UserManager {

    protected String userNameUpper;
    protected boolean isReadOnlyUser;
    protected Properties userPrefs;
    
    /**
     * Used to stamp the password-change date stored under PASSWDCHGD_PREFKEY.
     */
    DateFormat prefsDateFmt;

    int passwordExpirationDays = 60;        // TODO: Make this configurable
    static final String PASSWDCHGD_PREFKEY = "PCHGD"; // user's preferences key for the date of the last password change
    
    /**
     * storeUserPrefs dereferences this whenever it has preferences to write, so it must be
     * non-null by then.
     */
    private File appConfigDir = null;

    /** Override in subclass for specialized user management duties */
    public UserManager(String userNameUpper, boolean isReadOnlyUser,
						File appConfigDir)
	{
        this.userNameUpper = userNameUpper;
        this.isReadOnlyUser = isReadOnlyUser;
		this.appConfigDir = appConfigDir;
        this.prefsDateFmt = new SimpleDateFormat ("yyyy-MM-dd");
	}

    /**
     * Returns the live set, which is null before any load or set.
     */
    public Properties getUserPref(){
    	return userPrefs;
    }

    public void setUserNameUpper(String userNameUpper) {
        this.userNameUpper = userNameUpper;
    }
    
    public String getUserNameUpper() {
        return this.userNameUpper;
    }

    public void setUserReadOnly(boolean value) {
        this.isReadOnlyUser = value;
    }
    
    public boolean getUserReadOnly() {
        return this.isReadOnlyUser;
    }

    /**
     * Falls back to def both when no preferences exist yet and when the key is absent.
     */
    public String getUserPref (String key, String def){
        if (this.userPrefs == null) return def;
        return this.userPrefs.getProperty(key,def);
    }

    public void setUserPref (String key, String val){
        // Creates the set on first write so callers need no prior load; a null val removes the key
        // instead, since Properties rejects null values.
        if (this.userPrefs == null) this.userPrefs = new Properties();
        if (val == null) this.userPrefs.remove(key);
        else this.userPrefs.put(key,val);
    }
    
    public Properties loadUserPrefs ()  {
		try {
			File prefs_file = new File(appConfigDir, "preferences");
			// When the file does not exist, the field keeps whatever it held before, so the return
			// value can still be null.
			if (prefs_file.isFile()) {
				this.userPrefs = new Properties();
				this.userPrefs.load (new FileInputStream(prefs_file));
			}
		}catch (Throwable t) {
			this.userPrefs = new Properties();
			System.err.println ("Couldn't load user's preferences file : " + t);
		}
		return this.userPrefs;
    }
    
    public void storeUserPrefs ()  {
        storeUserPrefs (this.userPrefs);
    }
    /** make sure our in-memory user preferences are backed by filesystem */
    public void storeUserPrefs (Properties userPrefs)  {
        // The field is replaced even by null; in that case nothing is written and the file keeps
        // its old contents.
        this.userPrefs = userPrefs;
        if (userPrefs != null){
            // mkdir creates only the last directory level and its result is not checked; a failure
            // then shows up as the exception logged below.
            if (!appConfigDir.isDirectory()) appConfigDir.mkdir();
			try {
				File prefs_file = new File(appConfigDir, "preferences");
                OutputStream os = new FileOutputStream(prefs_file);
                userPrefs.store (os, null);
                os.flush();
            }catch (Throwable t) {
                System.err.println ("Couldn't store user's preferences file : " + t);
            }
        }
    }

//---------------------------- isUserNctrDeveloper ------------------------------
    public boolean isUserNctrDeveloper() {
    	// Stays "NULL" if the local host lookup fails, so then only the user name decides the
    	// result.
    	String fq_hostname = "NULL";
    	try {
        	InetAddress users_address = InetAddress.getLocalHost();
        	fq_hostname = Utils.escapeQuotes(users_address.getCanonicalHostName());
    	}catch (Exception e) {
    		// keep the default host name
    	}
    	
        // True when the name is one of the listed names or the canonical host name matches
        // case-insensitively; userNameUpper must be non-null.
        return ( (userNameUpper.equals("DEVUSER01") || userNameUpper.equals("DEVUSER02") || userNameUpper.equals("DEVUSER03") || userNameUpper.equals("DEVUSER04") ||
        			userNameUpper.equals("DEVUSER05") || userNameUpper.equals("DEVUSER06") || userNameUpper.equals("DEVUSER07") || userNameUpper.equals("DEVUSER08") ||
        			userNameUpper.equals("DEVUSER09") || userNameUpper.equals("DEVUSER10")|| userNameUpper.equals("DEVUSER11") || userNameUpper.equals("DEVUSER12") ||
        			userNameUpper.equals("DEVUSER13") || userNameUpper.equals("DEVUSER14") || userNameUpper.equals("DEVUSER15") || userNameUpper.equals("DEVUSER16") ||
        			fq_hostname.equalsIgnoreCase("devhost01.example")) ? true : false);
    }


//---------------------------- isMetabUser ------------------------------
    public boolean isMetabUser()  { return false; }
    
    
//----------------------- passwordExpiresSoon ----------------------------
    public boolean passwordExpiresSoon (Connection conn, String user, String curr_passwd, Integer passwd_expiration_days, String conn_str) 
    		throws SQLException {
        // getWarnings gives the first warning in the connection's chain; only that one is tested,
        // only its vendor code 28002 counts, and the other parameters play no part.
        SQLWarning sqlw = conn.getWarnings();
        if (sqlw != null && sqlw.getErrorCode() == 28002 )
            return true;
        
        return false;
    }


//---------------------------------------------------------------------------------
    public String changeUserPassword (String user, String curr_passwd, String conn_str){
        // Carries the failure text from one attempt into the next prompt; null on the first pass
        // shows no error.
        String error_msg = null; // server level error shown in the next dialog
        // Each pass prompts, connects and alters; the loop ends only by returning the new password
        // or null on cancel.
        while (true) {
            Connection conn = null;
            Statement stmt = null;
            
            try {
                String new_passwd = promptGetNewPassword (curr_passwd, error_msg);
                if (new_passwd == null) return null;

                // Connects with the current password; if this throws, conn stays null and the
                // handler below picks the secure-connection message instead of the password error.
                conn = ArrayTrackDesk.getSharedInstance().getNewSecureConnection(user, curr_passwd, conn_str);

                stmt = conn.createStatement();
                stmt.executeUpdate("ALTER USER " + user + " IDENTIFIED BY \"" + new_passwd + "\" REPLACE \"" + curr_passwd + "\"");

                // Runs only after executeUpdate succeeds, so the saved date marks an accepted
                // change.
                setUserPref(PASSWDCHGD_PREFKEY,prefsDateFmt.format(new Date()));
                storeUserPrefs();
                return new_passwd;
            
            } catch (Exception e) {
                System.err.println ("Exception while trying to change user password: ");
                e.printStackTrace();
                if (conn == null)
                	error_msg = "<html><body><font color=\"red\">Could not obtain a secure connection to the server.<br>" +
                    "Please request your system administrator to allow secure communications at the server.</body></html>";
                else
                	error_msg = "<html><body><font color=\"red\">Error changing password</font>: " +
                    e.getMessage() + ".<br>Please try another password or contact your system administrator.</body></html>";
            } finally {
                // Both resources are closed at the end of every pass, failed ones included, before
                // the loop prompts again.
                if (stmt != null) try {stmt.close();} catch (java.sql.SQLException se) {System.err.println(se); }
                if (conn != null) try {conn.close();} catch (java.sql.SQLException se) {System.err.println(se); }
            }
        } // while
    } // changeUserPassword


//------------------------------------------------------------------------------------------
    public String promptGetNewPassword (String curr_passwd, String error_msg)
    {
        JPanel login_pnl = new JPanel(new BorderLayout());
        JLabel msg_lbl = new JLabel(
                "<html><body><font size=\"+1\">Your password has expired.<p>" +
                "Please enter a new password:</font></body></html>");        
        // Doubles the label's natural height and adds 10 pixels of width, e.g. 300x20 becomes
        // 310x40, leaving room for the two-line message.
        Dimension pref_size = msg_lbl.getPreferredSize();
        pref_size.height *= 2;
        pref_size.width += 10;
        msg_lbl.setPreferredSize(pref_size);
        login_pnl.add(msg_lbl, BorderLayout.NORTH);

        // Starts with the server error passed in; each rejected entry below replaces its text.
        JLabel errors_lbl = new JLabel();
        if (error_msg != null)
            errors_lbl.setText(error_msg);
        login_pnl.add(errors_lbl, BorderLayout.CENTER);
        
        JPasswordField passwd_text = new JPasswordField(10);        
        JPasswordField confirm_text = new JPasswordField(10);
        
        JPanel form = new JPanel(new GridLayout(-1, 2));
        form.add(new JLabel("New Password"));
        form.add(passwd_text);
        form.add(new JLabel("Repeat New Password"));
        form.add(confirm_text);
        login_pnl.add(form, BorderLayout.SOUTH);
        

        // The same panel and fields are shown each round, so typed text stays in place between
        // attempts.
        while (true) { // loop until a valid password is entered or the dialog is cancelled
            // Signature for showOptionDialog:
            //   public static int showOptionDialog(Component parentComponent, Object message, String title, 
            //     int option_type, int message_type, Icon icon, Object[] options, Object initial_value)
            int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), login_pnl, "Change Password", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, new String[] {"OK", "Cancel"}, "OK");
            
            // showOptionDialog returns the index of the chosen option: "OK" is index 0, matching
            // OK_OPTION, while "Cancel" (1) or closing the dialog (-1) returns null.
            if (accept_option != JOptionPane.OK_OPTION)
				return null;
           
            // Checks run in order and only the first failing one is reported: empty, equal to
            // curr_passwd, not matching the confirmation, then containing a double quote or line
            // break, which would end the quoted literal in changeUserPassword's ALTER USER
            // statement.
            String passwd = new String(passwd_text.getPassword());
            if (passwd.length() == 0)
                errors_lbl.setText("<html><body><font color=\"red\">You must enter a new password.</font></body></html>");
            
            else if (passwd.equals(curr_passwd))
                errors_lbl.setText("<html><body><font color=\"red\">The new password must be different from the old one.</font></body></html>");
            
            else if (!passwd.equals(new String(confirm_text.getPassword())))
                errors_lbl.setText("<html><body><font color=\"red\">The passwords do not match, please try again.</font></body></html>");
            
            else if (passwd.contains("\"") || passwd.contains("\n") || passwd.contains("\r"))
                errors_lbl.setText("<html><body><font color=\"red\">The password may not contain double quote or newline characters.></font></body></html>");
            
            else 
                return passwd; // accept a valid password that is also different from the current
        }
    } // promptGetNewPassword
}
