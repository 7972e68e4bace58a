/*
 * Holds one user's upper-case name, read-only flag and preferences, with the preferences kept as a
 * Properties file named "preferences" in the application config directory. loadUserPrefs and
 * storeUserPrefs move the preferences between that file and userPrefs. getUserPref and setUserPref
 * work only on the in-memory copy, so changes reach disk only through storeUserPrefs. Two checks
 * compare the name against fixed name lists.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.SNPTrackDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class User {
	
	protected String                   userNameUpper;	      // Should always be upper case
	protected boolean                  isReadOnlyUser;	      
	protected Properties               userPrefs;
	DateFormat                         prefsDateFmt;
	int passwordExpirationDays = 60;

	static final String                PASSWDCHGD_PREFKEY = "PCHGD";

	private File appConfigDir=null;

	/**
	 * Takes the operating-system login name in upper case, starts the user as read-only, and gets
	 * the config directory from the shared SNPTrackDesk instance.
	 */
	public User() {
		userNameUpper	 = System.getProperty("user.name").toUpperCase();
		isReadOnlyUser   = true;
		appConfigDir= SNPTrackDesk.getSharedInstance_2().getAppConfigDir();
	}
	
	public User(String userNameUpper, boolean isReadOnlyUser, File appConfigDir) {
		this.userNameUpper	 = userNameUpper;
		this.isReadOnlyUser   = isReadOnlyUser;
		this.appConfigDir=appConfigDir;
		prefsDateFmt = new SimpleDateFormat("yyyy-MM-dd");
	}

	public Properties getUserPref()	{
		return userPrefs;
	}	
	
	public void setUserNameUpper(String userNameUpper) {
		this.userNameUpper = userNameUpper;
	}

	public String getUserNameUpper() {
		return userNameUpper;
	}

	public void setUserReadOnly(boolean value){
		isReadOnlyUser = value;
	}

	public boolean getUserReadOnly(){
		return isReadOnlyUser;
	}

	/**
	 * Returns def until preferences are loaded or set, because userPrefs starts as null.
	 */
	public String getUserPref(String key, String def) {
		if(userPrefs == null)
			return def;
		return userPrefs.getProperty(key, def);
	}

	/**
	 * A null value removes the key instead of storing it; the first call creates an empty
	 * Properties.
	 */
	public void setUserPref(String key, String val) {
		if(userPrefs == null)
			userPrefs = new Properties();
		if(val == null)
			userPrefs.remove(key);
		else
			userPrefs.put(key,val);
	}		
	
	/**
	 * Replaces userPrefs only when the preferences file exists; otherwise the earlier value, which
	 * may be null, is returned unchanged. Any failure while reading leaves an empty set.
	 */
	public Properties loadUserPrefs() {
		// Load the user's preferences
		try {
			File prefs_file = new File(appConfigDir,"preferences");
			if(prefs_file.isFile()) {
				userPrefs = new Properties();
				userPrefs.load(new FileInputStream(prefs_file));
			}
		}
		catch(Throwable t) {
			userPrefs = new Properties();
			System.err.println("Couldn't load user's preferences file : "+t);
		}
		return userPrefs;
	}
	
	public void storeUserPrefs() {
		storeUserPrefs(userPrefs);
	}
	
	/**
	 * The argument replaces userPrefs even when it is null, and null skips writing. mkdir creates
	 * only the last directory level, so a missing parent makes the write fail, and that failure is
	 * only logged.
	 */
	public void storeUserPrefs(Properties userPrefs) {
		this.userPrefs = userPrefs;
		if(userPrefs == null)
			return;		
		if(!appConfigDir.isDirectory()) {
			appConfigDir.mkdir();
		}
		try {
			File prefs_file = new File(appConfigDir,"preferences");
			OutputStream os = new FileOutputStream(prefs_file);
			userPrefs.store(os, null);
			os.flush();
		}
		catch(Throwable t) {
			System.err.println("Couldn't store user's preferences file : "+t);
		}
	}

	/**
	 * True only for fifteen fixed names. The comparison is case-sensitive, so it relies on
	 * userNameUpper being upper case.
	 */
	public boolean isUserNctrDeveloper()
	{
		if (userNameUpper.equals("USER01")||
			userNameUpper.equals("USER02")||
			userNameUpper.equals("USER03")||
			userNameUpper.equals("USER04")||
			userNameUpper.equals("USER05")||
			userNameUpper.equals("USER06")||
			userNameUpper.equals("USER07")||
			userNameUpper.equals("USER08")||
			userNameUpper.equals("USER09")||
			userNameUpper.equals("USER10")||
			userNameUpper.equals("USER11")||
			userNameUpper.equals("USER12")||
			userNameUpper.equals("USER13")||
			userNameUpper.equals("USER14")||
			userNameUpper.equals("USER15")) 
			return true;
		return false;
	}
		
	/**
	 * Runs the same kind of check against a fixed list of eight names, some of which also appear
	 * in the developer list.
	 */
	public boolean isMetabUser()
	{
		if (userNameUpper.equals("USER02")||
			userNameUpper.equals("USER03")||
			userNameUpper.equals("USER04")||
			userNameUpper.equals("USER16")||
			userNameUpper.equals("USER17")||
			userNameUpper.equals("USER18")||
			userNameUpper.equals("USER19")||
			userNameUpper.equals("USER06")) 
			return true;
		return false;
	}
}
