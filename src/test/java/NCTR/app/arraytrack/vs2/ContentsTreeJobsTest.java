/*
 * Selects experiment nodes in the desk's contents tree, opens the popup the tree builds for that
 * selection and clicks its items, or clicks desk menus, then checks the database, the tree and the
 * frames opened. Each test inserts its own experiment with a distinct id under DESKGROUP through
 * insertExp, and reloadWith waits until the tree lists it as updateable before it is selected,
 * since popup jobs act on the current selection. Dialogs a job raises are handled by Answer
 * threads created before the click: each waits for its window, fills and presses it on the event
 * thread, and done() joins it and fails when the window never came. Component and menu lookups are
 * depth-first searches over the component tree.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desk's database menu and the contents tree's popup jobs on experiments, run through the desk
 * as main builds it; every dialog the jobs show is answered from the test (needs xvfb-run).
 */
public class ContentsTreeJobsTest {
   /**
    * One desk and its contents tree, set once before the first test and shared by all of them.
    */
   static ArrayTrackDesk desk;
   static DatabaseContentsTree tree;

   @BeforeClass
   public static void startDesk() throws Exception {
      desk = DeskFixture.start();
      tree = desk.getDatabaseContentsTree();
   }

   /** Inserts an experiment of group DESKGROUP that every user may read and change. */
   static void insertExp(long exp_id, String title) throws Exception {
      // A connection of its own, committed and closed in finally, so the rows are visible to the
      // desk afterwards and no connection is left open on failure.
      Connection conn = desk.getNewConnection();
      try {
         // Old rows with this id are removed first so a test can run again on the same database;
         // PERMISSION goes before EXP.
         PreparedStatement ps = conn.prepareStatement("DELETE FROM PERMISSION WHERE expid = ?");
         ps.setLong(1, exp_id);
         ps.executeUpdate();
         ps = conn.prepareStatement("DELETE FROM EXP WHERE expid = ?");
         ps.setLong(1, exp_id);
         ps.executeUpdate();
         ps = conn.prepareStatement("INSERT INTO EXP (expid, exptitle, ownerid) VALUES (?, ?, 'DESKGROUP')");
         ps.setLong(1, exp_id);
         ps.setString(2, title);
         ps.executeUpdate();
         ps = conn.prepareStatement("INSERT INTO PERMISSION (expid, rights, user_name) VALUES (?, 'RWNGP', '*ALL*')");
         ps.setLong(1, exp_id);
         ps.executeUpdate();
         conn.commit();
      } finally {
         conn.close();
      }
   }

   /**
    * First column of the first row, or null when none; deleteExperiment relies on that null to see
    * a removed row.
    */
   static String queryString(String sql, long id) throws Exception {
      Connection conn = desk.getNewConnection();
      try {
         PreparedStatement ps = conn.prepareStatement(sql);
         ps.setLong(1, id);
         ResultSet rs = ps.executeQuery();
         return rs.next() ? rs.getString(1) : null;
      } finally {
         conn.close();
      }
   }

   /** Reloads the tree and waits until the user's updateable experiments include exp_id. */
   static void reloadWith(long exp_id) throws Exception {
      // The tree is reloaded on the event thread, but the updateable ids may arrive later, so the
      // map is polled up to 100 times at 100 ms, about 10 seconds.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { tree.loadFromDatabase(); } });
      for (int n = 0; n < 100; n++) {
         // The map may still be null while loading, which the null check allows for.
         if (tree.updateableExpIdsByName != null && tree.updateableExpIdsByName.values().contains(exp_id)) return;
         Thread.sleep(100);
      }
      throw new AssertionError("experiment " + exp_id + " not updateable");
   }

