/*
 * Finds, downloads and unpacks a zip archive of PLink-related components into a per-user
 * directory. The base URL and a version suffix come from system properties, and the archive URL is
 * base/platform/MySNPTrack<version>.zip. getLocalPLinkCHome chooses the install directory, which
 * every other method derives its paths from. launchPLinkCInstaller fetches the zip into that
 * directory's parent on a background thread, extracts it into a temporary directory, and then
 * swaps the temporary directory into place. launchPLinkCUpdater first moves the current install
 * aside under a timestamped name and only then calls the installer.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SNPTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.FileUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class SNP_Installer 
{
  public static final String PLINKC_DIST_SERVER_BASE_URL_KEY = "SNPTrack.Plink.Installer.URL";
  public static final String PLINKC_DIST_ZIP_FILE_VERSION_KEY = "SNPTrack.Plink.Installer.Version";
  public static final String PLINKC_DIST_SERVER_BASE_URL_DFLT = "http://downloads.example/webstart/snptrack/plink";

  public static final String PLINKC_LOCAL_DIR_WINDOWS = "MySNPTrack";

  private static final String PLINKC_DIST_SERVER_BASE_URL = System.getProperty(PLINKC_DIST_SERVER_BASE_URL_KEY, PLINKC_DIST_SERVER_BASE_URL_DFLT);
  /**
   * The suffix defaults to empty, giving "MySNPTrack.zip"; with the property set to "2" the name
   * becomes "MySNPTrack2.zip".
   */
  private static final String PLINKC_DIST_ZIP_FILE_VERSION = System.getProperty(PLINKC_DIST_ZIP_FILE_VERSION_KEY, "");
  
  private static URL getPLinkCArchiveURL() throws MalformedURLException {
	  String zipfile_name = PLINKC_LOCAL_DIR_WINDOWS + PLINKC_DIST_ZIP_FILE_VERSION + ".zip"; 
	  // The platform segment is the string form of the desk's Platform value, so each platform has
	  // its own archive directory on the server.
	  return new URL(PLINKC_DIST_SERVER_BASE_URL + "/" + ArrayTrackDesk.getSharedInstance().getPlatform() + "/" + zipfile_name);
  }

  public static File getLocalPLinkCHome() 
  {
	  String shared_bioc_loc = SNPTrackDesk.getSNPSharedInstance().getSharedPLinkCLocation();
	  if (shared_bioc_loc != null && !shared_bioc_loc.startsWith("http://")) { // if url of this dir is provided by server then this dir is not found locally
		  return new File(shared_bioc_loc);
	  }

      // The returned platform is discarded; the directory name below is the same on every
      // platform.
      SNPTrackDesk.getSharedInstance_2().getPlatform();
      String bioc_dir_name = "MySNPTrack";
            
      String custom_path_str = SNPTrackDesk.getSharedInstance_2().getUserPref(
    		  SNPTrackDesk.LOCAL_PLINKC_PARENT_DIR_PROPERTY_NAME, null);
      // A user-preference parent directory overrides the application config directory.
      File parent_dir = custom_path_str != null ? new File(custom_path_str) 
    		  : SNPTrackDesk.getSharedInstance_2().getAppConfigDir();
      
      return new File(parent_dir, bioc_dir_name);
  }
  
  public static boolean isLocalPLinkCInstalled() {
      File local_bioc_dir = getLocalPLinkCHome();
      // Only the directory's existence is checked, not its contents.
      if (local_bioc_dir != null && local_bioc_dir.isDirectory()) {
    	  return true;
      }
      else {
    	  return false;
      }      
  }
  
  public static boolean isLocalPLinkCOutdated() {
      File local_bioc_dir = getLocalPLinkCHome();
      Utils.println_debug("local zip file expected=" + local_bioc_dir.getParentFile().getPath() 
    		  + File.separator + PLINKC_LOCAL_DIR_WINDOWS + PLINKC_DIST_ZIP_FILE_VERSION + ".zip");
      // The install counts as current only when the install directory exists and the zip named for
      // the configured version sits in its parent directory, where the installer passes its
      // download target.
      if (local_bioc_dir != null && local_bioc_dir.exists() 
    		  && (new File(local_bioc_dir.getParentFile().getPath() 
    		  + File.separator + PLINKC_LOCAL_DIR_WINDOWS + PLINKC_DIST_ZIP_FILE_VERSION + ".zip")).exists()) {
    	  return false;
      }
      else {
    	  return true;
      }      
  }
	
  public static void launchPLinkCInstaller()
  {
    File local_bioc_dir = getLocalPLinkCHome();
    // The parent must exist before the download starts, because fetchFromURL is given it as the
    // target directory.
    File local_bioc_parent_dir = local_bioc_dir.getParentFile();
    
    // if local parent dir does not exist, then create it, if we can't then complain
    if (!local_bioc_parent_dir.isDirectory() && !local_bioc_parent_dir.mkdirs()) {
    	Utils.postDialog("A required directory does not exist and could not be created.\n" +
			"Please adjust file system permissions to allow creating this directory and try again,\n" +
			"or alternatively you can create the directory yourself.  The directory to be created is:\n" +
			local_bioc_parent_dir.getPath(), "Directory Could Not Be Created", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    
    ArrayTrackDesk.Platform os_platform = ArrayTrackDesk.getSharedInstance().getPlatform();

    // The dialog is created and shown on the calling thread; the worker thread only posts messages
    // to it and closes it.
    final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Installing PLink Related Components", false);
    prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
    prog_dlg.setVisible(true);
    
    // This does the actual download and unpacking of the PLink archive.
    // Since this could take a long time it runs in a thread so the GUI doesn't lock up
    Thread t = new Thread() {
    	@Override
    	public void run() {
            try {

				//get url for package to download
				prog_dlg.post("Downloading PLink related archive...");
				// A cancel from the dialog arrives as UserCanceledException, which the catch below
				// ignores so no error dialog appears; the finally block still closes the progress
				// dialog.
				File bioc_zip = FileUtilities.fetchFromURL(getPLinkCArchiveURL(), local_bioc_parent_dir, false, prog_dlg);
				
				prog_dlg.post("Unzipping downloaded archive...");            
				// Extracting into a temporary directory leaves any existing install untouched
				// until extraction has finished.
				File tmp_bioc_dir = new File(local_bioc_parent_dir, "plinkc_unzipping_dir");
				if (tmp_bioc_dir.isDirectory()) { // remove temp dir in case it exists already
					FileUtilities.deleteDir(tmp_bioc_dir);
				}
				if (!tmp_bioc_dir.mkdirs()) {
					throw new RuntimeException("Couldn't create directory: " + tmp_bioc_dir.getPath());
				}
			
				if (os_platform == ArrayTrackDesk.Platform.Windows) {
					//use class to decompress windows based zip file
					FileUtilities.unZip(bioc_zip, tmp_bioc_dir);
				}
				else {
					//execute the system unzip process on other platforms
					Process unzip_proc = 
						Runtime.getRuntime().exec(new String[]{"/usr/bin/unzip", "-qq", bioc_zip.getPath(), "-d", tmp_bioc_dir.getPath()}, 
						null, local_bioc_parent_dir);
					// waitFor blocks so that the swap below only starts after the external unzip
					// process has ended.
					unzip_proc.waitFor();
				}
            
				if (local_bioc_dir.isDirectory()) { //remove old install dir if it exists
					FileUtilities.deleteDir(local_bioc_dir);
				}
				// The temporary directory and the install directory share a parent, so a rename
				// moves the new files into place.
				tmp_bioc_dir.renameTo(local_bioc_dir);
      	        prog_dlg.postClose();
      	        Utils.postDialog("Installation completed successfully.", "Installation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (UserCanceledException ucex) { }
            catch (Exception e) { 
              e.printStackTrace();
              Utils.postDialog("Error fetching install file: " + e.getMessage(), "Download Error", JOptionPane.ERROR_MESSAGE);
            } 
            finally {
      	      prog_dlg.postClose();
            }
    	} // run
    };
    t.start();
  }

  public static void launchPLinkCUpdater() {
	  // backup the current version
	  Date date = new Date();
	  // Turns the locale date-time text into a string usable in a file name: colons and commas
	  // become spaces, then each run of whitespace becomes one underscore, so "a:b, c" becomes
	  // "a_b_c".
	  String str_date = DateFormat.getDateTimeInstance().format(date).trim().replaceAll(":", " ");
	  str_date = str_date.replaceAll(",", " ");
	  str_date = str_date.replaceAll("\\s+", "_");  
	  Utils.println_debug("Cur date str=" + str_date);
	  
	  File f_old = getLocalPLinkCHome();
	  String str_old_path = f_old.getPath();
	  if (str_old_path.endsWith(File.separator)) {
		  str_old_path = str_old_path.substring(0, 	str_old_path.length()-2);
	  }
		
	  try {
		  //download to check if the zip file is available on the server
		  URL url = getPLinkCArchiveURL();
		  // getContent throws IOException when the archive cannot be reached, so availability is
		  // checked before anything is renamed and a failure leaves the current install in place.
		  if (url.getContent() == null) {
			  throw new IOException("New archive file are not available.\n" + url.getPath());
		  }
		  	
		  //rename the folder will be replaced by new one.
		  if (!f_old.renameTo(new File(str_old_path + "_" + str_date))) {
			  throw new SecurityException("There are still files opened in the folder " + str_old_path);
		  }
	  }
	  catch (SecurityException se) {
		  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The PLINK package is not updated successfully.\n" 
		  + "Please close all SNPTrack related winodows(including gPlink and Haploview), and then restart.");
		  return;
	  }
	  catch (MalformedURLException e) {
		  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The PLINK package is not updated successfully.\n"
		    + e.getMessage());
		  e.printStackTrace();
		  return;
	  }
	  catch (IOException e) {
		  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The PLINK package is not updated successfully.\n"
		  + "Please close all SNPTrack related winodows(including gPlink and Haploview), and then restart.");
		  e.printStackTrace();
		  return;
	  }
		  
	  // The old directory has been moved away, so the installer's deletion of an existing install
	  // dir is skipped and the new files take its place.
	  launchPLinkCInstaller();   
  }
}
