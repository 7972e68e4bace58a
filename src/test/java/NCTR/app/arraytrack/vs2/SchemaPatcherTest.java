/*
 * Drives the schema patcher through its GUI: temporary preferences name the database URL, a Swing
 * timer answers the file chooser and message panes, and the collected pane text and a final query
 * check the outcome.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
 * SchemaPatcher as its main runs it: connect string from the user's ArrayTrack preferences,
 * a patch file chosen in the file chooser, applied to a stand-in database, results shown.
 */
public class SchemaPatcherTest
{
	static final String URL = "jdbc:standin:oracle:mem:PATCHER;DB_CLOSE_DELAY=-1";

	@Test
	public void appliesPatchFileFromChooser() throws Exception
	{
		File home = java.nio.file.Files.createTempDirectory("patcher").toFile();
		new File(home, "ArrayTrack").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "ArrayTrack/preferences"))) {
			// Backslashes escape the spaces in the key, as in a Properties file, so the key reads
			// "main connect string".
			w.write("main\\ connect\\ string=" + URL + "\n");
		}
		final File patch = new File(home, "patch.sql");
		try (FileWriter w = new FileWriter(patch)) {
			// A create, an insert spread over two lines, and an insert into a missing table that
			// must come back as an error.
			w.write("CREATE TABLE ARRAYTRACKV2.PATCH_TEST (ID NUMBER(10), NAME VARCHAR2(40));\n"
			        + "INSERT INTO ARRAYTRACKV2.PATCH_TEST (ID, NAME)\n VALUES (1, 'first');\n"
			        + "INSERT INTO NO_SUCH_TABLE VALUES (2);\n");
		}
		// Points user.home at the temporary directory so the patcher reads these preferences.
		System.setProperty("user.home", home.getPath());

		final SchemaPatcher sp = new SchemaPatcher();
		final StringBuilder shown = new StringBuilder();
		// Fires every 200 ms on the event thread, and modal dialogs keep dispatching events, so it
		// still runs while invokeAndWait blocks. A chooser gets the patch file, and a message pane
		// has its text appended and is closed with OK.
		Timer answerer = new Timer(200, e -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing()) continue;
				JFileChooser fc = find(w, JFileChooser.class);
				if (fc != null) { fc.setSelectedFile(patch); fc.approveSelection(); return; }
				JOptionPane op = find(w, JOptionPane.class);
				if (op != null) {
					shown.append(find(op, JTextArea.class).getText());
					op.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
		answerer.start();
		SwingUtilities.invokeAndWait(sp::promptExecuteSQLUpdatesFile);
		answerer.stop();

		assertTrue(shown.toString(), shown.toString().startsWith("Success:\nCREATE TABLE"));
		assertTrue(shown.toString(), shown.toString().contains("Error:\nINSERT INTO NO_SUCH_TABLE"));
		try (Connection c = DriverManager.getConnection(URL)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM ARRAYTRACKV2.PATCH_TEST");
			assertTrue(rs.next());
			assertEquals("first", rs.getString(1));
		}
	}

	/**
	 * Depth-first search that tests c itself before its children, and returns null if nothing
	 * matches.
	 */
	static <T> T find(Component c, Class<T> cls)
	{
		if (cls.isInstance(c)) return cls.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, cls);
				if (t != null) return t;
			}
		return null;
	}
}
