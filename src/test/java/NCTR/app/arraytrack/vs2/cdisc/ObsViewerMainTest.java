/*
 * Starts the observations viewer for study 23 against an in-memory database seeded with the DM
 * domain's USUBJID and AGE variables and one observation, then drives its File menu and the Schema
 * Browser plugin from the test thread. A daemon thread polls every 300 ms on the event thread and
 * answers any visible dialog: file choosers get chosenFile, and option panes get their first
 * button, with each pane's title collected in answered. Tests set chosenFile through clickFileMenu
 * before clicking, then check the recorded dialog titles and read AGE values back through ages().
 */
package NCTR.app.arraytrack.vs2.cdisc;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsViewer;

/**
 * The stand-alone observations viewer (ObsViewer.main, study 23, domain DM) on an in-memory
 * stand-in database, filled from compliant files. Option panes are answered with their first
 * button and their titles recorded; file choosers get {@link #chosenFile} (needs xvfb-run).
 */
public class ObsViewerMainTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:standin:oracle:mem:OBSVIEWER;DB_CLOSE_DELAY=-1";
	/**
	 * Written by the test thread in clickFileMenu and read by the closer thread, hence volatile;
	 * while it is null, file choosers are left open.
	 */
	static volatile File chosenFile;
	/**
	 * Appended on the event thread and read by the tests, so it needs a thread-safe list; it is
	 * never cleared, so a title recorded in one test is still present in later ones.
	 */
	static final List<String> answered = new CopyOnWriteArrayList<String>();
	static JFrame frame;

	@BeforeClass
	public static void startViewer() throws Exception {
		// Started before ObsViewer.main so that dialogs shown during startup are also answered;
		// any exception from the sleep or the scan is swallowed and the loop goes on.
		Thread closer = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(300);
						// Runs the scan on the event thread so that Swing components are touched
						// only there; a modal dialog keeps pumping events while it is open, so
						// this still runs while a menu action waits on that dialog.
						EventQueue.invokeAndWait(() -> {
							for (Window w : Window.getWindows()) {
								if (!(w instanceof JDialog) || !w.isVisible())
									continue;
								JFileChooser fc = (JFileChooser) CdiscJobsTest.find((JDialog) w, JFileChooser.class);
								JOptionPane op = (JOptionPane) CdiscJobsTest.find((JDialog) w, JOptionPane.class);
								if (fc != null && chosenFile != null) {
									fc.setSelectedFile(chosenFile);
									fc.approveSelection();
								} else if (op != null) {
									answered.add(((JDialog) w).getTitle());
									// Panes built with custom options get the first of them;
									// standard panes get OK_OPTION.
									op.setValue(op.getOptions() != null ? op.getOptions()[0] : (Object) JOptionPane.OK_OPTION);
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive after the tests end, even though its loop
		// never exits.
		closer.setDaemon(true);
		closer.start();

		// study 23 with one subject; USUBJID and AGE are the standard variables of DM
		Connection conn = DriverManager.getConnection(URL);
		try {
			exec(conn, "INSERT INTO SDTM.VARIABLE (varname, varlabel, vartypename, originname) VALUES ('USUBJID', 'Subject', 'Char', 'CRF')");
			exec(conn, "INSERT INTO SDTM.VARIABLE (varname, varlabel, vartypename, originname) VALUES ('AGE', 'Age', 'Num', 'CRF')");
			exec(conn, "INSERT INTO SDTM.DOMAIN_VARIABLE (domaincode, varname, seqnum, sortcolnum) VALUES ('DM', 'USUBJID', 10, 1)");
			exec(conn, "INSERT INTO SDTM.DOMAIN_VARIABLE (domaincode, varname, seqnum) VALUES ('DM', 'AGE', 20)");
			exec(conn, "INSERT INTO SDTM.STUDY (studyid, studyname, subjectvariable) VALUES (23, 'Study 23', 'USUBJID')");
			// Observation 2301 has a USUBJID but no AGE, so ages() reflects only the rows the
			// tests import.
			exec(conn, "INSERT INTO SDTM.OBSERVATION (obsid, studyid, domaincode) VALUES (2301, 23, 'DM')");
			exec(conn, "INSERT INTO SDTM.OBSERVATION_VARIABLE (obsid, varname, varvalue) VALUES (2301, 'USUBJID', 'S1')");
			conn.commit();
		} finally {
			conn.close();
		}
		ObsViewer.main(new String[] { URL, "SA", "" });
		// The viewer frame is found by its title, which lists the study ids; here the only id is
		// 23.
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("ObsViewer for Studies [23]"))
				frame = (JFrame) f;
		assertNotNull(frame);
	}

	static void exec(Connection conn, String sql) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.executeUpdate();
		ps.close();
	}

	static File file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return f;
	}

	static void importCompliant(File f) throws Exception {
		clickFileMenu("Import From Compliant File", f);
	}

	/**
	 * Setting chosenFile before the click lets the closer answer the chooser that the action
	 * opens; items are matched by exact text on the first menu, and null items (separators) are
	 * skipped.
	 */
	static void clickFileMenu(String text, File f) throws Exception {
		chosenFile = f;
		EventQueue.invokeAndWait(() -> {
			JMenu file_menu = frame.getJMenuBar().getMenu(0);
			for (int i = 0; i < file_menu.getItemCount(); i++) {
				JMenuItem mi = file_menu.getItem(i);
				if (mi != null && mi.getText().equals(text))
					mi.doClick();
			}
		});
	}

	static String ages() throws Exception {
		Connection conn = DriverManager.getConnection(URL);
		try {
			// LISTAGG joins every AGE value of study 23's DM observations in string order, so
			// imported ages 31 and 47 read back as "31,47".
			ResultSet rs = conn.createStatement().executeQuery("SELECT LISTAGG(ov.varvalue, ',') WITHIN GROUP (ORDER BY ov.varvalue)"
					+ " FROM SDTM.OBSERVATION o JOIN SDTM.OBSERVATION_VARIABLE ov ON ov.obsid = o.obsid"
					+ " WHERE o.studyid = 23 AND o.domaincode = 'DM' AND ov.varname = 'AGE'");
			rs.next();
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}

	/** C-2: a compliant DM file's rows are inserted as new observations of study 23 */
	@Test(timeout = 60000)
	public void importFromCompliantFile() throws Exception {
		importCompliant(file("dm.txt", "STUDYID\tDOMAIN\tUSUBJID\tAGE", "23\tDM\tS2\t31", "23\tDM\tS3\t47"));
		assertTrue(answered.contains("Import Records Now?"));
		assertEquals("31,47", ages());
	}

	/** a column that is no variable of the domain rejects the whole file */
	@Test(timeout = 60000)
	public void compliantImportRejectsUnknownColumn() throws Exception {
		String before = ages();
		importCompliant(file("bad.txt", "USUBJID\tAGE\tWEIGHT", "S9\t50\t70"));
		assertTrue(answered.contains("Invalid Column Names"));
		assertEquals(before, ages());
	}

	/** the DM spreadsheet written to a file */
	@Test(timeout = 60000)
	public void exportCurrentSpreadsheet() throws Exception {
		File out = new File(tmp.getRoot(), "dm-export.txt");
		clickFileMenu("Export Current Spreadsheet Data", out);
		// The file may still be empty when the click returns, so the test waits for the first
		// bytes, then pauses 300 ms so the write can finish before it reads.
		while (out.length() == 0)
			Thread.sleep(200);
		Thread.sleep(300);
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, text.contains("USUBJID") && text.contains("S1"));
	}

	/** the Schema Browser's "SDTM Observations" button on the selected STUDY row opens a viewer of that study */
	@Test(timeout = 60000)
	public void schemaBrowserPlugin() throws Exception {
		NCTR.database.browser.SchemaBrowser.main(new String[] { "-l", URL, "SDTM", "SA", "", "-plugin_classname",
				"NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.SchemaBrowserPlugin", tmp.newFolder("sb").getPath() });
		NCTR.database.browser.SchemaBrowser sb = null;
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("Schema Browser"))
				sb = (NCTR.database.browser.SchemaBrowser) ((JFrame) f).getContentPane();
		javax.swing.JInternalFrame study = null;
		// Polls until the browser shows an internal frame holding a TableEdit, which is taken to
		// be the STUDY table's frame.
		while (study == null) {
			Thread.sleep(200);
			for (javax.swing.JInternalFrame f : sb.getDesktopPane().getAllFrames())
				if (CdiscJobsTest.find(f.getContentPane(), NCTR.database.TableEdit.class) != null)
					study = f;
		}
		NCTR.database.TableEdit te = (NCTR.database.TableEdit) CdiscJobsTest.find(study.getContentPane(), NCTR.database.TableEdit.class);
		assertEquals(1, CdiscJobsTest.dataRows(te));
		final NCTR.database.browser.SchemaBrowser b = sb;
		// Selects the data row and clicks the plugin's toolbar button on the event thread, as a
		// user would.
		EventQueue.invokeAndWait(() -> {
			for (int r = 0; r < te.getRowCount(); r++)
				if (te.isDataRow(r))
					te.setRowSelectionInterval(r, r);
			for (java.awt.Component c : te.getToolBar().getComponents())
				if (c instanceof javax.swing.JButton && "SDTM Observations".equals(((javax.swing.JButton) c).getText()))
					((javax.swing.JButton) c).doClick();
		});
		javax.swing.JInternalFrame ov = null;
		for (javax.swing.JInternalFrame f : b.getDesktopPane().getAllFrames())
			if (f.getTitle().equals("Observations Viewer for Study [23]"))
				ov = f;
		// On failure, the message lists the recorded dialog titles and the open internal frames.
		assertNotNull(answered.toString() + java.util.Arrays.toString(b.getDesktopPane().getAllFrames()), ov);
		assertTrue(((ObsViewer) CdiscJobsTest.find(ov.getContentPane(), ObsViewer.class)).getAllObs().size() > 0);
	}
}
