/*
 * Copies the report's bundled classpath resources into a folder the user picks, so an R run can
 * build the report there. Constructing it does the text export: choose the folder, ask before
 * reusing an existing one, then copy every fnames_txt entry, rewriting the setwd line of Reports.R
 * to point at that folder. Images need a separate saveImages call, as main makes after
 * construction. RLauncher also uses the static home-folder helpers to find a bundled R.
 */
package NCTR.app.arraytrack.vs2.wizards.microbial;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class MicrobialReport {

	/**
	 * setLocalReportDir must run first, since every later step reads report_dir. If the user
	 * answers No or Cancel to the prompt, nothing is copied. Copy errors are printed, not thrown,
	 * so the declared IOException can only come from folder creation.
	 */
	public MicrobialReport() throws IOException {
		setLocalReportDir();
		int op = -1;
		boolean isRptExisting = isReportExisting();
		if (isRptExisting) {
			op = JOptionPane
					.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"The report folder is not empty, do you want to overwrite it?");
		} else {
			createOutputDir(getLocalReportDir().getPath());
		}
		if (!isRptExisting || (isRptExisting && op == JOptionPane.YES_OPTION)) {
			try {
				saveTXTs(fnames_txt, path_resource_folder, getLocalReportDir()
						.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the folder along with any missing parents and leaves an existing folder as it is; a
	 * false result from mkdirs becomes an IOException naming the absolute path.
	 */
	private void createOutputDir(String dirName) throws IOException {
		File dir = new File(dirName);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("Unable to create "
						+ dir.getAbsolutePath());
			}
		}
	}

	public void saveImage(String src, String dest, String format)
			throws IOException {
		System.out.println("savaImage src=" + src + ", dest=" + dest);
		BufferedImage bi = loadImage(src);
		File outputfile = new File(dest);
		ImageOutputStream ios = ImageIO.createImageOutputStream(outputfile);
		ImageIO.write(bi, format, ios);
		ios.close();
	}

	public void saveImages(String[] src, String input_folder,
			String output_folder, String format) throws IOException {
		for (String fname : src) {
			// input_folder is a classpath prefix that already ends in '/', so no separator is
			// added here; e.g. icon_ecoli with png reads .../resources/icon_ecoli.png and writes
			// <output_folder>/icon_ecoli.png.
			String fname_src = input_folder + fname + "." + format;
			String fname_output = output_folder + File.separatorChar + fname
					+ "." + format;
			saveImage(fname_src, fname_output, format);
		}
	}

	private BufferedImage loadImage(String path) throws IOException {
		System.out.println("load img=" + path);
		BufferedImage bg = ImageIO.read(classLoader.getResource(path));
		return bg;
	}

	private InputStream loadTXT(String path) {
		System.out.println("path css=" + path);
		InputStream is = classLoader.getResourceAsStream(path);
		return is;
	}

	private void saveTXT(String src, String dest) throws IOException {
		System.out.println("savaTXT in_path=" + src + ", out_path=" + dest);
		InputStream in = loadTXT(src);
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader inr = new BufferedReader(isr);
		PrintWriter pwriter = new PrintWriter(new BufferedWriter(new FileWriter(
				new File(dest))));
		String line = null;
		while ((line = inr.readLine()) != null) {
			// Only lines of Reports.R that start with setwd are rewritten, and the folder path
			// gets forward slashes, e.g. C:\Users\a\ECID_Report becomes
			// setwd("C:/Users/a/ECID_Report").
			if (src.endsWith("Reports.R") && line.startsWith("setwd")) {
				line = "setwd(\""
						+ getLocalReportDir().getPath().replace("\\", "/")
						+ "\")";
			}
			pwriter.println(line);
		}
		pwriter.flush();
		pwriter.close();
	}

	public void saveTXTs(String[] src, String input_folder, String output_folder)
			throws IOException {
		for (String fname : src) {
			String fname_src = input_folder + fname;
			String fname_output = output_folder + File.separatorChar + fname;
			saveTXT(fname_src, fname_output);
		}
	}

	public void runReport() {
		// Only constructs a launcher with no report folder; no script is started here.
		new RLauncher(null);
	}

	public static File getLocalArraytrackDir() {
		// Falls back to a lone backslash when user.home is unset; e.g. a home of /home/u gives
		// /home/u/ArrayTrack.
		return new File(new File(System.getProperty("user.home", "\\")),
				ARRAYTRACK_LOCAL_DIR_NAME);
	}

	public static File getLocalHomeDir() {
		return new File(getLocalArraytrackDir(), "ECID");
	}

	/**
	 * True for any existing, readable directory, whether empty or not, and that is what triggers
	 * the overwrite prompt.
	 */
	public boolean isReportExisting() {
		File local_dir = getLocalReportDir();
		if (local_dir != null && local_dir.isDirectory() && local_dir.canRead())
			return true;
		else
			return false;
	}

	public File getLocalReportDir() {
		return report_dir;
	}

	private void setLocalReportDir() {
		// report_dir is still null when the constructor calls this, so the default is
		// <home>/ArrayTrack/ECID/ECID_Report. The chooser opens there, and only an approved choice
		// replaces it.
		report_dir = (getLocalReportDir() == null) ? new File(
				getLocalHomeDir().getPath() + File.separatorChar
						+ "ECID_Report") : getLocalReportDir();
		StatefulFileChooser file_dlg = new StatefulFileChooser(
				StatefulFileChooser.PathStoreMedia.Memory, this.report_dir.getPath(), "ECID_Report");
		file_dlg.setDialogTitle("Select Folder for Exporting Report");
		file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
			report_dir = file_dlg.getSelectedFile();
		}
	}

	public static void main(String[] args) {
		try {
			MicrobialReport mr = new MicrobialReport();
			mr.saveImages(fnames_png, path_resource_folder,
					mr.getLocalReportDir().getPath(), "png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static ClassLoader classLoader = ImageIcons.class.getClassLoader();
	public static final String ARRAYTRACK_LOCAL_DIR_NAME = "ArrayTrack";
	public static final String path_resource_folder = "NCTR/app/arraytrack/vs2/wizards/microbial/resources/";

	public static String[] fnames_png = { "icon_subtitle", "icon_pensil",
			"icon_ecoli" };
	public static String[] fnames_jpg = { "E.coli-Th1" };
	public static String[] fnames_txt = { "style1.css", "Reports.R",
			"reportMeDist.R", "Annotated-ECID-ProbeSet-Lookup-Key.txt",
			"ECID_Report.Rmd" };
	private File report_dir;
}
