/*
 * Runs R in batch mode on the script cmd.R in the given working directory and waits for it to
 * exit. The R command and environment depend on whether the platform is Windows. It returns true
 * once the process has ended, whatever its exit code. Any exception, including a failed start or
 * an interrupted wait, is rethrown as an IOException that carries only the original message.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;

import java.io.File;
import java.io.IOException;

public class RCaller {
    public static boolean runRcmd(File workPath) throws IOException {
        boolean isOk = false;
        try {
            // R is run from the local Bioconductor installation's home directory.
            String r_home = BioCInstaller.getLocalBioCHome().getPath();

            String r_cmd = null;
            String[] env = null;
            boolean is_win = ArrayTrackDesk.getSharedInstance().getPlatform() == ArrayTrackDesk.Platform.Windows;
            // On non-Windows platforms HOME, R_HOME and R_SHARE_DIR are passed explicitly to R;
            // on Windows the Rcmd script is run with the inherited environment.
            if (!is_win) {
                // When r_home is null, env stays null and the child process inherits this
                // process's environment.
                env = (r_home != null ? new String[] {"HOME=" + System.getProperty("user.home"),
                        "R_HOME=" + r_home, "R_SHARE_DIR=" + r_home + File.separator + "share"} : null);
                // Runtime.exec splits this single string on whitespace, so "R CMD BATCH" and its
                // flags become separate arguments.
                r_cmd = r_home + File.separator + "bin" + File.separator + "R CMD BATCH --slave --vanilla --internet2 cmd.R";
            } else {
                r_cmd = r_home + File.separator + "bin" + File.separator + "Rcmd BATCH --slave --vanilla cmd.R";
            }

            Process p = Runtime.getRuntime().exec(r_cmd, env, workPath);
            // Blocks the calling thread until R exits; the exit value is not read.
            p.waitFor();
            isOk = true;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return isOk;
    }
}
