/*
 * Turns CEL files into a single result file by running R, either as a local executable or through
 * a remote HTTP server. Both callRServer overloads pack their choices into a six-int method code
 * array and pass it to convertCelFiles, which picks the path from the location string. The local
 * path copies the files into a scratch directory and runs ClientRCelProcessor there. The remote
 * path posts the method codes and then a zip of the files, and reads back one zipped entry or
 * shows an HTML error page. Failures on either path reach the caller as CallRServerException.
 */
package NCTR.app.arraytrack.vs2.bioc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.analysis.clustering.CallRServerException;
import NCTR.app.arraytrack.vs2.analysis.clustering.CelToTxt;
import NCTR.util.FileUtilities;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;

public class RServerProxy {

	/**
	 * the method to send file to the R server
	 * 
	 * @param rLoc
	 * @param celFiles
	 * @param method
	 * @param userFlagParameters
	 * @return File
	 * @throws CallRServerException
	 */
	public static File convertCelFiles(String rLoc, File[] celFiles, int[] method,
			String userFlagParameters) throws CallRServerException {
		// if the specified RLoc is a local file, use it as the executable, otherwise upload data to
		// the remote server

		if (rLoc.startsWith("http:") == false) {// NOT a URL, so it's a local executable file
			try {
				// createTempFile is used only to get a unique name; the file is deleted and a
				// directory is made at the same path.
				File workDir = File.createTempFile("RLinker", "");
				workDir.delete();
				workDir.mkdirs();

				FileUtilities.copyFilesToDir(celFiles, workDir);
				String rCmd = rLoc;
				// Picks the R executable under the location, e.g. "/opt/R" holding bin/R becomes
				// "/opt/R/bin/R", while a plain folder "/opt/x" becomes "/opt/x/R".
				if (rLoc.contains("BioC_R2") || new File(rLoc, "bin" + File.separator + "R").isFile()) { // an R home (BioC_R2 package, installed R) keeps R under bin
					rCmd += File.separator + "bin" + File.separator + "R";
				} else {
					rCmd += File.separator + "R";
				}
				File outputFile = ClientRCelProcessor.processFilesInDir(workDir, method, rCmd,
						rLoc, userFlagParameters);

				// copy output file to temp location outside of the work directory
				File outputFileCopy = ArrayTrackDesk.getSharedInstance().createTempFile("rlinker");
				// The output lives inside workDir, so it must be copied out before deleteDir
				// removes the directory.
				FileUtilities.copy(outputFile, outputFileCopy);
				FileUtilities.deleteDir(workDir);
				return outputFileCopy;
			} catch (Exception e) {
				e.printStackTrace();
				throw new CallRServerException("Local R Error: " + e);
			}
		}
		// ------------------------------------------------------------------------
		// run the rlinker with a specified HTML URL
		URL url = null;
		HttpURLConnection urlConn = null;
		// Parse RLoc
		String urlPattern = "(http)?(://)?([^/]+)(/[^/]*)?(/[^/]*)?";
		Pattern p = Pattern.compile(urlPattern);
		Matcher m = p.matcher(rLoc);

		String protocol = "http";
		String host = "rserver.example:8080";
		String path = "/RLink";
		String name = "/RLinker";

		if (m.find()) {
			// groups: 1 = protocol, 3 = host, 4 = path, 5 = program name;
			// missing parts keep their defaults
			if (m.group(1) != null) {
				protocol = m.group(1);
			}
			if (m.group(3) != null) {
				host = m.group(3);
			}
			if (m.group(4) != null) {
				path = m.group(4);
			}
			if (m.group(5) != null) {
				if (!m.group(5).equals("/")) {
					name = m.group(5);
				}
			}
		} else {
			throw new CallRServerException("rserver_loc is malformed");
		}

		// Try to connect to RLinker urls on host using protocol
		try {
			String urlStr = protocol + "://" + host + path + name;
			System.out.println("Trying RServer URL: " + urlStr + "...");

			url = new URL(urlStr);
			// Opening the connection does not contact the server yet; the request is sent when the
			// output stream is first taken.
			urlConn = (HttpURLConnection) (url.openConnection());
			System.out.println("RServer URL OK.");
		} catch (MalformedURLException ex) {
			if (ex.getMessage() != null) {
				throw new CallRServerException(ex.getMessage());
			} else {
				throw new CallRServerException("rserver_loc is malformed");
			}
		} catch (IOException ex) {
			if (ex.getMessage() != null) {
				throw new CallRServerException(ex.getMessage());
			} else {
				throw new CallRServerException("Can't connect with RServer");
			}
		}

		// ---------------------------------------
		// Figure out some stuff about the connection
		try {
			urlConn.setRequestMethod("POST");
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
		} catch (ProtocolException ex) {
			if (ex.getMessage() != null) {
				throw new CallRServerException(ex.getMessage());
			} else {
				throw new CallRServerException("Protocol Exception");
			}
		} catch (IllegalStateException ex) {
			if (ex.getMessage() != null) {
				throw new CallRServerException(ex.getMessage());
			} else {
				throw new CallRServerException("IllegalState Exception");
			}
		}

		try {

			urlConn.setRequestProperty("Content-Type", "ZIP/CEL32");
			// Each code is written as four big-endian bytes straight onto the request body, so a
			// six-code array puts 24 bytes ahead of the zip archive.
			DataOutputStream methodOut = new DataOutputStream(urlConn.getOutputStream());
			for (int value : method) {
				methodOut.writeInt(value);
			}
			// send the zipped file to the server
			ZipOutputStream zipOut = new ZipOutputStream(urlConn.getOutputStream());
			byte[] buff = new byte[2048];
			int len = 0;
			// Each file becomes one zip entry named after the file only, so two inputs with the
			// same name give duplicate entries.
			for (File file : celFiles) {
				FileInputStream in = new FileInputStream(file);
				zipOut.putNextEntry(new ZipEntry(file.getName()));
				while ((len = in.read(buff)) > 0) {
					zipOut.write(buff, 0, len);
				}
				zipOut.closeEntry();
				zipOut.flush();
				in.close();
			}
			// Closing the zip ends the request body; getContentType then reads the response
			// headers and picks the branch below.
			zipOut.close();

			String type = urlConn.getContentType();
			System.out.println("BioC server returning content type \"" + type + "\"");

			if (type.equals("ZIP/TXT32")) {
				ZipInputStream zipIn = new ZipInputStream(urlConn.getInputStream());
				// Only the first entry of the returned archive is read; any further entries are
				// ignored.
				ZipEntry entry = zipIn.getNextEntry();
				if (entry != null) {
					// reading output from server
					File probeFile = File.createTempFile("probe", "");
					// The returned file is removed when the JVM exits, so callers that need it
					// longer must copy it.
					probeFile.deleteOnExit();
					FileOutputStream out = new FileOutputStream(probeFile);
					while ((len = zipIn.read(buff)) > 0) {
						out.write(buff, 0, len);
					}
					out.close();
					zipIn.closeEntry();
					zipIn.close();
					return probeFile;
				} else {
					throw new CallRServerException("receive data failed, null entry");
				}
			} else if (type.startsWith("RLink/Error")) {
				// The server's error page is shown to the user before the failure is reported to
				// the caller.
				showError(urlConn.getInputStream());
				throw new CallRServerException("Server failed");
			} else {
				throw new CallRServerException("Unknown response type returned by server: \""
						+ type + "\"");
			}

		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				throw new CallRServerException(ex.getMessage());
			} else {
				throw new CallRServerException("Client Failed");
			}
		}
	}

	// the RServerLoc can be a URL or a local file
	public static File callRServer(String rserverLoc, File celFile, int algorithm, int scaleTgt,
			String userFlagParameters) throws CallRServerException {
		File[] celFiles = { celFile };
		try {
			// the last entry holds the normalization target
			int[] method = { 0, 0, 0, 0, 0, CelToTxt.DEFAULT_NORM_TGT };
			// a non-zero scale target replaces the default normalization target
			if (scaleTgt != 0) {
				// Zero keeps the default target and a negative value is rejected, while, e.g., 500
				// is sent as the target.
				if (scaleTgt > 0) {
					method[5] = scaleTgt;
				} else {
					throw new CallRServerException(
							"the target of scaled intensity is must larger than zero!");
				}
			}

			// Only algorithm 5 changes the first code; any other value is sent as 0.
			if (algorithm == 5) {
				method[0] = 5;
			}

			return convertCelFiles(rserverLoc, celFiles, method, userFlagParameters);
		} catch (Exception ex) {
			throw new CallRServerException(ex.getMessage());
		}
	}

	public static File callRServer(String rserverLoc, File[] celFiles, CelToTxt.Method method,
			int scaleTgt, String userFlagParameters) throws CallRServerException {
		try {
			// The enum ordinal becomes the first code, so reordering the Method constants changes
			// what the server receives.
			int[] methodCodes = { method.ordinal(), 0, 0, 0, 0, 0 };

			if (method.ordinal() == 0) {
				// Unlike the single-file overload, zero is sent as is here rather than replaced by
				// the default target, and only ordinal 0 sends a target at all.
				if (scaleTgt >= 0) {
					methodCodes[5] = scaleTgt;
				} else {
					throw new CallRServerException(
							"the target of scaled intensity is must larger than zero!");
				}
			}

			if (method.ordinal() == 2) {
				// Ordinal 2 sends the fixed codes 1, 2, 1, 1 in slots 1 to 4.
				methodCodes[1] = 1;
				methodCodes[2] = 2;
				methodCodes[3] = 1;
				methodCodes[4] = 1;
			}

			return convertCelFiles(rserverLoc, celFiles, methodCodes, userFlagParameters);
		} catch (Exception ex) {
			throw new CallRServerException(ex.getMessage());
		}
	}

	/**
	 * Renders the HTML read from the stream in a read-only pane; a read error is only printed, and
	 * the window still opens with whatever was read.
	 */
	private static void showError(InputStream in) {
		JEditorPane jep = new JEditorPane();
		jep.setEditable(false);
		EditorKit htmlKit = jep.getEditorKitForContentType("text/html");

		HTMLDocument doc = (HTMLDocument) htmlKit.createDefaultDocument();
		jep.setEditorKit(htmlKit);

		try {
			jep.read(in, doc);
		} catch (IOException e) {
			System.err.println(e);
		}
		JScrollPane scrollPane = new JScrollPane(jep);

		JFrame f = new JFrame("RLinker Error Message");
		// Closing the window disposes only this frame and leaves the application running.
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.getContentPane().add(scrollPane);
		f.setSize(512, 342);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the frame on screen, e.g. a 1920 by 1080 screen puts its corner at (704, 369).
		f.setLocation((int) ((screenSize.getWidth() - 512) / 2),
				(int) ((screenSize.getHeight() - 342) / 2));
		f.setVisible(true);
	}
}
