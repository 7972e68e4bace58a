/*
 * Drives one running desk, started once by DeskFixture.start and kept in a static field that every
 * test shares, through its menus and checks what each job leaves behind: windows and internal
 * frames, database rows, files on disk. Tests that need data write it first through a connection
 * from getNewConnection and commit, then make the desk pick it up. Swing state is read or changed
 * inside invokeAndWait or invokeLater so that it runs on the event thread, while waiting for
 * windows happens on the test thread or a helper thread. A dialog that may be modal is answered
 * from a second thread started before the click that opens it.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desk's jobs, run through the desk as main builds it (needs a display: xvfb-run). */
public class ArrayTrackDeskTest {
   /**
    * Shared by all tests, so rows one test inserts stay in the database for the others; inserts
    * first delete rows with the same id.
    */
   static ArrayTrackDesk desk;

   /**
    * Runs once before the first test, so every test sees the same desk and whatever windows
    * earlier tests left open.
    */
   @BeforeClass
   public static void startDesk() throws Exception {
      desk = DeskFixture.start();
   }

   /** P1: the window shows the contents, library and tool trees, the desktop and the menus. */
   @Test
   public void startShowsTreesAndMenus() throws Exception {
      // The fixture's desk must also be the instance the application hands out through
      // getSharedInstance.
      assertSame(desk, ArrayTrackDesk.getSharedInstance());
      assertTrue(desk.isShowing());
      JMenuBar mb = desk.getJMenuBar();
      List<String> menus = new ArrayList<String>();
      // Collects the menu titles in bar order; comparing against a List.toString string checks
      // both the order and that there are exactly five menus.
      for (int ix = 0; ix < mb.getMenuCount(); ix++) menus.add(mb.getMenu(ix).getText());
      assertEquals("[File, Database, Library, Utilities, Help]", menus.toString());
      // The first child of the contents tree's model root must be the Database Contents node.
      assertEquals("Database Contents",
                   ((DefaultMutableTreeNode)desk.getDatabaseContentsTree().getModel().getChild(desk.getDatabaseContentsTree().getModel().getRoot(), 0)).toString());
      List<String> tree_roots = new ArrayList<String>();
      // The other trees are found by walking the content pane; the message shows the roots
      // actually found if the check fails.
      collectTreeRoots(desk.getContentPane(), tree_roots);
      assertTrue(tree_roots.toString(), tree_roots.contains("Libraries") && tree_roots.contains("root"));
      // The schema must know the EXP table's fields under its qualified name ARRAYTRACKV2.EXP.
      assertNotNull(desk.getSchema().getFieldsForTable("ARRAYTRACKV2.EXP"));
      assertNotNull(desk.getDesktopPane());
   }

   /**
    * Depth-first walk that adds String.valueOf of every JTree's model root; it does not look
    * inside a JTree it has found.
    */
   private static void collectTreeRoots(java.awt.Container c, List<String> roots) {
      for (java.awt.Component child : c.getComponents()) {
         if (child instanceof JTree) roots.add(String.valueOf(((JTree)child).getModel().getRoot()));
         else if (child instanceof java.awt.Container) collectTreeRoots((java.awt.Container)child, roots);
      }
   }

