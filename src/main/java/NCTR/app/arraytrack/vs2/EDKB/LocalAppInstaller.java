package NCTR.app.arraytrack.vs2.EDKB;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.swing.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;



/** Fetch an application archive stored as a BLOB in the database and save it to a local directory. */
public class LocalAppInstaller {
	public static final String EDKB_LOCAL_DIR_NAME = "EDKB";
	public static final String SCHEMA_NAME = "TKB";

	public static final String TABLE_NAME_APP = "APPS";
	
	
	// App server setup.
	public static final String PLINKC_DIST_SERVER_BASE_URL_KEY = "SNPTrack.Plink.Installer.URL";
	public static final String PLINKC_DIST_ZIP_FILE_VERSION_KEY = "SNPTrack.Plink.Installer.Version";
	
	public static final String PLINKC_DIST_SERVER_BASE_URL_DFLT = "http://edkb.example/webstart/snptrack/plink";
	
	public static final String PLINKC_LOCAL_DIR_WINDOWS = "MySNPTrack";

	/**
	 * Both settings are read once, when the class loads; later changes to these system properties
	 * have no effect.
	 */
	private static final String PLINKC_DIST_SERVER_BASE_URL = System.getProperty(PLINKC_DIST_SERVER_BASE_URL_KEY, PLINKC_DIST_SERVER_BASE_URL_DFLT);
	private static final String PLINKC_DIST_ZIP_FILE_VERSION = System.getProperty(PLINKC_DIST_ZIP_FILE_VERSION_KEY, "");

	private String driver_class = "oracle.jdbc.driver.OracleDriver";
	
	private Connection conn = null;

	private String base = null;
	/**
	 * launchInstaller replaces this before each download, and the new directory stays in place for
	 * later BlobToFile calls.
	 */
	private File download_dir = getLocalHomeDir();
	private String pathSeparator = "/";
	private String app_id = null, app_version = null;

	public LocalAppInstaller(String APP_ID, String APP_Version, Connection conn_db){
		app_id = APP_ID;
		app_version = APP_Version;
		conn = conn_db;
	}
	
	/**
	 * Get the URL site of the app archive.
	 * @return
	 * @throws MalformedURLException 
	 */
	private static URL getAppArchive() throws MalformedURLException {
		// With a version property of "1.05" the URL ends in /<platform>/MySNPTrack1.05.zip.
		String zipfile_name = PLINKC_LOCAL_DIR_WINDOWS + PLINKC_DIST_ZIP_FILE_VERSION + ".zip";
		return new URL(PLINKC_DIST_SERVER_BASE_URL + "/" + ArrayTrackDesk.getSharedInstance().getPlatform() + "/" + zipfile_name);
	}

	/** Get the specified App local directory. */
	public File getLocalAppDir() {
		// app dir = APP_ID_vVersion : myplinkC_v1.05
		return new File(getLocalHomeDir(), app_id + "_v" + app_version);
	}

	/** Get the local home directory. */
	public static File getLocalHomeDir() {
		// Falls back to a backslash root when user.home is unset.
		return new File(new File(System.getProperty("user.home", "\\")), LocalAppInstaller.EDKB_LOCAL_DIR_NAME);
	}

	public static File getLocalTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Check if the specified application is installed in the local home directory. */
	public boolean isLocalAppInstalled() {
		File local_dir = getLocalAppDir();
		// Only presence and readability are checked, not the directory's contents.
		if (local_dir != null && local_dir.isDirectory() && local_dir.canRead()) { return true; }
		return false;
	}

	/** Get the user.home system property with backslashes converted to forward slashes. */
	public String getHome() {
		String userHome = System.getProperty("user.home").replaceAll("\\\\+", "/");
		System.out.println("user.home=" + userHome);

		return userHome;
	}

	/**
	 * <p>
	 * If the file name starts with a '/' or contains a ':' then it is left alone, otherwise it is put in the home directory (see getHome). When working with files, this is generally the method that is called.
	 * </p>
	 * 
	 * @param fname
	 *            file basename of varying degrees to file role
	 * @return String 
	 */
	public String basify(String fname) {
		// The home directory is read on first use and cached for later calls.
		if (base == null) {
			base = getHome();
		}
		// A colon marks a drive-qualified name; otherwise "data/x.txt" becomes
		// "<home>/data/x.txt".
		if (!fname.startsWith(pathSeparator) && !fname.contains(":")) {
			fname = base + pathSeparator + fname;
		}

		// Collapses a doubled slash, as when home already ends in "/".
		return fname.replace("//", "/");
	}

