/*
 * Runs the QSAR window end to end. It points user.home at a temporary directory, zips the files of
 * stubs/qsar/QSAR_v1.0 into QSAR.zip, and unpacks that zip into the installer's local app
 * directory. It then writes a two-molecule SD file, fills the input field and clicks the run
 * button on the Swing event thread. While the run proceeds, the test thread polls every 200 ms and
 * answers any showing dialog with OK. Polling stops once the report file has three lines or 100
 * rounds (about 20 s) have passed. After each test, restoreHome puts user.home back and disposes
 * every window.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import NCTR.app.arraytrack.vs2.LTKB.LocalAppInstaller;

public class QSARTest {
    /**
     * Holds two molfile records, each ended by "$$$$": ethanol with 3 atoms and 2 bonds, and
     * chloroform with 4 atoms and 3 bonds. The expected report is therefore a header line plus two
     * prediction rows.
     */
    static final String SDF = "ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.2500    1.3000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n> <NAME>\nethanol\n\n$$$$\n"
            + "chloroform\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7500    1.3000    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7500   -1.3000    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  1  3  1  0  0  0  0\n  1  4  1  0  0  0  0\nM  END\n> <NAME>\nchloroform\n\n$$$$\n";

    /**
     * Captured when the test instance is built, before the test changes user.home, so restoreHome
     * can restore it.
     */
    String oldHome = System.getProperty("user.home");

    @After
    public void restoreHome() {
        // Disposing every window keeps frames and dialogs from this test out of Window.getWindows
        // for later tests.
        System.setProperty("user.home", oldHome);
        for (Window w : Window.getWindows())
            w.dispose();
    }

    // Liver toxicity prediction of an SD file: the descriptor program and the prediction program
    // of the installed QSAR application run on every molecule; the report lists one prediction
    // per molecule.
    @Test
    public void predictsEveryMoleculeOfAnSdFile() throws Exception {
        File home = Files.createTempDirectory("qsarhome").toFile();
        // Set before LocalAppInstaller is built, so any code that reads user.home from this point
        // sees the temporary directory.
        System.setProperty("user.home", home.getPath());
        File zip = new File(home, "QSAR.zip");
        ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
        // Each file becomes a top-level entry under its bare name. listFiles returns null when the
        // directory is absent, and the loop then throws.
        for (File f : new File("stubs/qsar/QSAR_v1.0").listFiles()) {
            zo.putNextEntry(new ZipEntry(f.getName()));
            zo.write(Files.readAllBytes(f.toPath()));
            zo.closeEntry();
        }
        zo.close();
        // An in-memory H2 database named qsar exists only while a connection to it is open.
        final LocalAppInstaller installer = new LocalAppInstaller("QSAR", "1.0",
                DriverManager.getConnection("jdbc:h2:mem:qsar"));
        LocalAppInstaller.unZip(zip, installer.getLocalAppDir());
        File sdf = new File(home, "in.sdf");
        FileWriter w = new FileWriter(sdf);
        w.write(SDF);
        w.close();

        final QSAR[] app = new QSAR[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app[0] = new QSAR(installer);
            }
        });
        final JTextField input = (JTextField) field(app[0], "jtfInput");
        final JTextField report = (JTextField) field(app[0], "jtfReport");
        final JButton go = (JButton) field(app[0], "doit");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                input.setText(sdf.getPath());
            }
        });
        // Uses invokeLater rather than invokeAndWait because the click can open modal dialogs.
        // invokeAndWait would block this thread until they closed, so pressOk could never run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                go.doClick();
            }
        });
        // The report path is read right after the input is set, so it is whatever the window
        // placed in jtfReport by then.
        File out = new File(report.getText());
        List<String> lines = null;
        // Stops after 100 rounds of 200 ms, or sooner once the file holds header plus two rows. If
        // the file never appears, lines stays null and the next line throws.
        for (int i = 0; i < 100 && (lines == null || lines.size() < 3); i++) {
            Thread.sleep(200);
            pressOk();
            if (out.exists())
                lines = Files.readAllLines(out.toPath());
        }
        assertEquals("ReadIn_ID\tUSER_ID\tProbability\tPrediction", lines.get(0));
        assertEquals(3, lines.size());
        // A row such as "1\tmol1\t0.734\tDILI" matches. The probability must be 0 followed by
        // exactly three decimals, and the user ID may be empty.
        assertTrue(lines.get(1).matches("1\t\\S*\t0\\.\\d{3}\t(DILI|Non-DILI)"));
        assertTrue(lines.get(2).startsWith("2\t"));
    }

    /**
     * getDeclaredField looks only in the object's own class, not its superclasses, and
     * setAccessible opens private fields.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // answers the molecule ID tag question with its default
    static void pressOk() throws Exception {
        // Runs on the event thread and clicks the OK button of every showing JDialog. It does
        // nothing when none is showing.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog)
                        click((Container) w, "OK");
            }
        });
    }

    /**
     * Depth-first walk that clicks every matching button, not just the first.
     */
    static void click(Container c, String text) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JButton && text.equals(((JButton) comp).getText()))
                ((JButton) comp).doClick();
            else if (comp instanceof Container)
                click((Container) comp, text);
        }
    }
}
