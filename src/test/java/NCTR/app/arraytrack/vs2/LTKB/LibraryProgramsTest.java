/*
 * Starts each library program through its own main, on its own in-memory database named through
 * url() and seeded by sql() beforehand. It then finds the new frame by title with start() and
 * reads the shown table back through rows() and cell(). The class setup sends user.home to a
 * temporary folder and sets the main-view property. It also starts a Swing Timer that, every 200
 * ms, disposes each showing modal JDialog; tearDown stops the timer and restores user.home.
 * Component lookups walk the whole window tree, including the items of each JMenu and the JFrame
 * menu bar. Some tests go further and check the DILIScore value, the QSAR install from
 * HEPADB.APPS, the GO gene counts and the GO code file.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import NCTR.database.TableEdit;

/**
 * The library programs started by their own main, as the README gives their command lines, each
 * on its own stand-in database holding the library rows it shows.
 */
public class LibraryProgramsTest {
   /**
    * The Timer is created and stopped on the event thread, and javax.swing.Timer runs its listener
    * there too.
    */
   static Timer dismisser;
   /**
    * Keeps the real user.home so that tearDown can put it back.
    */
   static String home;

   @BeforeClass
   public static void setUp() throws Exception {
      // Preferences and launch logs of the programs go to a temporary home.
      home = System.getProperty("user.home");
      // This has to be set before any program's main runs, because this static setup runs before
      // every test.
      System.setProperty("user.home", Files.createTempDirectory("libhome").toString());
      // LTKB New as the FDA version (main view VW_COMPOUND_LTKB), which offers Prediction
      System.setProperty("jnlp.ltkb.mainview", "VW_COMPOUND_LTKB");
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         dismisser = new Timer(200, new ActionListener() { public void actionPerformed(ActionEvent e) {
            for (Window w : Window.getWindows()) {
               // Only modal dialogs are disposed. Frames and non-modal dialogs are left for the
               // tests to find.
               if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal()) w.dispose();
            }
         }});
         dismisser.start();
      }});
   }

   @AfterClass
   public static void tearDown() throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { dismisser.stop(); } });
      System.setProperty("user.home", home);
   }

   static String url(String name) {
      // Each name gets its own database. DB_CLOSE_DELAY=-1 makes the rows that sql() writes and
      // commits stay there after its connection closes, for the program to read.
      return "jdbc:standin:oracle:mem:" + name + ";DB_CLOSE_DELAY=-1";
   }

   /**
    * Opens one connection per statement and binds params in order to placeholders 1..n with
    * setObject. It commits only when autocommit is off, because calling commit in autocommit mode
    * is an error in JDBC.
    */
   static void sql(String url, String sql, Object... params) throws Exception {
      Connection conn = DriverManager.getConnection(url);
      try {
         PreparedStatement ps = conn.prepareStatement(sql);
         for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
         ps.executeUpdate();
         ps.close();
         if (!conn.getAutoCommit()) conn.commit();
      } finally {
         conn.close();
      }
   }

   static List<Window> showing() {
      List<Window> l = new ArrayList<Window>();
      for (Window w : Window.getWindows()) if (w.isShowing()) l.add(w);
      return l;
   }

   /** Runs main, then waits up to 20 s for a new frame whose title starts with title. */
   static Frame start(Runnable main, String title) throws Exception {
      // The snapshot is taken before main runs, so that only windows opened afterwards count as
      // new.
      List<Window> before = showing();
      main.run();
      for (int n = 0; n < 200; n++) {
         for (Window w : showing()) {
            // Returns the first showing Frame that was not in the snapshot and whose trimmed title
            // starts with title. The polling runs for up to 200 times 100 ms.
            if (!before.contains(w) && w instanceof Frame && ((Frame)w).getTitle().trim().startsWith(title)) return (Frame)w;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no window " + title);
   }

   /**
    * Adds c first and then its descendants. The items of a JMenu live in its popup menu, so they
    * are reached through getMenuComponents and not getComponents.
    */
   static void collect(Component c, List<Component> all) {
      all.add(c);
      if (c instanceof JMenu) {
         for (Component x : ((JMenu)c).getMenuComponents()) collect(x, all);
      } else if (c instanceof Container) {
         for (Component x : ((Container)c).getComponents()) collect(x, all);
      }
   }

   static List<Component> components(Window w) {
      List<Component> all = new ArrayList<Component>();
      collect(w, all);
      // Also walks the frame's menu bar, so that menu items can be found by button().
      if (w instanceof JFrame && ((JFrame)w).getJMenuBar() != null) collect(((JFrame)w).getJMenuBar(), all);
      return all;
   }

   static int dataRows(TableEdit t) {
      // A negative first index means the table has no data rows. Otherwise the range is inclusive:
      // first 2 and last 4 give 3 rows.
      return t.getFirstDataRowIndex() < 0 ? 0 : t.getLastDataRowIndex() - t.getFirstDataRowIndex() + 1;
   }

   /** Waits up to 20 s for a table of the window with n data rows; returns the largest count seen. */
   static int rows(final Window w, int n) throws Exception {
      // A one-element array, because the anonymous Runnable cannot assign to a local variable.
      final int[] max = new int[1];
      for (int i = 0; i < 200 && max[0] < n; i++) {
         // The tables are read on the event thread, one pass per poll.
         SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            for (Component c : components(w)) {
               if (c instanceof TableEdit) max[0] = Math.max(max[0], dataRows((TableEdit)c));
            }
         }});
         // Stops as soon as n rows have been seen. On timeout it returns the largest count, so the
         // assertion shows how many rows there really were.
         if (max[0] < n) Thread.sleep(100);
      }
      return max[0];
   }

   static String cell(final Window w, final String column) throws Exception {
      final String[] v = new String[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         for (Component c : components(w)) {
            // Only tables with data rows are read, and the column name is matched without regard
            // to case. Each match overwrites v[0], so the last matching table wins. The result is
            // null when no column matches.
            if (c instanceof TableEdit && dataRows((TableEdit)c) > 0) {
               TableEdit t = (TableEdit)c;
               for (int col = 0; col < t.getColumnCount(); col++) {
                  if (t.getColumnName(col).equalsIgnoreCase(column)) v[0] = String.valueOf(t.getValueAt(t.getFirstDataRowIndex(), col));
               }
            }
         }
      }});
      return v[0];
   }

   static AbstractButton button(Window w, String command_or_text) {
      for (Component c : components(w)) {
         // A button matches either by its action command or by its visible text, and the first
         // match in walk order is returned.
         if (c instanceof AbstractButton && (command_or_text.equals(((AbstractButton)c).getActionCommand())
               || command_or_text.equals(((AbstractButton)c).getText()))) return (AbstractButton)c;
      }
      throw new AssertionError("no button " + command_or_text);
   }

   static void click(final AbstractButton b) throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(); } });
   }

   @Test
   public void arrayTrackLibraryOpensTheGeneLibrary() throws Exception {
      final String u = url("prog_atlib");
      sql(u, "INSERT INTO ARRAYTRACKV2.LOCUSALL (LOCUSID, GENENAME, ORGANISM) VALUES (?,?,?)", 7157, "TP53", "Homo sapiens");
      Frame f = start(new Runnable() { public void run() {
         NCTR.app.arraytrack.vs2.ArrayTrackLibrary.main(new String[] { "ARRAYTRACKV2", u });
      }}, "BioInfoTrack Library");
      final AbstractButton gene = button(f, "GENELIB");
      // The click is posted with invokeLater and not awaited. start() has already taken its
      // snapshot, so the Gene Library frame counts as new.
      Frame g = start(new Runnable() { public void run() { SwingUtilities.invokeLater(new Runnable() { public void run() { gene.doClick(); } }); }}, "Gene Library");
      assertEquals(1, rows(g, 1));
      assertEquals("TP53", cell(g, "GENENAME"));
   }

   @Test
   public void toxicantDatabase() throws Exception {
      final String u = url("prog_tox");
      sql(u, "INSERT INTO TKB.COMPOUND_TOXICANT (ID, CAS, NAME, SMILES) VALUES (?,?,?,?)", 1, "50-00-0", "Formaldehyde", "C=O");
      Frame f = start(new Runnable() { public void run() {
         NCTR.app.arraytrack.vs2.ToxPredLibTableAction.main(new String[] { "TKB", u, u, "none", "none", "none", "none", "none", "none" });
      }}, "ToxicantLibrary");
      assertEquals(1, rows(f, 1));
      assertEquals("Formaldehyde", cell(f, "NAME"));
   }

   @Test
   public void liverCancerDatabase() throws Exception {
      final String u = url("prog_lcd");
      sql(u, "INSERT INTO TKB.COMPOUND_TOXICANT (ID, NCTR_ID, CAS, NAME, SMILES) VALUES (?,?,?,?,?)", 2, "NCTR0002", "62-75-9", "N-Nitrosodimethylamine", "CN(C)N=O");
      Frame f = start(new Runnable() { public void run() {
         NCTR.app.arraytrack.vs2.TableAction4NCTRlcd.main(new String[] { "at:ARRAYTRACKV2;gb:GENEBANK", u, u, "none", "none", "none", "none", "none" });
      }}, "NCTR Liver Cancer Database");
      assertEquals(1, rows(f, 1));
      assertEquals("62-75-9", cell(f, "CAS"));
   }

   @Test
   public void ltkbBdLibrary() throws Exception {
      final String u = url("prog_ltkbbd");
      sql(u, "INSERT INTO TKB.COMPOUND_TOXICANT (ID, CAS, DRUG_NAME, SMILES) VALUES (?,?,?,?)", 3, "103-90-2", "Acetaminophen", "CC(=O)Nc1ccc(O)cc1");
      Frame f = start(new Runnable() { public void run() {
         // main declares checked exceptions, which Runnable.run cannot throw, so they are wrapped
         // in RuntimeException.
         try { NCTR.app.arraytrack.vs2.LTKBTableAction.main(new String[] { "HEPADB", u, u }); } catch (Exception e) { throw new RuntimeException(e); }
      }}, "LTKB_BD Library");
      assertEquals(1, rows(f, 1));
      assertEquals("Acetaminophen", cell(f, "DRUG_NAME"));
   }

   @Test
   public void ctpkbBdLibrary() throws Exception {
      final String u = url("prog_ctpkb");
      sql(u, "INSERT INTO CTPKB.VIEW_COMPOUND_CTPKB (CTPKB_ID, CHEM_NAME, CHEM_CAS, SMILES) VALUES (?,?,?,?)", 1, "Nicotine", "54-11-5", "CN1CCCC1c1cccnc1");
      Frame f = start(new Runnable() { public void run() {
         try { NCTR.app.arraytrack.vs2.CTPKBTableAction.main(new String[] { "CTPKB", u, u }); } catch (Exception e) { throw new RuntimeException(e); }
      }}, "CTPKB_BD Library");
      assertEquals(1, rows(f, 1));
      assertEquals("Nicotine", cell(f, "CHEM_NAME"));
   }

   @Test
   public void eadbLibrary() throws Exception {
      final String u = url("prog_eadb");
      sql(u, "INSERT INTO TKB.EKB_VIEW_NEW (COMPOUND_CODE, COMPOUND_NAME, CAS_NUMBER, ASSAY_NAME) VALUES (?,?,?,?)", 1, "Estradiol", "50-28-2", "ER binding");
      Frame f = start(new Runnable() { public void run() {
         try { NCTR.app.arraytrack.vs2.EDKB.EDKBNewTableAction.main(new String[] { "TKB", u }); } catch (Exception e) { throw new RuntimeException(e); }
      }}, "EADB Library");
      assertEquals(1, rows(f, 1));
      assertEquals("Estradiol", cell(f, "COMPOUND_NAME"));
   }

   @Test
   public void ltkbNewLibraryAndItsDiliScore() throws Exception {
      final String u = url("prog_ltkb");
      sql(u, "INSERT INTO HEPADB.VW_COMPOUND_LTKB (LTKB_ID, COMPOUND_NAME, CASN, SMILES) VALUES (?,?,?,?)", 1, "Acetaminophen", "103-90-2", "CC(=O)Nc1ccc(O)cc1");
      Frame f = start(new Runnable() { public void run() {
         try { LTKBNewTableAction.main(new String[] { "HEPADB", u, u }); } catch (Exception e) { throw new RuntimeException(e); }
      }}, "LTKB New Library");
      assertEquals(1, rows(f, 1));
      assertEquals("Acetaminophen", cell(f, "COMPOUND_NAME"));

      // DILIScore of 100 mg a day, logP 3, with reactive metabolites
      click(button(f, "DILIScore"));
      DILIScoreDlg dlg = null;
      // Polls for up to 10 s for the DILIScoreDlg window that the button opens.
      for (int i = 0; i < 100 && dlg == null; i++) {
         for (Window w : showing()) if (w instanceof DILIScoreDlg) dlg = (DILIScoreDlg)w;
         Thread.sleep(100);
      }
      assertNotNull("DILIScore dialog", dlg);
      final DILIScoreDlg d = dlg;
      // The two text fields are private, so they are read through field(). jrb_rmyes and btn_go
      // are used directly.
      final JTextField dd = field(d, "ddText", JTextField.class), logp = field(d, "logpText", JTextField.class);
      // The text, the radio button and the Go click happen in one task on the event thread, so Go
      // sees the new inputs.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         dd.setText("100");
         logp.setText("3");
         d.jrb_rmyes.setSelected(true);
         d.btn_go.doClick();
      }});
      assertEquals("6.31", field(d, "lab_diliscoreval", JLabel.class).getText());

      // Predict > QSAR: the first run installs the QSAR programs from the database's HEPADB.APPS
      java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
      java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(zip);
      for (File q : new File("stubs/qsar/QSAR_v1.0").listFiles()) {
         zo.putNextEntry(new java.util.zip.ZipEntry(q.getName()));
         zo.write(Files.readAllBytes(q.toPath()));
         zo.closeEntry();
      }
      zo.close();
      // The zip goes in as the APP_FILE of app QSAR, version 1.0. This row is what the first
      // Prediction run finds to install.
      sql(u, "INSERT INTO HEPADB.APPS (APP, VERSION, FILE_NAME, APP_FILE) VALUES (?,?,?,?)", "QSAR", "1.0", "QSAR.zip", zip.toByteArray());
      File installed = new File(LocalAppInstaller.getLocalHomeDir(), "QSAR_v1.0");
      // Checking that the folder is absent first makes sure the install below happened during this
      // run.
      assertTrue("not installed before", !installed.exists());
      // The snapshot is taken before Prediction, so the QSAR frame counts as new.
      List<Window> before = showing();
      click(button(f, "Prediction"));
      ModelSelDlg msd = null;
      for (int i = 0; i < 100 && msd == null; i++) {
         for (Window w : showing()) if (w instanceof ModelSelDlg) msd = (ModelSelDlg)w;
         Thread.sleep(100);
      }
      assertNotNull("model dialog", msd);
      click(msd.jrb_qsar);
      click(msd.btn_go);
      Frame qsar = null;
      // Polls for up to 20 s for a new frame whose title is exactly "QSAR".
      for (int i = 0; i < 200 && qsar == null; i++) {
         for (Window w : showing()) if (!before.contains(w) && w instanceof Frame && "QSAR".equals(((Frame)w).getTitle())) qsar = (Frame)w;
         Thread.sleep(100);
      }
      assertNotNull("QSAR window", qsar);
      // the download and unzip run in the background
      for (int i = 0; i < 200 && !new File(installed, "forest_pred.exe").isFile(); i++) Thread.sleep(100);
      // Both executables from the stub folder must be present after the unzip.
      assertTrue(new File(installed, "Mold2.exe").isFile() && new File(installed, "forest_pred.exe").isFile());
   }

   /**
    * getDeclaredField looks only at the object's own class, not at its superclasses. setAccessible
    * opens private fields, and k.cast throws ClassCastException when the field holds another type.
    */
   static <T> T field(Object o, String name, Class<T> k) throws Exception {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return k.cast(f.get(o));
   }

   @Test
   public void oldEdkbLibrary() throws Exception {
      final String u = url("prog_edkb");
      sql(u, "INSERT INTO TKB.ASSAY_TYPE (ASSAY_ID, ASSAY_NAME) VALUES (?,?)", 1, "ER binding");
      // The assay is stored in ASSAY_TYPE and in the row of EKB_VIEW, under the same name.
      sql(u, "INSERT INTO TKB.EKB_VIEW (ID, COMPOUND_NAME, CAS_NUMBER, ASSAY_NAME) VALUES (?,?,?,?)", 1, "Estradiol", "50-28-2", "ER binding");
      Frame f = start(new Runnable() { public void run() {
         NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1.EdkbLibrary.main(new String[] { "TKB", u });
      }}, "EDKB Library");
      assertEquals(1, rows(f, 1));
      assertEquals("Estradiol", cell(f, "COMPOUND_NAME"));
   }

   @Test
   public void goffaStandaloneAndUpdateTool() throws Exception {
      final String u = url("prog_goffa");
      // The standalone frame is only checked to open; its frame is not used afterwards.
      start(new Runnable() { public void run() {
         NCTR.compchem.geneontology.createGeneOntologyInterface.main(new String[] { "at:ARRAYTRACKV2;gb:GENEBANK", u, u, "none", "none", "none", "none", "none" });
      }}, "GOFFA Standalone");
      Frame upd = start(new Runnable() { public void run() {
         NCTR.compchem.geneontology.update.GoffaLibDataUpd.main(new String[] { "GENEBANK", u });
      }}, "GOFFA Library Data Updating");

      // the update task "Update GO_GENECOUNT" counts the genes of each GO term
      sql(u, "INSERT INTO GENEBANK.GO_GENE2GO_2 (GO_TERM_ID, LOCUSID) VALUES (?,?)", 5, 7157);
      sql(u, "INSERT INTO GENEBANK.GO_GENE2GO_2 (GO_TERM_ID, LOCUSID) VALUES (?,?)", 5, 22059);
      sql(u, "INSERT INTO GENEBANK.GO_GENE2GO_2 (GO_TERM_ID, LOCUSID) VALUES (?,?)", 6, 7157);
      // The task is chosen first, and clicking GO then runs it. The rows are read straight after
      // the click returns.
      click(button(upd, "Update GO_GENECOUNT"));
      click(button(upd, "GO"));
      Connection conn = DriverManager.getConnection(u);
      ResultSet rs = conn.createStatement().executeQuery("SELECT ID, GENECOUNT FROM GENEBANK.GO_GENECOUNT WHERE TAX_ID = 0 ORDER BY ID");
      assertTrue(rs.next());
      assertEquals(5, rs.getInt(1));
      assertEquals(2, rs.getInt(2));
      assertTrue(rs.next());
      assertEquals(6, rs.getInt(1));
      assertEquals(1, rs.getInt(2));
      conn.close();
   }

   @Test
   public void goCodesOfTheStagedGoTerms() throws Exception {
      String u = url("prog_gocode");
      sql(u, "INSERT INTO GENEBANK.UPD_GO_TERM (ID, NAME, ACC, IS_OBSOLETE, IS_ROOT) VALUES (?,?,?,?,?)", 1, "all", "all", 0, 1);
      sql(u, "INSERT INTO GENEBANK.UPD_GO_TERM (ID, NAME, ACC, IS_OBSOLETE, IS_ROOT) VALUES (?,?,?,?,?)", 2, "biological_process", "GO:0008150", 0, 0);
      sql(u, "INSERT INTO GENEBANK.UPD_GO_TERM (ID, NAME, ACC, IS_OBSOLETE, IS_ROOT) VALUES (?,?,?,?,?)", 3, "cell growth", "GO:0016049", 0, 0);
      sql(u, "INSERT INTO GENEBANK.UPD_GO_TERM2TERM (TERM1_ID, TERM2_ID) VALUES (?,?)", 1, 2);
      sql(u, "INSERT INTO GENEBANK.UPD_GO_TERM2TERM (TERM1_ID, TERM2_ID) VALUES (?,?)", 2, 3);
      // The temporary folder is listed before the run, so the GO code file can be told apart from
      // older ones. If several new gocode_ files appear, the last one listed is taken.
      File dir = new File(System.getProperty("java.io.tmpdir"));
      List<File> old = java.util.Arrays.asList(dir.listFiles());
      NCTR.compchem.geneontology.update.DataUpdater.main(new String[] { "GENEBANK", u });
      File gocode = null;
      for (File g : dir.listFiles()) {
         if (g.getName().startsWith("gocode_") && !old.contains(g)) gocode = g;
      }
      assertNotNull("GO code file in the temp folder", gocode);
      String text = new String(Files.readAllBytes(gocode.toPath()));
      gocode.delete();
      // the root's child gets code 1, its child 1.1
      assertEquals("2\t1|\t1\n3\t1|1|\t11\n", text);
   }
}
