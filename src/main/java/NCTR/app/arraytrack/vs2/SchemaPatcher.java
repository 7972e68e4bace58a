/*
 * Connects to an Oracle database using a connect string read from a preferences file in the user's
 * ArrayTrack config directory. It then lets the user pick a SQL patch file, runs it through
 * SQLUpdatesFileProcessor with transactional set to false, and shows the results in a scrollable
 * dialog. The constructor reads preferences before it opens the connection, and main loads the
 * driver first and exits after one prompt.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.util.SQLUpdatesFileProcessor;
import NCTR.util.StringUtilities;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Client for applying patches to an ArrayTrack Oracle database schema automatically.
 */
public class SchemaPatcher {

	Connection mainConn;
	Properties userPrefs;  // user preferences from config dir

	protected final static String APP_DIR_NAME = "ArrayTrack";
	protected static String MAIN_CONNECT_STRING_PROPERTY_NAME = "main connect string";
	
	public SchemaPatcher() throws SQLException {
		// Load user preferences to retrieve connection string
		loadUserPrefs();
		// When no preferences file exists, userPrefs stays null and this returns the null default.
		String conn_str = getUserPref(MAIN_CONNECT_STRING_PROPERTY_NAME, null);
		// Make global database connection
		mainConn = DriverManager.getConnection(conn_str);
	}
	
	/** View and prompt to execute SQL updates file */
	public void promptExecuteSQLUpdatesFile() {
		
		JFileChooser file_dlg = new JFileChooser(System.getProperty("user.home"));
		file_dlg.setDialogTitle("Choose a SQL Patch File");
		if (file_dlg.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			
			File sql_file = file_dlg.getSelectedFile();

			// A chosen path that is not a regular file, such as a directory, is reported instead
			// of being processed.
			if (sql_file.isFile()) {
				try {
					// Execute script
					boolean transactional = false;
					List<SQLUpdatesFileProcessor.SQLUpdateResults> results = SQLUpdatesFileProcessor.process(sql_file, transactional, mainConn);
					
					JTextArea results_text = new JTextArea(50, 50);
					// Result entries are joined with a blank line between each for reading in the
					// text area.
					results_text.setText(StringUtilities.stringFrom(results, "\n\n"));
					JScrollPane results_sp = new JScrollPane(results_text);
					results_sp.setPreferredSize(new Dimension(600, 450));
					JOptionPane.showConfirmDialog(null, results_sp);
				} catch (Exception e) {
					// Any exception from processing is shown only as a message, and the dialog
					// returns normally.
					JOptionPane.showMessageDialog(null, "Error processing file: " + e.getMessage(), "Error", 
							JOptionPane.ERROR_MESSAGE);
				}
			} else
				JOptionPane.showMessageDialog(null, "Selection is not a file : " + sql_file.getPath(), 
						"Not a File", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Loads the user's preferences file from the app config dir, if present.
	public void loadUserPrefs() {
		File app_dir = getAppConfigDir();
		try {
			File prefs_file = new File(app_dir, "preferences");
			if (prefs_file.isFile()) {
				userPrefs = new Properties();
				userPrefs.load(new FileInputStream(prefs_file));
			}
		} catch (Throwable t) {
			userPrefs = new Properties();  // so don't keep trying to load file
			System.err.println("Couldn't load user's preferences file : " + t);
		}
	}

	public String getUserPref(String key, String def) {
		// The field is null until loadUserPrefs finds a file, so every key yields its default.
		if (userPrefs == null)
			return def;

		return userPrefs.getProperty(key, def);
	}

	public static File getAppConfigDir() {
		// If user.home is unset, the config directory falls back to an ArrayTrack folder under
		// "\\".
		return new File(new File(System.getProperty("user.home", "\\")), APP_DIR_NAME);
	}
	
	public static void main(String[] args) throws Exception {
		// Loads the Oracle JDBC driver class so DriverManager can open the connection in the
		// constructor.
		Class.forName ("oracle.jdbc.OracleDriver");
		SchemaPatcher sp = new SchemaPatcher();
		sp.promptExecuteSQLUpdatesFile();
		System.exit(0);
	}

}
