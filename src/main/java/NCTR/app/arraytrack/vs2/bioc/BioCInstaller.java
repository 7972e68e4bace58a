/*
 * Locates, checks and installs a local Bioconductor/R tree and its add-on libraries.
 * getLocalBioCHome chooses the home directory from a shared location, the platform or a user
 * preference. Every library path and server URL here is derived from that home, so the archive
 * name asked of the server follows the local directory name. The is... methods only probe the file
 * system. The launch... methods show a progress dialog on the caller's thread, then download,
 * unzip and place the archive on a new thread, reporting the outcome through dialogs.
 */
package NCTR.app.arraytrack.vs2.bioc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk.Platform;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.FileUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class BioCInstaller
{
    /**
     * Archives are resolved as base/<platform>/<name>.zip, where the platform part is the Platform
     * value's string form.
     */
    private static final String BIOC_DIST_SERVER_BASE_URL = "https://downloads.example/webstart/bioc";
    /**
     * Name of the subdirectory under the BioC home that holds libraries; the same name also
     * appears in the add-on URL path.
     */
    private static final String LIBRARIES_DIR_NAME = "library";


    public static File getLocalBioCHome()
    {
        //
        //  Check whether there's a shared location defined that is not a URL.
        //  If so, always use it and assume the code is available under this location.
        //
        String shared_bioc_loc = ArrayTrackDesk.getSharedInstance().getSharedBioCLocation();
        if (shared_bioc_loc != null && ! shared_bioc_loc.startsWith("https://"))
            return new File(shared_bioc_loc);

        //
        //  If a shared location is not defined, at least we know the default value for Linux:
        //
        ArrayTrackDesk.Platform os_platform = ArrayTrackDesk.getSharedInstance().getPlatform();
        if (os_platform == ArrayTrackDesk.Platform.Linux)
            return new File("/usr/lib/R");
            
        //
        //  Default location for OS X
        //
        if (os_platform == ArrayTrackDesk.Platform.OSX)
            return new File("/Library/Frameworks/R.framework/Resources");

        // The release string picks the Windows directory name: "3.5.0" does not start with "3.4",
        // so the name is BioC_R292, while a "3.4.x" value would give BioC_R271.
        String REALEASE = "3.5.0";
        //
        //  If the method made it this far, it means we're on Windows:
        //
        String bioc_dir_name = REALEASE.startsWith("3.4") ? "BioC_R271" : "BioC_R292";
        // The stored preference, when present, replaces the application config directory as the
        // parent; the null default means no preference is set.
        String custom_path_str = ArrayTrackDesk.getSharedInstance().getUserPref(ArrayTrackDesk.LOCAL_BIOC_PARENT_DIR_PROPERTY_NAME, null);
        File parent_dir = (custom_path_str != null)
                            ? new File(custom_path_str)
                            : ArrayTrackDesk.getSharedInstance().getAppConfigDir();
        // launchBioCInstaller creates this parent when needed and unzips the archive into this
        // path.
        return new File(parent_dir, bioc_dir_name);
    }


    public static File getLocalLibrariesDirectory()
    {
        // For example, /usr/lib/R/library on Linux.
        return new File(getLocalBioCHome(), LIBRARIES_DIR_NAME);
    }

    
    public static File getLocalLibraryDirectory(String lib_name)
    {
        return new File(getLocalLibrariesDirectory(), lib_name);
    }
    

    /**
     * The zip name is the last component of the home path plus ".zip": "R.zip" on Linux,
     * "Resources.zip" on OS X and "BioC_R292.zip" on Windows. A local shared location contributes
     * its own last component.
     */
    public static URL getBioCArchiveURL() throws MalformedURLException
    {
        String local_bioc_dirname = getLocalBioCHome().getName();
        String zipfile_name = local_bioc_dirname + ".zip";
        
        return new URL(BIOC_DIST_SERVER_BASE_URL
                        + "/" + ArrayTrackDesk.getSharedInstance().getPlatform()
                        + "/" + zipfile_name);
    }

    
    /**
     * Produces base/<platform>/addons/library/<lib_name>.zip; lib_name is inserted unchanged.
     */
    public static URL getLibraryArchiveURL(String lib_name) throws MalformedURLException
    {
        return new URL(BIOC_DIST_SERVER_BASE_URL
                       + "/" + ArrayTrackDesk.getSharedInstance().getPlatform()
                       + "/addons/" + LIBRARIES_DIR_NAME
                       + "/" + lib_name + ".zip");
    }

    
    /**
     * Prints the canonical path for diagnostics. The home counts as installed whenever it is an
     * existing directory; its contents are not inspected.
     */
    public static boolean isLocalBioCInstalled()
    {
        File local_bioc_dir = getLocalBioCHome();
        try { System.out.println("local_bioc_dir="+local_bioc_dir.getCanonicalPath()); }
            catch (IOException e) { e.printStackTrace(); }
        if (local_bioc_dir == null || ! local_bioc_dir.isDirectory())
            return false;
            
        return true;
    }

    
    public static boolean isLocalLibraryInstalled(String lib_name)
    {
        File local_lib_dir = BioCInstaller.getLocalLibraryDirectory(lib_name);
        // A missing path, or a regular file with the library's name, counts as not installed.
        if (local_lib_dir == null || ! local_lib_dir.isDirectory())
            return false;
            
        return true;
    }

    
    /**
     * Reads the library's DESCRIPTION file, takes the first line starting with "Version:" and
     * compares its value with the wanted version using String.compareTo, which compares
     * lexicographically character by character. An installed "1.4.2" against a wanted "1.4.0"
     * returns true. A missing file, a read error or no Version line all return false, so
     * launchNewestLibraryInstaller treats those cases as needing installation.
     */
    public static boolean isLibraryNewestVersion(String lib_name, String version)
    {
        File verFile = new File(BioCInstaller.getLocalLibraryDirectory(lib_name).toString() + File.separator + "DESCRIPTION");
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(verFile)));
            String line = null;
            while( (line = in.readLine()) != null)
            {
                if(line.startsWith("Version:")){
                    // Splitting "Version: 2.0.1" on ":" leaves " 2.0.1" at index 1, which is then
                    // trimmed before the comparison.
                    String[] verNum = line.split(":");
                    if(verNum[1].trim().compareTo(version) >= 0)
                        return true;
                    else
                        return false;
                }
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException ex)
        {
            return false;
        }
        return false;
    }

    
    /**
     * Does not check whether BioC is already installed; any existing home is replaced. The caller
     * returns as soon as the worker thread starts.
     */
    public static void launchBioCInstaller()
    {
        final File local_bioc_dir = getLocalBioCHome();
        final File local_bioc_parent_dir = local_bioc_dir.getParentFile();
        // The parent must exist before the thread starts, because the downloaded zip and the
        // temporary unzip directory are both placed in it.
        if (! local_bioc_parent_dir.isDirectory())
            if (! local_bioc_parent_dir.mkdirs())
            {
                Utils.postDialog("A required directory does not exist and could not be created.\n"
                                    + "Please adjust file system permissions to allow creating this directory and try again,\n"
                                    + "or alternatively you can create the directory yourself.  The directory to be created is:\n"
                                    + local_bioc_parent_dir.getPath(),
                                    "Directory Could Not Be Created",
                                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
        final Platform os_platform = ArrayTrackDesk.getSharedInstance().getPlatform();

        // The same dialog is handed to the download call, and a UserCanceledException raised
        // during the work ends the thread quietly.
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
                                                        "Installing BioConductor Component",
                                                        false);
        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
        prog_dlg.setVisible(true);

        Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        prog_dlg.post("Downloading BioConductor archive...");
                        
                        //
                        //  Download the whole BioC archive and place the downloaded
                        //  zip file in the same "local_bioc_parent_dir" as the local BioC
                        //  "Home" directory.
                        //
                        File bioc_zip = FileUtilities.fetchFromURL(getBioCArchiveURL(),
                                                          local_bioc_parent_dir,
                                                          false,    // do not close progress_dlg
                                                          prog_dlg);
                        prog_dlg.post("Unzipping downloaded archive...");
                        
                        //
                        //  Unzip the downloaded zip file in a temporary directory under
                        //  'local_bioc_parent_dir':
                        //
                        File tmp_bioc_dir = new File(local_bioc_parent_dir, "bioc_unzipping_dir");
                        // A directory left from an earlier run is removed first, because mkdirs
                        // returns false for an existing directory and that would raise the
                        // exception below.
                        if (tmp_bioc_dir.isDirectory())
                            FileUtilities.deleteDir(tmp_bioc_dir);
                        if (! tmp_bioc_dir.mkdirs())
                            throw new RuntimeException("Couldn't create directory: " + tmp_bioc_dir.getPath());
                        // Windows extracts with the Java helper; other platforms run
                        // /usr/bin/unzip quietly (-qq) with the parent as working directory, and
                        // waitFor blocks until it exits.
                        if (os_platform == Platform.Windows)
                            FileUtilities.unZip(bioc_zip, tmp_bioc_dir);
                        else
                        {
                            Process unzip_proc = Runtime.getRuntime().exec(new String[] { "/usr/bin/unzip",
                                                                                          "-qq",
                                                                                          bioc_zip.getPath(),
                                                                                          "-d",
                                                                                          tmp_bioc_dir.getPath()
                                                                                        },
                                                                           null,
                                                                           local_bioc_parent_dir);
                            unzip_proc.waitFor();
                        }
                            
                        //
                        //  Replace the existing BioC home by the newly unzipped one
                        //
                        if (local_bioc_dir.isDirectory())
                            FileUtilities.deleteDir(local_bioc_dir);
                        // The old home is deleted just before this rename so the target name is
                        // free; the archive contents extracted into the temporary directory then
                        // become the home directly.
                        tmp_bioc_dir.renameTo(local_bioc_dir);
                        
                        // Closes the dialog before the success message is shown; the finally block
                        // closes it again on every path, including cancel and error.
                        prog_dlg.postClose();

                        Utils.postDialog("Installation completed successfully.",
                                            "Installation Complete",
                                            JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (UserCanceledException e) { /* ignore */ }
                    catch (Exception e)
                    {
                        // Every other failure, such as a bad URL or the mkdirs RuntimeException,
                        // is printed and shown with its message.
                        e.printStackTrace();
                        Utils.postDialog("Error fetching install file: " + e.getMessage(),
                                            "Download Error",
                                            JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        prog_dlg.postClose();
                    }
                }
            };
        t.start();
    }

    
    /**
     * Returns at once if the library directory already exists. Otherwise it follows the
     * launchBioCInstaller flow, but it extracts straight into the library directory instead of
     * going through a temporary directory.
     */
    public static void launchLibraryInstaller(final String lib_name)
    {
        if (BioCInstaller.isLocalLibraryInstalled(lib_name))
            return;
            
        // The parent of the BioC home temporarily holds the downloaded zip and is the unzip
        // working directory; unlike in launchBioCInstaller, it is not created here.
        final File local_bioc_parent_dir = BioCInstaller.getLocalBioCHome().getParentFile();
        final File lib_dir = BioCInstaller.getLocalLibraryDirectory(lib_name);
        final Platform platform = ArrayTrackDesk.getSharedInstance().getPlatform();

        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
                                                        "Installing Affymetrix Component",
                                                        false);
        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
        prog_dlg.setVisible(true);

        Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        prog_dlg.post("Downloading " + lib_name + " archive...");
                        File lib_zip = FileUtilities.fetchFromURL(getLibraryArchiveURL(lib_name),
                                                          local_bioc_parent_dir,    // place it here temporarily
                                                          false,    // do not close progress_dlg
                                                          prog_dlg);
                        prog_dlg.post("Unzipping downloaded " + lib_name + " archive...");
                        // Clears any leftover directory before the mkdirs call, which returns
                        // false, and so throws, when the directory already exists.
                        FileUtilities.deleteDir(lib_dir);
                        if (! lib_dir.mkdirs())
                            throw new RuntimeException("Couldn't create directory: " + lib_dir.getPath());
                        if (platform == Platform.Windows)
                            FileUtilities.unZip(lib_zip, lib_dir);
                        else
                        {
                            Process unzip_proc = Runtime.getRuntime().exec(new String[] { "/usr/bin/unzip",
                                                                                          "-qq",
                                                                                          lib_zip.getPath(),
                                                                                          "-d",
                                                                                          lib_dir.getPath()
                                                                                        },
                                                                           null,
                                                                           local_bioc_parent_dir);
                            unzip_proc.waitFor();
                        }
                        prog_dlg.postClose();

                        Utils.postDialog("Installation completed successfully.",
                                            "Installation Complete",
                                            JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (UserCanceledException e) { /* ignore */ }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Utils.postDialog("Error fetching install file: " + e.getMessage(),
                                            "Download Error",
                                            JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        prog_dlg.postClose();
                    }
                }
            };
        t.start();
    }
    
    
    /**
     * Same flow as launchLibraryInstaller, but it is gated on isLibraryNewestVersion, so the
     * library is reinstalled when the installed version compares lower or DESCRIPTION cannot be
     * read.
     */
    public static void launchNewestLibraryInstaller(final String lib_name, String version)
    {
        if (BioCInstaller.isLibraryNewestVersion(lib_name, version))
            return;

        final File local_bioc_parent_dir = BioCInstaller.getLocalBioCHome().getParentFile();
        final File lib_dir = BioCInstaller.getLocalLibraryDirectory(lib_name);
        final Platform platform = ArrayTrackDesk.getSharedInstance().getPlatform();

        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
                                                        "Installing Affymetrix Component",
                                                        false);
        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
        prog_dlg.setVisible(true);

        Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        prog_dlg.post("Downloading " + lib_name + " archive...");
                        File lib_zip = FileUtilities.fetchFromURL(getLibraryArchiveURL(lib_name),
                                                          local_bioc_parent_dir,    // place it here temporarily
                                                          false,    // do not close progress_dlg
                                                          prog_dlg);
                        prog_dlg.post("Unzipping downloaded " + lib_name + " archive...");
                        FileUtilities.deleteDir(lib_dir);
                        // The exists check lets a directory that deleteDir left in place be reused
                        // instead of raising an error.
                        if (!lib_dir.exists() && ! lib_dir.mkdirs())
                            throw new RuntimeException("Couldn't create directory: " + lib_dir.getPath());
                        if (platform == Platform.Windows)
                            FileUtilities.unZip(lib_zip, lib_dir);
                        else
                        {
                            Process unzip_proc = Runtime.getRuntime().exec(new String[] { "/usr/bin/unzip",
                                                                                          "-qq",
                                                                                          lib_zip.getPath(),
                                                                                          "-d",
                                                                                          lib_dir.getPath()
                                                                                        },
                                                                           null,
                                                                           local_bioc_parent_dir);
                            unzip_proc.waitFor();
                        }
                        prog_dlg.postClose();

                        Utils.postDialog("Installation completed successfully.",
                                            "Installation Complete",
                                            JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (UserCanceledException e) { /* ignore */ }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Utils.postDialog("Error fetching install file: " + e.getMessage(),
                                            "Download Error",
                                            JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        prog_dlg.postClose();
                    }
                }
            };
        t.start();
    }

}