   /** The node of the experiment (no hybridization) in the tree's model, or null. */
   static DatabaseItemTreeNode expNode(long exp_id) {
      // Walks the whole model, not only visible rows, so nodes under collapsed parents are found;
      // the experiment node itself has hyb id -1 and no gene list.
      Enumeration<?> en = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
         Object n = en.nextElement();
         if (n instanceof DatabaseItemTreeNode && ((DatabaseItemTreeNode)n).getExpId() == exp_id
               && ((DatabaseItemTreeNode)n).getHybId() == -1 && ((DatabaseItemTreeNode)n).getGeneListName() == null) {
            return (DatabaseItemTreeNode)n;
         }
      }
      return null;
   }

   /**
    * makeVisible expands the parents so the path has a row before it is selected; both run on the
    * event thread.
    */
   static void select(final DefaultMutableTreeNode node) throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            TreePath path = new TreePath(node.getPath());
            tree.makeVisible(path);
            tree.setSelectionPath(path);
         }
      });
   }

   /** Builds the popup the tree shows for the current selection and clicks its item item_text. */
   static void clickPopupItem(final String item_text) throws Exception {
      final JMenuItem[] item = new JMenuItem[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Shows the popup at 5,5, takes the first element of the menu selection path as the
            // popup, finds the item and clears the path to close the popup before the click.
            tree.showPopupMenuForSelections(5, 5);
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            item[0] = find((JPopupMenu)path[0], item_text);
            MenuSelectionManager.defaultManager().clearSelectedPath();
         }
      });
      assertNotNull("popup item " + item_text, item[0]);
      // The click runs outside the event run above so that a dialog it opens can be answered by
      // the Answer threads.
      DeskFixture.click(item[0]);
   }

   private static JMenuItem find(Container menu, String text) {
      // A JMenu keeps its items in its popup, so getMenuComponents is used for it; other
      // containers use getComponents.
      Component[] comps = menu instanceof JMenu ? ((JMenu)menu).getMenuComponents() : menu.getComponents();
      for (Component c : comps) {
         if (c instanceof JMenu) {
            JMenuItem mi = find((JMenu)c, text);
            if (mi != null) return mi;
         } else if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) {
            return (JMenuItem)c;
         }
      }
      return null;
   }

   /**
    * Answers, on another thread, the next window whose title starts with title_prefix: types text into
    * its first text field (when text is not null) and presses the button labelled button.
    * done() waits for it and fails when no such window came.
    */
   static class Answer extends Thread {
      /**
       * answered is volatile because this thread sets it and the test reads it in done().
       */
      final String titlePrefix, text, button;
      volatile boolean answered;
      Answer(String title_prefix, String text, String button) {
         this.titlePrefix = title_prefix;
         this.text = text;
         this.button = button;
         // The thread starts in the constructor, so it is already waiting when the caller triggers
         // the window.
         start();
      }
      public void run() {
         try {
            final Window w = DeskFixture.waitForWindow(titlePrefix);
            if (w == null) return;
            answered = true;
            // invokeLater lets this thread end without waiting for the press, which may itself
            // open another modal dialog.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  if (text != null) {
                     // With text given, the first text component of the window receives it.
                     JTextComponent tf = findComp(w, JTextComponent.class, null);
                     tf.setText(text);
                  }
                  findComp(w, AbstractButton.class, button).doClick();
               }
            });
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      /**
       * join waits for the thread; answered is true once a window was found, even if the queued
       * press has not run yet.
       */
      void done() throws InterruptedException {
         join();
         // The failure message lists the dialogs showing at that moment, from
         // DataSetJobsTest.showingDialogs.
         assertTrue("window " + titlePrefix + "; showing: " + DataSetJobsTest.showingDialogs(), answered);
      }
   }

   static Answer answer(String title_prefix, String text, String button) {
      return new Answer(title_prefix, text, button);
   }

   /** The first component of that class under c (with that text when text is not null). */
   static <T extends Component> T findComp(Container c, Class<T> cls, String text) {
      for (Component child : c.getComponents()) {
         // With text given only buttons with that exact label match; any other component of the
         // class is then skipped but still searched inside.
         if (cls.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())))) {
            return cls.cast(child);
         }
         if (child instanceof Container) {
            T found = findComp((Container)child, cls, text);
            if (found != null) return found;
         }
      }
      return null;
   }

   /** T1: the toolbar's reload button shows an experiment added to the database since. */
   @Test
   public void reloadShowsNewExperiment() throws Exception {
      insertExp(990101, "ReloadExp");
      // The tree has not been reloaded since the insert, so the new node must be absent.
      assertNull(expNode(990101));
      // The Reload button is found by its action command in the container three levels above the
      // tree.
      final AbstractButton reload = findCommand(tree.getParent().getParent().getParent(), "Reload");
      // The check right after relies on the reload being done within this event run.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { reload.doClick(); } });
      assertNotNull(expNode(990101));
   }

   private static AbstractButton findCommand(Container c, String cmd) {
      for (Component child : c.getComponents()) {
         if (child instanceof AbstractButton && cmd.equals(((AbstractButton)child).getActionCommand())) return (AbstractButton)child;
         if (child instanceof Container) {
            AbstractButton b = findCommand((Container)child, cmd);
            if (b != null) return b;
         }
      }
      return null;
   }

   /** T20: the experiment popup's Rename stores the name typed in. */
   @Test
   public void renameExperiment() throws Exception {
      insertExp(990102, "RenameMe");
      reloadWith(990102);
      select(expNode(990102));
      // The Input dialog's first text field gets the new name; the checks cover both the EXP row
      // and the tree node.
      Answer t = answer("Input", "RenamedExp", "OK");
      clickPopupItem("Rename");
      t.done();
      assertEquals("RenamedExp", queryString("SELECT exptitle FROM EXP WHERE expid = ?", 990102));
      assertEquals("RenamedExp", expNode(990102).getExpName());
   }

   /** T26: View/Edit Experiment Info opens the input form on the experiment. */
   @Test
   public void experimentInfoOpensInputForm() throws Exception {
      insertExp(990103, "InfoExp");
      reloadWith(990103);
      select(expNode(990103));
      clickPopupItem("View/Edit Experiment Info");
      InputForm form = null;
      for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
         if (fr instanceof InputForm) form = (InputForm)fr;
      }
      assertNotNull(form);
      // The form's experiment combo must hold the experiment that was selected.
      assertEquals(990103, ((ExpItem)form.expNameCombo.getSelectedItem()).getExpId());
      form.dispose();
   }

   /** T27: Delete Experiment, confirmed, removes the experiment from the database and the tree. */
   @Test
   public void deleteExperiment() throws Exception {
      insertExp(990104, "DeleteMe");
      reloadWith(990104);
      select(expNode(990104));
      // Two threads: Yes on the confirmation, then OK on the Message that follows; both start
      // before the click.
      Answer yes = answer("Delete Experiment", null, "Yes");
      Answer done = answer("Message", null, "OK");
      clickPopupItem("Delete Experiment");
      yes.done();
      done.done();
      assertNull(queryString("SELECT exptitle FROM EXP WHERE expid = ?", 990104));
      // An empty event run lets tree changes the job queued take effect before the node search.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
      assertNull(expNode(990104));
   }

   /** T27/F7: Edit Privileges shows the privileges of the experiment's users. */
   @Test
   public void editPrivilegesShowsDialog() throws Exception {
      insertExp(990105, "PrivExp");
      reloadWith(990105);
      select(expNode(990105));
      // The title names the group and the experiment, so it shows the dialog was built for the
      // selected one.
      Answer t = answer("Privileges on DESKGROUP/PrivExp", null, "Cancel");
      clickPopupItem("Edit Privileges");
      t.done();
   }

   /** T29: Tree options, accepted with "order by creation", reorders the experiments. */
   @Test
   public void treeOptionsChangeOrdering() throws Exception {
      // Inserted in this order so 990106 is created first: by name AA comes before ZZ, by creation
      // date the order flips.
      insertExp(990106, "ZZ first made");
      insertExp(990107, "AA made later");
      reloadWith(990107);
      // Name order must be the starting state for the swap to be seen.
      assertTrue(tree.orderExpsByName);
      assertTrue(row(990107) < row(990106));
      // The Tree Options dialog is answered on a thread started before the popup click, since the
      // click may not return until the dialog closes.
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Tree Options");
               SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     findComp(w, AbstractButton.class, "Order experiments by creation date/time").doClick();
                     findComp(w, AbstractButton.class, "OK").doClick();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      clickPopupItem("Tree options");
      t.join();
      try {
         assertFalse(tree.orderExpsByName);
         assertTrue(row(990106) < row(990107));
      } finally {
         // Restored in finally so later tests see name order even when a check fails.
         tree.orderExpsByName = true;
      }
   }

   /**
    * Selecting makes the node visible first, so getRowForPath returns its row and not -1.
    */
   private static int row(long exp_id) throws Exception {
      DatabaseItemTreeNode n = expNode(exp_id);
      select(n);
      return tree.getRowForPath(new TreePath(n.getPath()));
   }

   /** T30: Expand completely / Collapse completely on the group node. */
   @Test
   public void expandAndCollapseGroup() throws Exception {
      insertExp(990108, "ExpandExp");
      reloadWith(990108);
      // The group node is the experiment node's parent.
      final DefaultMutableTreeNode group = (DefaultMutableTreeNode)expNode(990108).getParent();
      select(group);
      clickPopupItem("Collapse completely");
      assertFalse(tree.isExpanded(new TreePath(group.getPath())));
      clickPopupItem("Expand completely");
      assertTrue(tree.isExpanded(new TreePath(group.getPath())));
   }

   /** T24: Show experiment design opens the hybridizations table of the experiment. */
   @Test
   public void experimentDesignOpensTable() throws Exception {
      insertExp(990109, "DesignExp");
      reloadWith(990109);
      select(expNode(990109));
      clickPopupItem("Show experiment design");
      JInternalFrame fr = DeskFixture.waitForInternalFrame("Hybridizations");
      assertNotNull(fr);
      fr.dispose();
   }

   /** D8: Database > Import Analysis Results opens the experiment's external analysis table. */
   @Test
   public void importAnalysisResultsOpensTable() throws Exception {
      insertExp(990110, "AnalysisExp");
      reloadWith(990110);
      select(expNode(990110));
      // This menu job works on the experiment selected in the tree.
      DeskFixture.click(DeskFixture.menuItem("Database", "Import Analysis Results for Selected Experiment"));
      JInternalFrame fr = DeskFixture.waitForInternalFrame("EXTERNAL_ANALYSIS");
      assertNotNull(fr);
      fr.dispose();
   }

   /** D9: Database > Batch Import opens the batch import wizard. */
   @Test
   public void batchImportOpensWizard() throws Exception {
      // Cancelling the wizard asks whether to save, which the second thread answers with No.
      Answer t = answer("Batch Import", null, "Cancel");
      Answer no_save = answer("Select an Option", null, "No");
      DeskFixture.click(DeskFixture.menuItem("Database", "Batch Import..."));
      t.done();
      no_save.done();
   }

   /** D7: the array-type menu reaches the wizard, and the password gate refuses a wrong password. */
   @Test
   public void arrayTypeMenusReachTheirCode() throws Exception {
      Answer t = answer("Import ArrayType", null, "Cancel");
      Answer no_save = answer("Select an Option", null, "No");
      DeskFixture.click(DeskFixture.menuItem("Database", "Create Array Type..."));
      t.done();
      no_save.done();
      // A wrong password is refused with a Message that the second thread closes.
      Answer pw = answer("Input", "not-the-user", "OK");
      Answer refused = answer("Message", null, "OK");
      DeskFixture.click(DeskFixture.menuItem("Database", "Delete Array Type..."));
      pw.done();
      refused.done();
      // the right password (the user name) opens the update wizard
      Answer right_pw = answer("Input", desk.getUserNameUpper(), "OK");
      Answer update = answer("Update ArrayType", null, "Cancel");
      DeskFixture.click(DeskFixture.menuItem("Database", "Update Array Type..."));
      right_pw.done();
      update.done();
      // Both items open a chooser with the same title; Cancel closes each one.
      for (String item : new String[] { "Update Spot RefSeq Ids...", "Update Affymetrix Array Types..." }) {
         Answer choose = answer("Choose Array Information File for Updating", null, "Cancel");
         DeskFixture.click(DeskFixture.menuItem("Database", item));
         choose.done();
      }
   }

   /** D2: Configure connections stores the entered services in the preferences file. */
   @Test
   public void configureConnectionsStoresPreferences() throws Exception {
      // Fields are taken in component order; the third one is set and the rest keep their values.
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Enter Database Connection Information");
               SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     java.util.List<JTextComponent> fields = new java.util.ArrayList<JTextComponent>();
                     collect(w, fields);
                     fields.get(2).setText("http://localhost:9/pathart");   // Pathart Server URL
                     findComp(w, AbstractButton.class, "OK").doClick();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      // The restart notice follows OK, so its thread is started before the action fires.
      Answer restart = answer("Restart Required", null, "OK");
      SwingUtilities.invokeAndWait(new Runnable() {
         // The action command is fired directly on the desk rather than through a menu item.
         public void run() { desk.actionPerformed(new ActionEvent(desk, ActionEvent.ACTION_PERFORMED, "configconnectstrings")); }
      });
      t.join();
      restart.done();
      // The URL must be both in the desk's field and stored in the user preferences.
      assertEquals("http://localhost:9/pathart", desk.getPathartServerURL());
      assertEquals("http://localhost:9/pathart", desk.getUserPref(ArrayTrackDesk.PATHART_SERVER_URL_PROPERTY_NAME, null));
   }

   /**
    * Collects text components in component order and does not search inside one it has found.
    */
   private static void collect(Container c, java.util.List<JTextComponent> fields) {
      for (Component child : c.getComponents()) {
         if (child instanceof JTextComponent) fields.add((JTextComponent)child);
         else if (child instanceof Container) collect((Container)child, fields);
      }
   }

   /** D6: File > Open hands the chosen file to the desktop's browser; Print needs a selected window. */
   @Test
   public void openFileAndPrint() throws Exception {
      final File f = File.createTempFile("open", ".txt");
      // deleteOnExit removes the file when the JVM ends.
      f.deleteOnExit();
      Files.write(f.toPath(), "x".getBytes());
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Open");
               SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     javax.swing.JFileChooser fc = findComp(w, javax.swing.JFileChooser.class, null);
                     fc.setSelectedFile(f);
                     fc.approveSelection();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      // Without a desktop browser (as under Xvfb) the desk reports that the file could not be opened.
      Answer no_browser = answer("Open File", null, "OK");
      DeskFixture.click(DeskFixture.menuItem("File", "Open..."));
      t.join();
      no_browser.done();
      // The desk keeps the chosen file's directory for later browsing; canonical files make the
      // two paths comparable.
      assertEquals(f.getParentFile().getCanonicalFile(), desk.getFileBrowsingDir().getCanonicalFile());
      Answer none_selected = answer("Print", null, "OK");
      SwingUtilities.invokeAndWait(new Runnable() {
         // All frames are disposed first so that no window is selected when Print is chosen.
         public void run() { for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) fr.dispose(); }
      });
      DeskFixture.click(DeskFixture.menuItem("File", "Print..."));
      none_selected.done();
      // With a window selected the print dialog comes up; this machine has no printer, so Java says so.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            try {
               // setSelected may be vetoed, so its checked exception is wrapped.
               desk.showComponentInFrame(new javax.swing.JLabel("to print"), "Print me").setSelected(true);
            } catch (java.beans.PropertyVetoException pve) { throw new RuntimeException(pve); }
         }
      });
      Answer no_printer = answer("Message", null, "OK");
      DeskFixture.click(DeskFixture.menuItem("File", "Print..."));
      no_printer.done();
   }

   /** F14: an expired password is replaced through the desk's user manager with the one typed in twice. */
   @Test
   public void changeExpiredPassword() throws Exception {
      Connection conn = desk.getNewConnection();
      // The user is dropped and created again so its password is old1 on every run.
      conn.createStatement().executeUpdate("DROP USER IF EXISTS PWUSER");
      conn.createStatement().executeUpdate("CREATE USER PWUSER PASSWORD 'old1'");
      conn.close();
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Change Password");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     java.util.List<JTextComponent> fields = new java.util.ArrayList<JTextComponent>();
                     collect(w, fields);
                     fields.get(0).setText("new2");
                     fields.get(1).setText("new2");
                     findComp(w, AbstractButton.class, "OK").doClick();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      final String[] changed = new String[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         // changeUserPassword shows the Change Password dialog, which the thread fills with new2
         // twice; the returned value is checked to be the new password.
         public void run() { changed[0] = desk.myUserMgr.changeUserPassword("PWUSER", "old1", DeskFixture.URL); }
      });
      t.join();
      assertEquals("new2", changed[0]);
      // Logging in with the new password shows the change reached the database.
      java.sql.DriverManager.getConnection(DeskFixture.URL, "PWUSER", "new2").close();
   }

   /** F13: a compound page is rendered from the database's XML through the shipped XSLT. */
   @Test
   public void compoundPageThroughXslt() throws Exception {
      Connection conn = desk.getNewConnection();
      // Old rows for the id are removed first so the insert does not collide on a rerun.
      conn.createStatement().executeUpdate("DELETE FROM HEPADB.VW_COMPOUND_LTKB WHERE ltkb_id = '990401'");
      PreparedStatement ps = conn.prepareStatement("INSERT INTO HEPADB.VW_COMPOUND_LTKB (ltkb_id, compound_name) VALUES (?, ?)");
      ps.setString(1, "990401");
      // The & in the name must come out escaped as &amp; in the HTML, which the last assertion
      // checks.
      ps.setString(2, "Acetaminophen & co");
      ps.executeUpdate();
      conn.close();
      // Any compound_990401.html left in the temp directory is deleted before the page is made.
      new File(System.getProperty("java.io.tmpdir"), "compound_990401.html").delete();
      NCTR.app.arraytrack.vs2.utilities.LTKBCompoundXML page =
         new NCTR.app.arraytrack.vs2.utilities.LTKBCompoundXML("990401", desk.getNewConnection());
      String html = page.getResultHTMLStr("990401");
      assertNotNull(html);
      assertTrue(html, html.contains("Acetaminophen &amp; co"));
   }
}