   /** D1: Database > Create a New Experiment opens the input form for the selected group. */
   @Test
   public void createExperimentOpensInputForm() throws Exception {
      // Old rows for expid 990001 are deleted first so the test can run again on the same database
      // without duplicate ids; PERMISSION rows go before EXP.
      Connection conn = desk.getNewConnection();
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("DELETE FROM PERMISSION WHERE expid = 990001");
      stmt.executeUpdate("DELETE FROM EXP WHERE expid = 990001");
      stmt.executeUpdate("INSERT INTO EXP (expid, exptitle, ownerid) VALUES (990001, 'DeskTestExp', 'DESKGROUP')");
      // Rights 'RWNGP' for '*ALL*' let the desk's user see the experiment under the DESKGROUP
      // group.
      stmt.executeUpdate("INSERT INTO PERMISSION (expid, rights, user_name) VALUES (990001, 'RWNGP', '*ALL*')");
      // Commit before close so that the rows are visible to the desk's own connection when the
      // tree is rebuilt.
      conn.commit();
      conn.close();
      // The selection below runs through invokeAndWait on the event thread, which returns only
      // after the row has been chosen.
      desk.postUpdateDatabaseContentsTree();
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            DatabaseContentsTree tree = desk.getDatabaseContentsTree();
            for (int row = 0; row < tree.getRowCount(); row++) {
               // Every row whose label starts with the group name is selected in turn, so with
               // several matches the last one stays selected.
               if (tree.getPathForRow(row).getLastPathComponent().toString().startsWith("DESKGROUP")) {
                  tree.setSelectionRow(row);
               }
            }
         }
      });
      assertNotNull("group node selected", desk.getDatabaseContentsTree().getSelectionPath());
      // The menu job takes the owner of the new experiment from the selected group node, which the
      // assertion on getOwnerName checks.
      DeskFixture.click(DeskFixture.menuItem("Database", "Create a New Experiment"));
      InputForm form = null;
      // Scans every internal frame; if several input forms are open the last one in the array is
      // taken.
      for (javax.swing.JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
         if (fr instanceof InputForm) form = (InputForm)fr;
      }
      assertNotNull("input form opened", form);
      assertEquals("DESKGROUP", form.getOwnerName());
      // Disposes the form so it does not stay in the desktop for later tests that search for input
      // forms.
      form.dispose();
   }

   /** D3: Library > Gene Library opens the gene library window. */
   @Test
   public void libraryMenuOpensGeneLibrary() throws Exception {
      DeskFixture.click(DeskFixture.menuItem("Library", "Gene Library"));
      Window w = DeskFixture.waitForWindow("Gene Library");
      assertNotNull(w);
      w.dispose();
   }

   /** D4: Help > About ArrayTrack shows the about box. */
   @Test
   public void aboutShowsAboutBox() throws Exception {
      // A one-slot array lets the anonymous thread hand the window back, since captured locals
      // must be final.
      final Window[] shown = new Window[1];
      // The closer starts before the click because the about box may be modal and hold the click
      // until it is closed.
      Thread closer = new Thread() {
         public void run() {
            try {
               shown[0] = DeskFixture.waitForWindow("About ");
               // Dispose runs on the event thread; the null check covers a wait that ended without
               // a window.
               if (shown[0] != null) SwingUtilities.invokeLater(new Runnable() { public void run() { shown[0].dispose(); } });
            } catch (InterruptedException ie) { }
         }
      };
      closer.start();
      DeskFixture.click(DeskFixture.menuItem("Help", "About ArrayTrack"));
      // join guarantees shown[0] is final before the check; a null left there fails the instanceof
      // test.
      closer.join();
      assertTrue(shown[0] instanceof JDialog);
   }

   /** D5: Help > About Library shows the library help page. */
   @Test
   public void aboutLibraryShowsHelpPage() throws Exception {
      DeskFixture.click(DeskFixture.menuItem("Help", "About Library"));
      JFrame help = (JFrame)DeskFixture.waitForWindow("Help");
      assertNotNull(help);
      JEditorPane pane = findEditorPane(help.getContentPane());
      // The help text may load after the window appears, so this polls up to 100 times at 100 ms,
      // about 10 seconds.
      for (int n = 0; n < 100 && !pane.getText().contains("Library panel"); n++) Thread.sleep(100);
      assertTrue(pane.getText().contains("Library panel"));
      help.dispose();
   }

   /**
    * Depth-first search that returns the first JEditorPane found, or null when there is none.
    */
   private static JEditorPane findEditorPane(java.awt.Container c) {
      for (java.awt.Component child : c.getComponents()) {
         if (child instanceof JEditorPane) return (JEditorPane)child;
         if (child instanceof java.awt.Container) {
            JEditorPane p = findEditorPane((java.awt.Container)child);
            if (p != null) return p;
         }
      }
      return null;
   }

   /** D10: Database > Save Tree State stores the user's tree state. */
   @Test
   public void saveTreeStateStoresIt() throws Exception {
      DeskFixture.click(DeskFixture.menuItem("Database", "Save Tree State"));
      Connection conn = desk.getNewConnection();
      Statement stmt = conn.createStatement();
      // The row is keyed by the upper-case user name; it must exist and its tree_state blob must
      // be non-empty.
      ResultSet rs = stmt.executeQuery("SELECT tree_state FROM USER_PREFS WHERE userid = '" + desk.getUserNameUpper() + "'");
      assertTrue(rs.next());
      assertTrue(rs.getBlob(1).length() > 0);
      conn.close();
   }

   /** D11: the four file utilities of the Utilities menu open in the desktop. */
   @Test
   public void fileUtilitiesOpenInDesktop() throws Exception {
      // Each pair is a menu item label and the title of the internal frame it should open; they
      // can differ, as Combine Files opens Merge Tables.
      String[][] items = { { "Unique ID List", "UniqueID" }, { "Agilent Flag Converter", "Convert Agilent Flag" },
                           { "Split File", "Split File" }, { "Combine Files", "Merge Tables" } };
      for (String[] item : items) {
         DeskFixture.click(DeskFixture.menuItem("Utilities", item[0]));
         // The menu label is the assertion message, so a failure names the item.
         assertNotNull(item[0], DeskFixture.waitForInternalFrame(item[1]));
      }
   }

   /** F11: the tables' "XML export" writes the records and their XML Schema to the chosen file. */
   @Test
   public void xmlExportWritesRecords() throws Exception {
      Connection conn = desk.getNewConnection();
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("DELETE FROM EXP WHERE expid = 990003");
      stmt.executeUpdate("INSERT INTO EXP (expid, exptitle, ownerid) VALUES (990003, 'XmlExportExp', 'DESKGROUP')");
      conn.commit();
      conn.close();
      final NCTR.database.TableEdit[] te = new NCTR.database.TableEdit[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // addTable runs on the event thread; its table editor is handed out through a one-slot
            // array for the export call.
            te[0] = desk.getTableManager().addTable("EXP", "", true).getTable();
         }
      });
      // A fresh temporary directory, because the export also writes schema.xsd beside the chosen
      // file and that file is checked at the end.
      final java.io.File xml_file = new java.io.File(java.nio.file.Files.createTempDirectory("xmlexport").toFile(), "exp.xml");
      // invokeLater, not invokeAndWait, because the export shows a save chooser that the test
      // thread must find and answer.
      SwingUtilities.invokeLater(new Runnable() { public void run() { desk.userExportRecordsToXMLAsync(te[0]); } });
      final javax.swing.JFileChooser chooser = findChooser(DeskFixture.waitForWindow("Save"));
      SwingUtilities.invokeLater(new Runnable() {
         // Setting the file and approving it in one event run acts as the user's Save.
         public void run() { chooser.setSelectedFile(xml_file); chooser.approveSelection(); }
      });
      // The Export Done window marks that writing has finished, so the file is read only after it
      // appears.
      Window done = DeskFixture.waitForWindow("Export Done");
      assertNotNull(done);
      done.dispose();
      // Read as UTF-8; the title inserted above must appear as an exptitle element.
      String xml = new String(java.nio.file.Files.readAllBytes(xml_file.toPath()), "UTF-8");
      assertTrue(xml, xml.contains("<exptitle>XmlExportExp</exptitle>"));
      assertTrue(new java.io.File(xml_file.getParentFile(), "schema.xsd").length() > 0);
   }

   /**
    * The same depth-first search as findEditorPane, used for the file chooser inside the Save
    * window.
    */
   private static javax.swing.JFileChooser findChooser(java.awt.Container c) {
      for (java.awt.Component child : c.getComponents()) {
         if (child instanceof javax.swing.JFileChooser) return (javax.swing.JFileChooser)child;
         if (child instanceof java.awt.Container) {
            javax.swing.JFileChooser fc = findChooser((java.awt.Container)child);
            if (fc != null) return fc;
         }
      }
      return null;
   }
}
