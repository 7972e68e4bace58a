/*
 * Downloads an application archive stored as a BLOB in the HepaDB.APPS table, unpacks it and
 * installs it as a versioned folder under the user's LTKB home folder. launchInstaller drives the
 * whole sequence on a background thread. BlobToFile writes the archive to a file resolved against
 * the user home by basify and new_File. unZip and extractZipEntry expand it into a scratch folder,
 * and deleteDir clears old folders before the scratch folder is renamed to getLocalAppDir. The
 * caller passes in the database connection, which BlobToFile and closeOracleConnection share;
 * isLocalAppInstalled checks the same target folder the installer fills.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.swing.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class LocalAppInstaller {

	public static final String LTKB_LOCAL_DIR_NAME = "LTKB";

	public static final String PLINKC_DIST_SERVER_BASE_URL_KEY = "SNPTrack.Plink.Installer.URL";
	public static final String PLINKC_DIST_ZIP_FILE_VERSION_KEY = "SNPTrack.Plink.Installer.Version";

	public static final String PLINKC_DIST_SERVER_BASE_URL_DFLT = "http://installer.example/webstart/snptrack/plink";
	public static final String PLINKC_LOCAL_DIR_WINDOWS = "MySNPTrack";

	/**
	 * Read once when the class loads, so setting the system property later has no effect; with the
	 * empty version default the archive name is MySNPTrack.zip.
	 */
	private static final String PLINKC_DIST_SERVER_BASE_URL = System.getProperty(
			PLINKC_DIST_SERVER_BASE_URL_KEY,
			PLINKC_DIST_SERVER_BASE_URL_DFLT);
	private static final String PLINKC_DIST_ZIP_FILE_VERSION = System.getProperty(
			PLINKC_DIST_ZIP_FILE_VERSION_KEY,
			"");

	private String driver_class = "oracle.jdbc.driver.OracleDriver";
	private Connection conn = null;

	/**
	 * Filled from getHome on the first basify call and kept for every later call.
	 */
	private String base = null; // base directory for relative file names
	private String pathSeparator = "/";

	private String app_id = null;
	private String app_version = null;

	public LocalAppInstaller(String APP_ID, String APP_Version, Connection conn_db) {
		this.app_id = APP_ID;
		this.app_version = APP_Version;
		this.conn = conn_db;
	}

	/**
	 * Builds <base URL>/<platform>/MySNPTrack<version>.zip, taking the platform from the shared
	 * desktop instance.
	 */
	private static URL getAppArchive() throws MalformedURLException {
		String zipfile_name = PLINKC_LOCAL_DIR_WINDOWS + PLINKC_DIST_ZIP_FILE_VERSION
				+ ".zip";
		URL u = new URL(PLINKC_DIST_SERVER_BASE_URL + "/"
				+ ArrayTrackDesk.getSharedInstance().getPlatform() + "/" + zipfile_name);
		return u;
	}

	/**
	 * Install target <home>/LTKB/<app_id>_v<app_version>: app_id QSAR with version 2.1 gives
	 * <home>/LTKB/QSAR_v2.1. launchInstaller deletes and replaces this folder.
	 */
	public File getLocalAppDir() {
		return new File(getLocalHomeDir(), app_id + "_v" + app_version);
	}

	public static File getLocalHomeDir() {
		// Uses a single backslash as the home when user.home is unset.
		return new File(new File(System.getProperty("user.home", "\\")), LTKB_LOCAL_DIR_NAME);
	}

	public boolean isLocalAppInstalled() {
		File local_dir = getLocalAppDir();

		if (local_dir == null) {
			return false;
		}
		// Counts as installed only when the folder exists as a readable directory; its contents
		// are not checked.
		if (local_dir.isDirectory() && local_dir.canRead()) {
			return true;
		}
		return false;
	}

	public String getHome() {
		String userHome = System.getProperty("user.home").replaceAll("\\\\+", "/");
		System.out.println("user.home=" + userHome);
		return userHome;
	}

	/**
	 * A name that starts with a slash or contains a colon, such as a drive letter, is taken as
	 * absolute and left alone; other names get the home prefix. With base C:/Users/u, app.zip
	 * becomes C:/Users/u/app.zip, and the final replace removes the doubled slash a base ending in
	 * / would leave.
	 */
	public String basify(String fname) {
		if (null == base) {
			base = getHome();
		}
		if ((!fname.startsWith(pathSeparator)) && (!fname.contains(":"))) {
			fname = base + pathSeparator + fname;
		}
		return fname.replace("//", "/");
	}

	/**
	 * Creates any missing parent folders, so the caller can open an output stream on the result at
	 * once; the file itself is not created here.
	 */
	public File new_File(String fname) {
		File f = new File(basify(fname));
		String parent = f.getParent();
		if (parent != null) {
			(new File(parent)).mkdirs();
		}
		return f;
	}

	/**
	 * If close fails, a rollback is tried on the same connection and only logged if it fails too;
	 * the original close exception is then rethrown.
	 */
	public void closeOracleConnection() throws SQLException {
		try {
			conn.close();
			System.out.println("Disconnected.\n");
		} catch (SQLException e1) {
			System.out.println("Caught SQL Exception: (Closing Connection).");
			e1.printStackTrace();

			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e2) {
					System.out
							.println("Caught SQL (Rollback Failed) Exception.");
					e2.printStackTrace();
				}
			}
			throw e1;
		}
	}

	/**
	 * Copies the APP_FILE BLOB for the given app and version into <home>/<APP_Name>.zip and
	 * returns that File. When no row matches, nothing is written and the File is still returned.
	 * I/O and SQL failures are logged with the app and file names and rethrown.
	 */
	public File BlobToFile(String APP_Name, String APP_Version) throws IOException,
			SQLException {
		String sqlText = null;
		Statement stmt = null;

		int bytesRead = 0;
		int bytesWritten = 0;
		int totbytesRead = 0;
		int totbytesWritten = 0;

		String outputBinaryFileName = APP_Name + ".zip";
		File f = new_File(outputBinaryFileName);

		try {
			String parent = f.getParent();
			if (parent != null) {
				(new File(parent)).mkdirs();
			}
			sqlText = "SELECT APP_FILE FROM HepaDB.APPS WHERE  APP = ? AND VERSION=?";
			/* Create a Statement */
			PreparedStatement pstmt = conn.prepareStatement(sqlText);
			stmt = pstmt;
			pstmt.setString(1, APP_Name);
			pstmt.setString(2, APP_Version);
			ResultSet rs = pstmt.executeQuery();
			System.out.println("sql=" + sqlText + ", rs size="
					+ rs.getRow());

			if (rs.next()) {
				BLOB image = ((OracleResultSet) rs).getBLOB("APP_FILE");

				// get the length of the BLOB
				long blobLength = image.length();
				// The chunk is raised to at least 10,240,000 bytes, so a large archive is copied
				// in few round trips.
				int chunkSize = image.getChunkSize();
				if (chunkSize < 10240 * 1000) {
					chunkSize = 10240 * 1000;
				}
				// BLOB positions are 1-based, so the loop starts at 1 and each pass asks for a
				// full chunk; the last getBytes returns fewer bytes. A 25,000,000-byte BLOB is
				// read at 1, 10,240,001 and 20,480,001, and the last pass returns 4,520,000 bytes.
				byte[] binaryBuffer = new byte[chunkSize];
				// Create the binary output stream
				FileOutputStream fos = new FileOutputStream(f);
				// Perform read/write operations
				for (long position = 1; position <= blobLength; position += chunkSize) {
					// Get the current chunk of binary data from BLOB
					bytesRead = image.getBytes(position, chunkSize,
							binaryBuffer);

					// Write binary data to output file
					fos.write(binaryBuffer, 0, bytesRead);

					totbytesRead += bytesRead;
					totbytesWritten += bytesRead;
				}
				fos.close();
				conn.commit();
			}
			rs.close();
			stmt.close();
			return f;
		} catch (IOException e) {
			System.out
					.println("Caught I/O Exception: BlobToFile(String md5, String outputBinaryFileName)");
			System.out.println("APP NAME: " + APP_Name);
			System.out.println("outputBinaryFileName: " + outputBinaryFileName);
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			System.out
					.println("Caught I/O Exception: BlobToFile(String md5, String outputBinaryFileName)");
			System.out.println("APP NAME: " + APP_Name);
			System.out.println("outputBinaryFileName: " + outputBinaryFileName);
			System.out.println("SQL:\n" + sqlText);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Shows a non-modal progress dialog and returns at once. A new thread runs the download, unzip
	 * and install, posting progress text and a result dialog through Utils. Because the archive is
	 * unpacked into a scratch folder first, the previous install folder is removed only after
	 * unzipping succeeded.
	 */
	public void launchInstaller(final JFrame owner) {
		final ProgressDialog prog_dlg = new ProgressDialog(owner,
				"Installing QSAR Related Components", false);
		prog_dlg.setLocationRelativeTo(owner.getRootPane());
		prog_dlg.setVisible(true);

		Thread t = new Thread() {
			public void run() {
				File bioc_zip = null;
				File tmp_bioc_dir = null;
				File local_app_dir = null;
				int i = 0, j = 0;

				try {
					prog_dlg.post("Downloading QSAR related archive...");
					bioc_zip = BlobToFile(app_id, app_version);
					// Polls once a second until the downloaded file exists and is readable.
					while (true) {
						if (bioc_zip.exists() && bioc_zip.canRead()) {
							break;
						}
						sleep(1000); // 1s
						System.out.println("sleep 1s...");
					}

					prog_dlg.post("Unzipping downloaded archive...");
					tmp_bioc_dir = new File(getLocalHomeDir(), "qsar_unzipping_dir");
					System.out.println(++i + " Delete dir:"
							+ tmp_bioc_dir.getCanonicalPath());
					// A scratch folder left by an earlier run is removed so that mkdirs below can
					// succeed; mkdirs returns false when the folder already exists.
					if ((tmp_bioc_dir != null) && (tmp_bioc_dir.exists())) {
						deleteDir(tmp_bioc_dir);
					}
					System.out.println(++j + " Make dir:"
							+ tmp_bioc_dir.getCanonicalPath());
					if (!tmp_bioc_dir.mkdirs()) {
						throw new RuntimeException(
								"Couldn't create directory: "
										+ tmp_bioc_dir.getPath());
					}

					System.out.println("Unzip file:"
							+ bioc_zip.getCanonicalPath() + " --> file:"
							+ tmp_bioc_dir.getCanonicalPath());
					unZip(bioc_zip, tmp_bioc_dir);

					local_app_dir = getLocalAppDir();
					System.out.println("Rename file:"
							+ local_app_dir.getCanonicalPath() + " <-- file:"
							+ tmp_bioc_dir.getCanonicalPath());
					// The existing install folder is deleted first, because File.renameTo onto an
					// existing directory behaves differently from platform to platform.
					if ((local_app_dir != null) && (local_app_dir.exists())) {
						deleteDir(local_app_dir);
					}
					tmp_bioc_dir.renameTo(local_app_dir);

					prog_dlg.postClose();

					Utils.postDialog(
							"Installation completed successfully.",
							"Installation Complete",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (ZipException ze) {
					// ZipException is a subclass of IOException, so it must be caught first; it
					// arises, for example, when ZipFile cannot read the download as an archive,
					// and only the downloaded file is then deleted.
					ze.printStackTrace();
					Utils.postDialog("Error fetching installation ZIP file: "
							+ ze.getMessage() + ".\n Please close QSAR and re-try it again.",
							"Download Zip Error", JOptionPane.ERROR_MESSAGE);

					if ((bioc_zip != null) && (bioc_zip.exists())) {
						bioc_zip.delete();
					}

					return;
				} catch (IOException ioe) {
					// Other I/O failures, including a zip entry that would land outside the
					// scratch folder, remove the archive, the scratch folder and the install
					// folder.
					ioe.printStackTrace();
					Utils.postDialog("Error unzipping installation file: "
							+ ioe.getMessage()
							+ ".\n Please close QSAR and re-try it again.",
							"Unzip Error", JOptionPane.ERROR_MESSAGE);

					// clear the directory
					try {
						if ((bioc_zip != null) && (bioc_zip.exists())) {
							bioc_zip.delete();
						}
						if ((tmp_bioc_dir != null) && (tmp_bioc_dir.exists())) {
							deleteDir(tmp_bioc_dir);
						}
						if ((local_app_dir != null) && (local_app_dir.exists())) {
							deleteDir(local_app_dir);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					return;
				} catch (Exception e) {
					e.printStackTrace();
					Utils.postDialog("Error fetching install file: "
							+ e.getMessage(),
							"Download Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on every path, including after the success branch has already posted a
					// close.
					prog_dlg.postClose();
				}
			}
		};
		t.start();
	}

	/**
	 * Deletes depth-first because File.delete removes only empty directories. listFiles returns
	 * null for a non-directory or an unreadable one, and then only dir itself is deleted. Failed
	 * deletes are ignored.
	 */
	public static void deleteDir(File dir) throws IOException {
		File[] des = dir.listFiles();
		if (des != null) {
			for (File de : des) {
				if (de.isDirectory()) {
					deleteDir(de);
				} else {
					de.delete();
				}
			}
		}
		dir.delete();
	}

	public static void unZip(File zip_file, File dest_dir) throws ZipException, IOException {
		// The ZipFile constructor throws ZipException for a file that is not a valid archive;
		// entries are extracted in archive order.
		ZipFile zip = new ZipFile(zip_file);
		System.out.println("unZip called: zip file=" + zip_file.getAbsolutePath()
				+ ", dest=" + dest_dir.getAbsolutePath());
		Enumeration<?> entries_it = zip.entries();
		while (entries_it.hasMoreElements()) {
			extractZipEntry(((ZipEntry) entries_it.nextElement()), zip, dest_dir);
		}
	}

	public static void extractZipEntry(ZipEntry entry, ZipFile zip_file, File dest_dir) throws IOException {
		String entry_name = entry.getName();
		int MAX_BUFFER_SIZE = 4096;

		// Both paths are made canonical so that .. segments are resolved before comparing. With
		// dest /h/LTKB/qsar_unzipping_dir, entry ../x resolves to /h/LTKB/x and is rejected. The
		// added separator also rejects a sibling such as qsar_unzipping_dir2, which a plain
		// startsWith would accept.
		File entry_file = new File(dest_dir, entry_name);
		String dest_path = dest_dir.getCanonicalPath();
		String entry_path = entry_file.getCanonicalPath();
		if (!entry_path.equals(dest_path)
				&& !entry_path.startsWith(dest_path + File.separator)) {
			throw new IOException("Zip entry is outside of the target directory: "
					+ entry_name);
		}
		System.out.println("extractZipEntry called: zip file=" + zip_file.getName() + ", dest=" + dest_dir.getAbsolutePath());
		if (!entry.isDirectory()) {
			// Parent folders are created here because an archive may list a file before its folder
			// entry, or without one.
			File parent_dir = entry_file.getParentFile();
			if (!parent_dir.isDirectory() && !parent_dir.mkdirs()) {
				throw new IOException("Couldn't make directory "
						+ parent_dir.getPath());
			}
			FileOutputStream os = new FileOutputStream(entry_file);

			InputStream is = zip_file.getInputStream(entry);
			int n = 0;
			byte[] buf = new byte[MAX_BUFFER_SIZE];
			while ((n = is.read(buf)) >= 0) {
				os.write(buf, 0, n);
			}
			is.close();
			os.close();
			// the programs of an archive must stay runnable where files carry an executable flag
			if (entry_name.endsWith(".exe")) {
				entry_file.setExecutable(true);
			}
		} else {
			// A directory entry only creates its folder; an existing directory is accepted, and a
			// failure to create one aborts the whole unzip.
			if (!entry_file.isDirectory() && !entry_file.mkdirs()) {
				throw new IOException("Couldn't make directory "
						+ entry_file.getPath());
			}
		}
	}
}
