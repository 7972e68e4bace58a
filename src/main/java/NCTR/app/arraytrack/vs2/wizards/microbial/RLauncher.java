/*
 * Runs an R script through an Rscript executable on a background thread while a progress dialog
 * shows, and saves the script's standard output to log_R.log in the report folder. Rscript is
 * looked up in the shared BioC location when ArrayTrackDesk names one, otherwise under the local
 * BioC home. isLocalRInstalled can check a bundled copy under the ArrayTrack home folder, but
 * run_script uses only the shared path. The report folder must be set, through the constructor or
 * setReport_dir, before run_script is called, because the log file is opened inside it.
 */
package NCTR.app.arraytrack.vs2.wizards.microbial;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.util.swing.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class RLauncher {
	/**
	 * Action command of the event sent to the listener once the script's output ends.
	 */
	public static final String R_CMD_SUCC = "R_Scripts_Running_Succ";
	public static final String BioC_R_LOCAL_DIR_NAME = "R-3.0.2";
	/**
	 * Resolved against the ArrayTrack home folder, e.g.
	 * <home>/ArrayTrack/R-3.0.2/bin/x64/Rscript.exe on Windows.
	 */
	public static final String BioC_R_LOCAL_APP_NAME = BioC_R_LOCAL_DIR_NAME
			+ File.separatorChar + "bin" + File.separatorChar + "x64"
			+ File.separatorChar + "Rscript.exe";
	/**
	 * Read when an RLauncher is created, so the shared ArrayTrackDesk must already exist. Without a
	 * shared location, the bin folder of the local R home (e.g. /usr/lib/R/bin) is used.
	 */
	public final String BioC_R_Shared_Loc = ArrayTrackDesk
			.getSharedInstance().getSharedBioCLocation() != null ? ArrayTrackDesk.getSharedInstance().getSharedBioCLocation()
			: new File(NCTR.app.arraytrack.vs2.bioc.BioCInstaller.getLocalBioCHome(), "bin").getPath();

	public RLauncher(File output_dir) {
		this.report_dir = output_dir;
	}

	public File getLocalRApp() {
		return new File(MicrobialReport.getLocalArraytrackDir(),
				BioC_R_LOCAL_APP_NAME);
	}

	public boolean isLocalRInstalled() {
		File local_R = getLocalRApp();
		System.out.println("local_R=" + local_R.getPath());
		if (local_R != null && local_R.isFile() && local_R.canExecute())
			return true;
		else
			return false;
	}

	/**
	 * A separator is added only when one is missing, e.g. "R\bin" becomes "R\bin\Rscript.exe"
	 * (plain "Rscript" outside Windows).
	 */
	public String getSharedRApp() {
		String rscript = File.separatorChar == '\\' ? "Rscript.exe" : "Rscript";
		if (!BioC_R_Shared_Loc.endsWith(File.separator))
			return BioC_R_Shared_Loc + File.separatorChar + rscript;
		else
			return BioC_R_Shared_Loc + rscript;
	}

	public boolean isSharedRInstalled() {
		File shared_R = new File(getSharedRApp());
		System.out.println("shared_R=" + shared_R.getPath());
		if (shared_R != null && shared_R.isFile() && shared_R.canExecute())
			return true;
		else
			return false;
	}

	/**
	 * Returns at once because the work runs on a new thread, so al is called from that thread and
	 * not from the Swing event thread.
	 */
	public void run_script(final String cmd_str, final ActionListener al) {
		final ProgressDialog prog_dlg = new ProgressDialog(
				ArrayTrackDesk.getSharedInstance(), "Generating Report", false);
		prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance());
		prog_dlg.setVisible(true);
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String cmd = null;
					// This quoted form is echoed to the console, and the whole string is used as
					// the command line when no shared Rscript is found.
					if (isSharedRInstalled()) {
						cmd = '\"' + getSharedRApp() + "\" " + '\"' + cmd_str
								+ '\"';
					} else {
						cmd = "Null path of R";
					}
					System.out.println("cmd=" + cmd);
					// The program and the script go as separate arguments, so paths with spaces need no quotes.
					Process p = isSharedRInstalled() ? Runtime.getRuntime().exec(new String[] { getSharedRApp(), cmd_str }) : Runtime.getRuntime().exec(cmd);
					// get the input stream and find the content
					InputStream lsOut = p.getInputStream();
					InputStreamReader r = new InputStreamReader(lsOut);
					BufferedReader in = new BufferedReader(r);
					String line;
					PrintWriter pwriter = new PrintWriter(
							new BufferedWriter(new FileWriter(new File(
									getReport_dir().getPath()
											+ File.separatorChar
											+ "log_R.log"))));
					// Lines are copied until Rscript closes its output, so this loop ends only
					// when the script has finished writing.
					while ((line = in.readLine()) != null) {
						System.out.println(line);
						pwriter.println(line);
					}
					pwriter.flush();
					pwriter.close();
					if (prog_dlg != null)
						prog_dlg.postClose();
					if (al != null) {
						// The Process is the event source, so the listener can read its state.
						al.actionPerformed(new ActionEvent(p,
								ActionEvent.ACTION_PERFORMED, R_CMD_SUCC));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the dialog on failure paths as well; on success, postClose runs
					// twice.
					if (prog_dlg != null)
						prog_dlg.postClose();
				}
			}
		};
		t.start();
	}

	public File getReport_dir() {
		return report_dir;
	}

	public void setReport_dir(File report_dir) {
		this.report_dir = report_dir;
	}

	private File report_dir;
}