	/**
	 * <p>
	 * Creates a new instance of a file which will have a path insured on the local file system.
	 * </p>
	 * 
	 * @param fname
	 *            String fname An existing or to be created file path
	 * @return File
	 */
	public File new_File(String fname) {
		File f = new File(basify(fname));

		String parent = f.getParent();

		// Only the parent directories are created; the file itself is not.
		if (parent != null) {
			new File(parent).mkdirs();
		}

		return f;
	}

	/**
	 * <p>
	 * Use this new_File signature to derive a new file with a ready to use path from a parent file descriptor.
	 * </p>
	 * 
	 * @param parent
	 *            File parent
	 * @param fname
	 *            String fname
	 * @return File
	 */
	public File new_File(File parent, String fname) {
		// With a null parent, fname is used as given, so a relative name resolves against the
		// working directory.
		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
		}

		return new File(parent, fname);
	}

	
	/** Closes the connection to the database. If closing fails, it tries to rollback the transaction. */
	public void closeOracleConnection() throws SQLException {
		// Rollback is tried only when close fails, and the close exception is rethrown even if
		// rollback succeeds.
		try {
			conn.close();
			System.out.println("Disconnected.\n");
		} catch (SQLException e) {
			System.out.println("Caught SQL Exception: (Closing Connection).");
			e.printStackTrace();
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e2) {
					System.out
							.println("Caught SQL (Rollback Failed) Exception.");
					e2.printStackTrace();

				}
			}
			throw e;
		}
	}

	/** 
	 * Given a DB object, get its fully qualified name (i.e, qualified with the Schema name.)
	 * @param obj_name
	 * @return The DB object, qualified with the Schema name. 
	 */
	public String get_DBObjName_Qualified(String obj_name) {
		return LocalAppInstaller.SCHEMA_NAME + "." + obj_name;
	}
	
	
	
	/** 
	 * Fetch BLOB archive file from database, and save it to a specified location of user local machine.
	 * @param APP_Name 
	 * @return Archive file that is saved to local file system from BLOB.
	 * @throws IOException, SQLException
	 * */
	public File BlobToFile(String APP_Name, String APP_Version) throws IOException, SQLException {
		String sqlText = null; 
		PreparedStatement stmt = null;
		int bytesRead = 0, bytesWritten = 0, totbytesRead =0, totbytesWritten =0;

		// Used only in error logging until a row is read; the saved file is named from the
		// FILE_NAME column, not from APP_Name.
		String outputBinaryFileName = APP_Name;
		File f = null;
		
		try {

			sqlText = "SELECT APP_FILE, FILE_NAME FROM " + get_DBObjName_Qualified(LocalAppInstaller.TABLE_NAME_APP) + " WHERE  APP = ? AND VERSION=?"; 
			stmt = conn.prepareStatement(sqlText);
			stmt.setString(1, APP_Name);
			stmt.setString(2, APP_Version);
			
			ResultSet rs = stmt.executeQuery();

			System.out.println("sql=" + sqlText + ", rs size=" + rs.getRow() );
			// Only the first matching row is read; when none matches, nothing is written and the
			// method returns null.
			if (rs.next()) {

				outputBinaryFileName = ((OracleResultSet) rs).getString("FILE_NAME");

				f = new_File(download_dir, outputBinaryFileName);
				
				// Get the BLOB locator.
				BLOB image = ((OracleResultSet) rs).getBLOB("APP_FILE");
				long blobLength = image.length();
				int chunkSize = image.getChunkSize();
				
				// Each read asks for at least 10,240,000 bytes, whatever chunk size the BLOB
				// reports.
				if(chunkSize < 10 * 1024 * 1000){ chunkSize = 10 * 1024 * 1000; }

				// Pull data from the BLOB and write to the output stream.
				byte[] binaryBuffer = new byte[chunkSize];

				FileOutputStream fos = new FileOutputStream(f);

				// BLOB positions are 1-based. For a 25,000,000-byte BLOB and 10,240,000-byte
				// chunks, reads start at 1, 10,240,001 and 20,480,001, and the last returns
				// 4,520,000 bytes.
				for(long position = 1; position <= blobLength; position += chunkSize) {
					bytesRead = image.getBytes(position, chunkSize, binaryBuffer);
					fos.write(binaryBuffer, 0, bytesRead);//Write to disk
					totbytesRead+=bytesRead;
					totbytesWritten+=bytesRead;
				}
				fos.close();
				// The commit comes only after the file is fully written and closed.
				conn.commit();
			}

			rs.close();
			stmt.close();
			
			return f;
		} catch (IOException e) { 
			System.out.println("Caught I/O Exception: BlobToFile(String md5, String outputBinaryFileName)");
			System.out.println("APP NAME: "+APP_Name);
			System.out.println("outputBinaryFileName: "+outputBinaryFileName);
			e.printStackTrace();
			throw e;
		} catch (SQLException e) { 
			System.out.println("Caught I/O Exception: BlobToFile(String md5, String outputBinaryFileName)");
			System.out.println("APP NAME: "+APP_Name);
			System.out.println("outputBinaryFileName: "+outputBinaryFileName);
			System.out.println("SQL:\n"+sqlText);
			e.printStackTrace();
			throw e;
		}

	}


	/**
	 * Let the user choose a folder and download the application archive into it, showing a progress dialog.
	 * @param owner
	 * @param title
	 */
	public void launchInstaller(final JFrame owner, String title) {
	    final ProgressDialog prog_dlg = new ProgressDialog(owner, title, false);
	    prog_dlg.setLocationRelativeTo(owner.getRootPane());
		
		// The chooser, the database read and the polling all run on this worker thread, not on the
		// event dispatch thread.
		Thread t = new Thread() {
			public void run(){
				File blob_zip = null;
				try {
					JFileChooser sfc = new JFileChooser(getLocalHomeDir());
					sfc.setDialogTitle("Select folder to save file in");
					sfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					// Cancelling the chooser downloads nothing; the finally block still closes the
					// progress dialog.
					if (sfc.showSaveDialog(owner.getRootPane()) == JFileChooser.APPROVE_OPTION) {
						download_dir = sfc.getSelectedFile();
						
						prog_dlg.setVisible(true);
				        prog_dlg.post("Downloading file...");

						blob_zip = LocalAppInstaller.this.BlobToFile(app_id, app_version); // Save BLOB archive file.
					
						
						// Polls once a second until the saved file exists and is readable.
						while(true) {
							if(blob_zip.exists() && blob_zip.canRead()){
								break;
							} else {
								sleep(1000);
								System.out.println("sleep 1s...");
							}
						}
						
						prog_dlg.postClose();
						
						Utils.postDialog("Downloading completed successfully.", "Downloading Complete", JOptionPane.INFORMATION_MESSAGE);
			        	
						
					}
				} catch (ZipException ze) {
					// ZipException is a subclass of IOException, so its handler has to stay ahead
					// of the IOException one.
					ze.printStackTrace();
		        	Utils.postDialog("Error fetching file: " + ze.getMessage() + ".\n Please close EDKB and re-try it again.", "Download Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException ioe) {
					ioe.printStackTrace();
		        	Utils.postDialog("Error dowloading file: " + ioe.getMessage() + ".\n Please close EDKB and re-try it again.", "Download Error", JOptionPane.ERROR_MESSAGE);
				} catch (Exception e) { 
					e.printStackTrace();
		        	Utils.postDialog("Error fetching file: " + e.getMessage() , "Download Error", JOptionPane.ERROR_MESSAGE);
				} finally{
					prog_dlg.postClose();
				}
				
				
			}	
		};
		t.start();
	}
	
	
	/**
	 * Download the application archive into the local temp directory.
	 */
	public void launchInstaller() {
		Thread t = new Thread() {
			public void run(){
				File blob_zip = null;
				try {
					// Save archive file to local machine.
					LocalAppInstaller.this.download_dir = getLocalTempDir();
					// The archive goes to java.io.tmpdir, and download_dir keeps pointing there
					// afterwards.
					blob_zip = LocalAppInstaller.this.BlobToFile(app_id, app_version); // Save BLOB archive file.
					
					while(true) {
						if(blob_zip.exists() && blob_zip.canRead()){
							break;
						} else {
							sleep(1000);
							System.out.println("sleep 1s...");
						}
					}
					
					
				} catch (ZipException ze) {
					ze.printStackTrace();
		        	Utils.postDialog("Error fetching file: " + ze.getMessage() + ".\n Please close EDKB and retry it again.", "Download Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException ioe) {
					ioe.printStackTrace();
		        	Utils.postDialog("Error dowloading file: " + ioe.getMessage() + ".\n Please close EDKB and retry it again.", "Download Error", JOptionPane.ERROR_MESSAGE);
				} catch (Exception e) { 
					e.printStackTrace();
		        	Utils.postDialog("Error fetching file: " + e.getMessage() + ".\n Please close EDKB and retry it again.", "Download Error", JOptionPane.ERROR_MESSAGE);
				}
				
				
			}	
		};
		t.start();
	}

	/** Delete an existing directory (including all its files). */
	public static void deleteDir(File dir) throws IOException {
		// listFiles returns null when dir is not a directory or cannot be listed; the final delete
		// is still attempted.
		final File[] des = dir.listFiles();

		if (des != null) {
			for (File de : des) {
				if (de.isDirectory()) {
					deleteDir(de);
				} else {
					de.delete();
				}
			}

		}
		// Contents go first because a non-empty directory cannot be deleted; failed deletes are
		// not reported.
		dir.delete();
	}
	
	

	
}
