/*
 * Drives the desk's contents-tree jobs on SampleData's raw data sets from start to finish. Each
 * test selects nodes, then fires a popup item, a double-click or an action command. It answers the
 * dialogs and file choosers that follow from the test itself. It then polls the desktop, the file
 * system or the database until the job's effect shows or a bounded wait runs out. The static desk
 * and tree are also handed to ContentsTreeJobsTest, whose answer, clickPopupItem, findComp and
 * queryString helpers are used throughout, so loadSampleData must run before any test. Dialog
 * answers and chooser threads are armed before the action that opens them.
 */
package NCTR.app.arraytrack.vs2;

import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.answer;
import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.clickPopupItem;
import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.findComp;
import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.queryString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contents tree's jobs on the raw data sets of SampleData's experiment, run through the desk as
 * main builds it; every dialog is answered from the test (needs xvfb-run).
 */
public class DataSetJobsTest {
   /**
    * Started once for the whole class by loadSampleData and shared with ContentsTreeJobsTest
    * through its static field.
    */
   static ArrayTrackDesk desk;
   static DatabaseContentsTree tree;
   /**
    * Id of the experiment that SampleData.load creates. Tests that change the tree reload it with
    * this id afterwards, so later tests find SampleData's nodes again.
    */
   static long expId;
   /**
    * Raw data set ids in SampleData's order. selectDataSets(n) takes the first n of them, and
    * duplicateThenDeleteDataSet needs at least six because it uses index 5.
    */
   static long[] dataSetIds;

   @BeforeClass
   public static void loadSampleData() throws Exception {
      // The ContentsTreeJobsTest fields are assigned before any of that class's helpers are called
      // here, since reloadWith and the later helpers belong to it.
      desk = DeskFixture.start();
      tree = desk.getDatabaseContentsTree();
      ContentsTreeJobsTest.desk = desk;
      ContentsTreeJobsTest.tree = tree;
      expId = SampleData.load(desk);
      dataSetIds = SampleData.rawDataSetIds(desk);
      ContentsTreeJobsTest.reloadWith(expId);
   }

   /** The raw data set's node (not a normalization of it), or null. */
   static DatabaseItemTreeNode dataSetNode(long ard_id) {
      // Walks every node depth-first from the root and returns the first match. The norm id of -1
      // is what tells the raw node apart from normalized nodes that carry the same raw data set
      // id.
      Enumeration<?> en = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
         Object n = en.nextElement();
         if (n instanceof DatabaseItemTreeNode && ((DatabaseItemTreeNode)n).getArrayRawDataId() == ard_id
               && ((DatabaseItemTreeNode)n).getNormId() == -1) {
            return (DatabaseItemTreeNode)n;
         }
      }
      return null;
   }

   /** Selects the first n raw data sets of SampleData. */
   static void selectDataSets(int n) throws Exception {
      final List<TreePath> paths = new ArrayList<TreePath>();
      // dataSetNode returns null when the node is not in the loaded tree, and getPath then throws
      // NullPointerException, so the tree must already show SampleData's experiment.
      for (int ix = 0; ix < n; ix++) paths.add(new TreePath(dataSetNode(dataSetIds[ix]).getPath()));
      select(paths);
   }

   static void select(final List<TreePath> paths) throws Exception {
      // Runs on the event thread and waits, so the selection is in place before the caller clicks
      // a popup item. Each path is made visible, which expands its ancestors, before the whole
      // list replaces the current selection in one call.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            for (TreePath p : paths) tree.makeVisible(p);
            tree.setSelectionPaths(paths.toArray(new TreePath[0]));
         }
      });
   }

   static void selectExp(long exp_id) throws Exception {
      // The experiment node comes from ContentsTreeJobsTest.expNode, and selecting it replaces any
      // earlier selection.
      select(Arrays.asList(new TreePath(ContentsTreeJobsTest.expNode(exp_id).getPath())));
   }

   static Set<JInternalFrame> frames() {
      // A copied snapshot, so frames opened later on the desktop pane can be told apart from these
      // by waitForNewFrame or by the dispose loop in dyeFlipPairs.
      return new HashSet<JInternalFrame>(Arrays.asList(desk.getDesktopPane().getAllFrames()));
   }

   /** Waits up to 20 s for a frame not in before. */
   static JInternalFrame waitForNewFrame(Set<JInternalFrame> before) throws InterruptedException {
      // Polls 200 times, 100 ms apart. It returns the first frame, in getAllFrames order, that is
      // absent from before, or null on timeout.
      for (int n = 0; n < 200; n++) {
         for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
            if (!before.contains(fr)) return fr;
         }
         Thread.sleep(100);
      }
      return null;
   }

   /** Waits up to 20 s for a table with at least min_rows rows inside the frame. */
   static JTable waitForTable(JInternalFrame fr, int min_rows) throws InterruptedException {
      for (int n = 0; n < 200; n++) {
         // The table is searched again each round because the frame may add it only after loading.
         // A table with fewer than min_rows rows keeps the wait going, and null is returned on
         // timeout.
         JTable t = findComp(fr.getContentPane(), JTable.class, null);
         if (t != null && t.getRowCount() >= min_rows) return t;
         Thread.sleep(100);
      }
      return null;
   }

   /** Rows of the table that hold data (a TableEdit also shows query-by-example rows). */
   static int dataRowCount(JTable t) {
      // A plain JTable counts every row. A TableEdit counts only rows where isDataRow is true, so
      // 5 rows with one query row give 4.
      if (!(t instanceof NCTR.database.TableEdit)) return t.getRowCount();
      int n = 0;
      for (int r = 0; r < t.getRowCount(); r++) if (((NCTR.database.TableEdit)t).isDataRow(r)) n++;
      return n;
   }

   /** On another thread: chooses file in the next file chooser whose window title starts with title_prefix. */
   static Thread chooseFile(final String title_prefix, final File file) {
      // Started before the action that opens the chooser, so the wait is already running when it
      // appears. Exceptions are only printed, so a missing window shows up later as a timeout in
      // the caller. Joining the thread only shows that the approval was queued on the event
      // thread, not that the job finished, so callers still poll for the output.
      Thread t = new Thread() {
         public void run() {
            try {
               // DeskFixture.waitForWindow blocks this helper thread. The chooser itself is
               // changed only inside invokeLater, on the event thread.
               final Window w = DeskFixture.waitForWindow(title_prefix);
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     JFileChooser fc = findComp(w, JFileChooser.class, null);
                     fc.setSelectedFile(file);
                     // In multi-selection mode the chooser works from its selected-files list, so
                     // both the single file and the list are set before approving.
                     if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(new File[] { file });
                     fc.approveSelection();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      return t;
   }

   /** Waits for the file chosen as f (the export may add its own extension to the name) to be written. */
   static File waitForFile(File f) throws InterruptedException {
      for (int n = 0; n < 200; n++) {
         // Lists the parent folder instead of testing f, because the written name may carry an
         // added extension. Each export uses a fresh temp directory, so its first entry is
         // accepted once it holds any bytes.
         File[] fs = f.getParentFile().listFiles();
         if (fs.length > 0 && fs[0].length() > 0) return fs[0];
         Thread.sleep(100);
      }
      // On timeout, the assertion message lists the dialogs still showing, which can reveal what
      // the export is waiting on.
      throw new AssertionError(f + " not written; showing: " + showingDialogs());
   }

   /** Titles and messages of the dialogs showing, for failure messages. */
   static String showingDialogs() {
      StringBuilder sb = new StringBuilder();
      // Window.getWindows also returns hidden windows, so only showing Dialogs are reported, each
      // as "[title: message] ", with the message present only when the dialog holds a JOptionPane.
      for (Window w : Window.getWindows()) {
         if (w.isShowing() && w instanceof java.awt.Dialog) {
            sb.append("[").append(((java.awt.Dialog)w).getTitle());
            javax.swing.JOptionPane op = findComp(w, javax.swing.JOptionPane.class, null);
            if (op != null) sb.append(": ").append(op.getMessage());
            sb.append("] ");
         }
      }
      return sb.toString();
   }

   static int lineCount(File f) throws Exception {
      // Files.readAllLines decodes as UTF-8 and throws if the file is not valid UTF-8.
      return Files.readAllLines(f.toPath()).size();
   }

   static int count(String sql, long id) throws Exception {
      // Meant for COUNT(*) queries with one id parameter. parseInt throws NumberFormatException if
      // queryString yields null or text that is not a number.
      return Integer.parseInt(queryString(sql, id));
   }

   /** T5: double-clicking a data set, then accepting the view options, shows its spots as a spreadsheet. */
   @Test
   public void doubleClickShowsDataSetSpreadsheet() throws Exception {
      // The snapshot is taken before the action, so the spreadsheet frame is the new one found
      // afterwards.
      Set<JInternalFrame> before = frames();
      // Armed before the double-click so the View Options dialog it opens gets answered. done() is
      // called only after the action is posted.
      ContentsTreeJobsTest.Answer opts = answer("View Options", null, "OK");
      SwingUtilities.invokeLater(new Runnable() {
         // invokeLater keeps the test thread free while the handler shows the View Options dialog.
         public void run() { tree.handleDatabaseItemDoubleClick(dataSetNode(dataSetIds[0])); }
      });
      opts.done();
      JInternalFrame fr = waitForNewFrame(before);
      assertNotNull(fr);
      // waitForTable needs at least GENES.length rows. dataRowCount then drops query-by-example
      // rows, so exactly one data row per gene must remain.
      assertEquals(SampleData.GENES.length, dataRowCount(waitForTable(fr, SampleData.GENES.length)));
      fr.dispose();
   }

   /** T5: two data sets side by side in one wide spreadsheet. */
   @Test
   public void wideSpreadsheetOfTwoDataSets() throws Exception {
      selectDataSets(2);
      Set<JInternalFrame> before = frames();
      ContentsTreeJobsTest.Answer opts = answer("View Options", null, "OK");
      // Acts on the two selected data sets. The wide table still has one data row per gene because
      // the sets sit side by side as columns.
      clickPopupItem("View data sets as wide spreadsheet (datasets side by side)");
      opts.done();
      JInternalFrame fr = waitForNewFrame(before);
      assertNotNull(fr);
      assertEquals(SampleData.GENES.length, dataRowCount(waitForTable(fr, SampleData.GENES.length)));
      fr.dispose();
   }

   /** T8: Export > Single-platform data as spreadsheet writes one line per spot (and a header). */
   @Test
   public void exportWideSpreadsheet() throws Exception {
      // A fresh temp directory per export, so waitForFile's listing sees only this export's
      // output.
      File out = new File(Files.createTempDirectory("wide").toFile(), "wide.txt");
      selectDataSets(2);
      ContentsTreeJobsTest.Answer opts = answer("View Options", null, "OK");
      // Both the View Options answer and the Save chooser thread are armed before the popup click
      // that leads to them.
      Thread save = chooseFile("Save", out);
      clickPopupItem("Single-platform data as spreadsheet");
      opts.done();
      save.join();
      // More lines than genes means one per spot plus at least a header, so 3 genes need 4 lines
      // or more.
      assertTrue(lineCount(waitForFile(out)) > SampleData.GENES.length);
   }

   /** T8: Export > Gene-matched data as spreadsheet. */
   @Test
   public void exportGeneMatchedSpreadsheet() throws Exception {
      File out = new File(Files.createTempDirectory("genematched").toFile(), "matched.txt");
      selectDataSets(2);
      Thread save = chooseFile("Save", out);
      // Unlike the wide export, the file is chosen first and the closing dialog is answered after,
      // so done() follows save.join.
      ContentsTreeJobsTest.Answer finished = answer("Export Finished", null, "OK");
      clickPopupItem("Gene-matched data as spreadsheet (multi-platform OK)");
      save.join();
      finished.done();
      assertTrue(lineCount(waitForFile(out)) > SampleData.GENES.length);
   }

   /** T8: Export > Data in narrow format puts the data sets one after another. */
   @Test
   public void exportNarrowFormat() throws Exception {
      File out = new File(Files.createTempDirectory("narrow").toFile(), "narrow.txt");
      selectDataSets(2);
      Thread save = chooseFile("Save", out);
      ContentsTreeJobsTest.Answer finished = answer("Export Complete", null, "OK");
      clickPopupItem("Data in narrow format (datasets one after another)");
      save.join();
      finished.done();
      // Two data sets written one after another give at least one line per spot each, so 3 genes
      // need 6 lines or more.
      assertTrue(lineCount(waitForFile(out)) >= 2 * SampleData.GENES.length);
   }

   /** T8: Export > Original data files writes the stored files into the chosen folder. */
   @Test
   public void exportOriginalDataFiles() throws Exception {
      File dir = Files.createTempDirectory("origfiles").toFile();
      selectDataSets(2);
      // The chooser is handed the directory itself, not a file inside it.
      Thread save = chooseFile("Choose Directory for Exports", dir);
      clickPopupItem("Original data files or Affy probe-set files");
      save.join();
      // Polls until two entries appear, one per selected data set, then requires exactly two and
      // lists the names on failure.
      for (int n = 0; n < 200 && (dir.list().length < 2); n++) Thread.sleep(100);
      assertEquals(Arrays.toString(dir.list()), 2, dir.list().length);
   }

   /** T8: Export > JMP/Genomics writes the experiment design table and the data table. */
   @Test
   public void exportJmpFiles() throws Exception {
      final File dir = Files.createTempDirectory("jmp").toFile();
      selectDataSets(2);
      // Fills the Export Files dialog's text fields by position: the design name, the data name,
      // then the output folder. The positions come from collect's depth-first walk, so a change in
      // the dialog's component order would put the values in the wrong fields.
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Export Files");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     List<JTextComponent> fields = new ArrayList<JTextComponent>();
                     collect(w, fields);
                     fields.get(0).setText("design");
                     fields.get(1).setText("data");
                     fields.get(2).setText(dir.getPath());
                     findComp(w, AbstractButton.class, "OK").doClick();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      // The View Options answer is armed after the field-filling thread starts, and both are ready
      // before the click.
      ContentsTreeJobsTest.Answer opts = answer("View Options", null, "OK");
      clickPopupItem("JMP/Genomics");
      t.join();
      opts.done();
      for (int n = 0; n < 200 && (dir.list().length < 2); n++) Thread.sleep(100);
      // The two entries are the design table and the data table.
      assertEquals(Arrays.toString(dir.list()), 2, dir.list().length);
   }

   /**
    * Walks depth-first in each container's component order. A text component's own children are
    * not searched.
    */
   private static void collect(java.awt.Container c, List<JTextComponent> fields) {
      for (java.awt.Component child : c.getComponents()) {
         if (child instanceof JTextComponent) fields.add((JTextComponent)child);
         else if (child instanceof java.awt.Container) collect((java.awt.Container)child, fields);
      }
   }

   /** T8: Export > DrugMatrix is refused for an array type other than the three it serves. */
   @Test
   public void exportDrugMatrixRefusesOtherArrayTypes() throws Exception {
      selectDataSets(2);
      // Only the refusal dialog is awaited and no file chooser is armed, so the export is expected
      // to stop at this dialog.
      ContentsTreeJobsTest.Answer refused = answer("Unsatisfied Array Type", null, "OK");
      clickPopupItem("DrugMatrix");
      refused.done();
   }

   /** T15: quality filtering opens its panel on the data set; the QC panel explains it serves GenePix files. */
   @Test
   public void qualityFilteringAndControl() throws Exception {
      selectDataSets(1);
      Set<JInternalFrame> before = frames();
      SwingUtilities.invokeAndWait(new Runnable() {
         // invokeAndWait can be used here because no dialog has to be answered while this command
         // runs.
         public void run() { tree.actionPerformed(new java.awt.event.ActionEvent(tree, 0, DatabaseContentsTree.QUALITY_FILTERING_CMD)); }
      });
      JInternalFrame qf = waitForNewFrame(before);
      // The frame is retitled with the data set once its data are loaded.
      for (int n = 0; n < 200 && !qf.getTitle().startsWith("QF: "); n++) Thread.sleep(100);
      assertTrue(qf.getTitle(), qf.getTitle().startsWith("QF: "));
      qf.dispose();
      // The QC command is posted with invokeLater because its refusal dialog must be answered
      // while the action is still running.
      ContentsTreeJobsTest.Answer gpr_only = answer("File Format Not Supported For Quality Control", null, "OK");
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { tree.actionPerformed(new java.awt.event.ActionEvent(tree, 0, DatabaseContentsTree.QUALITY_CONTROL_CMD)); }
      });
      gpr_only.done();
   }

   /** T16: Spot presence counts by sample writes its report. */
   @Test
   public void spotPresenceReport() throws Exception {
      File out = new File(Files.createTempDirectory("presence").toFile(), "presence.txt");
      selectDataSets(2);
      Thread save = chooseFile("Choose Spot Presence Counts Report Output File", out);
      clickPopupItem("Spot presence counts by sample");
      save.join();
      assertTrue(lineCount(waitForFile(out)) > 1);
   }

   /** T20: Rename of a data set stores the new description. */
   @Test
   public void renameDataSet() throws Exception {
      selectDataSets(1);
      // Answers the rename's Input dialog with the new text.
      ContentsTreeJobsTest.Answer t = answer("Input", "renamed raw", "OK");
      clickPopupItem("Rename");
      t.done();
      try {
         // Checks the description stored in ARRAYRAWDATA rather than the tree's label.
         assertEquals("renamed raw", queryString("SELECT description FROM ARRAYRAWDATA WHERE arrayrawdataid = ?", dataSetIds[0]));
      } finally {
         // The finally block stores "raw" again and reloads the tree, so later tests see the data
         // set as SampleData made it even when the assertion fails.
         tree.updateName(dataSetIds[0], "raw", "arrayrawdata");
         ContentsTreeJobsTest.reloadWith(expId);
      }
   }

   /** T21, T22: Duplicate makes a copy of the data set in its hybridization; Delete removes the copy again. */
   @Test
   public void duplicateThenDeleteDataSet() throws Exception {
      // Counts the raw data sets that share the sixth data set's image. The duplicate joins that
      // image, so the count rises by one after the copy and falls back after the delete.
      String per_hyb = "SELECT COUNT(*) FROM ARRAYRAWDATA a JOIN IMAGE i ON i.imageid = a.imageid "
                       + "WHERE i.imageid = (SELECT imageid FROM ARRAYRAWDATA WHERE arrayrawdataid = ?)";
      int before = count(per_hyb, dataSetIds[5]);
      selectDataSets(6);
      // The second select replaces the six-node selection, leaving only the sixth data set
      // selected for the duplicate command.
      select(Arrays.asList(new TreePath(dataSetNode(dataSetIds[5]).getPath())));
      // Answers the prefix prompt with "copy of ".
      ContentsTreeJobsTest.Answer prefix = answer("Input", "copy of ", "OK");
      clickPopupItem("Create duplicate data set");
      prefix.done();
      // Polls until the count changes, since the duplication finishes after the click.
      for (int n = 0; n < 200 && count(per_hyb, dataSetIds[5]) == before; n++) Thread.sleep(100);
      assertEquals(before + 1, count(per_hyb, dataSetIds[5]));
      // The copy is taken to be the highest arrayrawdataid in that image, which holds as long as
      // new rows get larger ids.
      String copy_id = queryString("SELECT MAX(arrayrawdataid) FROM ARRAYRAWDATA a WHERE a.imageid = "
                                   + "(SELECT imageid FROM ARRAYRAWDATA WHERE arrayrawdataid = ?)", dataSetIds[5]);
      // The copy must hold one RAWINTENSITY row per gene.
      assertEquals(SampleData.GENES.length, count("SELECT COUNT(*) FROM RAWINTENSITY WHERE arrayrawdataid = ?", Long.parseLong(copy_id)));
      // Reloads the tree so the copy's node exists before dataSetNode looks it up.
      ContentsTreeJobsTest.reloadWith(expId);
      select(Arrays.asList(new TreePath(dataSetNode(Long.parseLong(copy_id)).getPath())));
      // Delete asks for confirmation, so the Yes answer is armed before the command is posted with
      // invokeLater.
      ContentsTreeJobsTest.Answer yes = answer("Select an Option", null, "Yes");
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { tree.actionPerformed(new java.awt.event.ActionEvent(tree, 0, DatabaseContentsTree.DELETE_CMD)); }
      });
      yes.done();
      for (int n = 0; n < 200 && count(per_hyb, dataSetIds[5]) > before; n++) Thread.sleep(100);
      assertEquals(before, count(per_hyb, dataSetIds[5]));
      // A null result from queryString means no row matched, so the copy's row must be gone.
      assertNull(queryString("SELECT arrayrawdataid FROM ARRAYRAWDATA WHERE arrayrawdataid = ?", Long.parseLong(copy_id)));
   }

   /** T21: Copy of a data set, pasted into another experiment, copies it with its hybridization. */
   @Test
   public void copyAndPasteIntoOtherExperiment() throws Exception {
      // Creates the target experiment with a fixed id and reloads the tree with it, so its node
      // can be selected for the paste.
      ContentsTreeJobsTest.insertExp(990201, "PasteTarget");
      ContentsTreeJobsTest.reloadWith(990201);
      selectDataSets(1);
      clickPopupItem("Copy data set for pasting elsewhere");
      // Copy only records the data set on the desk; the database is not written until the paste.
      assertEquals(1, desk.getRawDataSetsToCopy().size());
      selectExp(990201);
      // The paste item's label carries the number of copied data sets.
      clickPopupItem("Paste 1 raw data set");
      String hybs = "SELECT COUNT(*) FROM HYBRIDIZATION WHERE expid = ?";
      // A hybridization row in the target experiment marks the paste as done, and exactly one is
      // expected for the single data set.
      for (int n = 0; n < 200 && count(hybs, 990201) == 0; n++) Thread.sleep(100);
      assertEquals(1, count(hybs, 990201));
   }

   /** T23: Select raw data sets by the pattern "*" selects every raw data set of the experiment. */
   @Test
   public void selectRawDataSetsByPattern() throws Exception {
      selectExp(expId);
      // Answers the Select Datasets dialog with the pattern "*" from a helper thread started
      // before the command is posted.
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Select Datasets");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     findComp(w, JTextComponent.class, null).setText("*");
                     findComp(w, AbstractButton.class, "OK").doClick();
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { tree.actionPerformed(new java.awt.event.ActionEvent(tree, 0, DatabaseContentsTree.SELECT_RAW_DATASETS_CMD)); }
      });
      t.join();
      // The selection may fill in after the dialog closes, so it is polled for up to 10 s and must
      // equal the number of SampleData's raw data sets.
      for (int n = 0; n < 100 && tree.getSelectionCount() < dataSetIds.length; n++) Thread.sleep(100);
      assertEquals(dataSetIds.length, tree.getSelectionCount());
   }

   /** T24: Show dye-flip pairs lists the pairs and the hybridizations without one. */
   @Test
   public void dyeFlipPairs() throws Exception {
      selectExp(expId);
      Set<JInternalFrame> before = frames();
      clickPopupItem("Show dye-flip pairs");
      assertNotNull(DeskFixture.waitForInternalFrame("Hybridizations Without Flip-Dye Matches"));
      // Disposes every frame the command opened, not only the one found.
      for (JInternalFrame fr : frames()) if (!before.contains(fr)) fr.dispose();
   }

   /** T26: View/Edit Hybridization Info and View/Edit Sample Info on a hybridization. */
   @Test
   public void hybridizationAndSampleForms() throws Exception {
      // The data set node's parent is the hybridization node the forms are opened on.
      DefaultMutableTreeNode hyb = (DefaultMutableTreeNode)dataSetNode(dataSetIds[0]).getParent();
      ContentsTreeJobsTest.select(hyb);
      clickPopupItem("View/Edit Hybridization Info");
      InputForm form = null;
      // There is no wait, so the InputForm must already be open when clickPopupItem returns. The
      // last one in getAllFrames order is taken.
      for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
         if (fr instanceof InputForm) form = (InputForm)fr;
      }
      assertNotNull(form);
      // The form must open on the first hybridization, the one the first data set belongs to.
      assertEquals(SampleData.HYB_NAMES[0], form.hybNameCombo.getSelectedItem().toString());
      form.dispose();
      Set<JInternalFrame> before = frames();
      ContentsTreeJobsTest.select(hyb);
      clickPopupItem("View/Edit Sample Info");
      JInternalFrame sample_fr = waitForNewFrame(before);
      // The frame itself serves as the failure message.
      assertTrue(String.valueOf(sample_fr), sample_fr instanceof SampleInternalFrame);
      sample_fr.dispose();
   }

   /** Creates, through the tree's "Create gene list by data filtering", a gene list of SampleData's experiment. */
   static void createGeneListByFiltering(final String name) throws Exception {
      selectDataSets(2);
      Thread t = new Thread() {
         public void run() {
            try {
               final Window w = DeskFixture.waitForWindow("Create Gene List");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     try {
                        DataFilteringGeneListCreationPanel p = findComp(w, DataFilteringGeneListCreationPanel.class, null);
                        // The panel's experiment combo and name field are reached by reflection
                        // through their declared field names, so renaming either field breaks this
                        // helper.
                        java.lang.reflect.Field f = DataFilteringGeneListCreationPanel.class.getDeclaredField("geneListExpCombo");
                        f.setAccessible(true);
                        ((javax.swing.JComboBox<?>)f.get(p)).setSelectedItem(SampleData.EXP_TITLE);
                        f = DataFilteringGeneListCreationPanel.class.getDeclaredField("geneListNameText");
                        f.setAccessible(true);
                        ((JTextComponent)f.get(p)).setText(name);
                        findComp(w, AbstractButton.class, "OK").doClick();
                     } catch (Exception e) { e.printStackTrace(); }
                  }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      t.start();
      // t.join only shows that the OK click was queued; callers poll the database for the stored
      // list.
      clickPopupItem("Create gene list by data filtering");
      t.join();
   }

   /**
    * The LIKE pattern also matches names such as "filtered2", so the test compares counts before
    * and after instead of expecting exactly one.
    */
   static String geneListCount = "SELECT COUNT(*) FROM SIGNIFICANT_GENELIST_FILE WHERE expid = ? AND genelist_name LIKE 'filtered%'";

   /** T17: Create gene list by data filtering stores a gene list in the experiment. */
   @Test
   public void geneListByDataFiltering() throws Exception {
      int before = count(geneListCount, expId);
      createGeneListByFiltering("filtered");
      for (int n = 0; n < 200 && count(geneListCount, expId) == before; n++) Thread.sleep(100);
      assertEquals(showingDialogs(), before + 1, count(geneListCount, expId));
   }

   /** F10: the hybridization table's Export Raw Data writes the original data files of the selected hybridizations. */
   @Test
   public void exportRawDataOfHybridizations() throws Exception {
      // A one-element holder lets the table built on the event thread be read on the test thread.
      final NCTR.database.TableEdit[] te = new NCTR.database.TableEdit[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            te[0] = desk.getTableManager().addTable("HYBRIDIZATION", "", true).getTable();
            // Restricts the hybridization table query to SampleData's experiment.
            String filter = "main.expid=" + expId;
            te[0].setFilter(0, filter, filter);
            te[0].launchQuery();
         }
      });
      // selectAll is repeated each round because rows arrive as the query loads. The loop stops
      // once every SampleData hybridization is selected, or after 10 s.
      for (int n = 0; n < 100 && te[0].getSelectedRows().length < SampleData.HYB_NAMES.length; n++) {
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { te[0].selectAll(); } });
         Thread.sleep(100);
      }
      assertEquals(SampleData.HYB_NAMES.length, te[0].getSelectedRows().length);
      File dir = Files.createTempDirectory("rawexport").toFile();
      Thread choose = chooseFile("Choose Directory", dir);
      // The button is looked up inside the internal frame that holds the table, found with
      // getAncestorOfClass.
      final AbstractButton export = findComp((java.awt.Container)javax.swing.SwingUtilities.getAncestorOfClass(JInternalFrame.class, te[0]),
                                             AbstractButton.class, "Export Raw Data");
      // Clicked through invokeLater so the test thread stays free while the Choose Directory
      // chooser is up.
      SwingUtilities.invokeLater(new Runnable() { public void run() { export.doClick(); } });
      choose.join();
      // One file is expected per hybridization.
      for (int n = 0; n < 200 && dir.list().length < SampleData.HYB_NAMES.length; n++) Thread.sleep(100);
      assertEquals(Arrays.toString(dir.list()), SampleData.HYB_NAMES.length, dir.list().length);
   }

   /** F7: the input form's Edit Privileges shows the experiment's privileges dialog. */
   @Test
   public void inputFormEditPrivileges() throws Exception {
      selectExp(expId);
      clickPopupItem("View/Edit Experiment Info");
      InputForm form = null;
      for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
         if (fr instanceof InputForm) form = (InputForm)fr;
      }
      assertNotNull(form);
      // Armed before the button click, which is posted with invokeLater so the test thread can
      // still answer the dialog.
      ContentsTreeJobsTest.Answer privs = answer("Privileges on ", null, "Cancel");
      final InputForm f = form;
      SwingUtilities.invokeLater(new Runnable() { public void run() { f.editPrivsBtn.doClick(); } });
      privs.done();
      form.dispose();
   }

   /** F8: the data source chooser loads the raw data sets chosen from the database. */
   @Test
   public void dataSourceChooserLoadsDatabaseDataSets() throws Exception {
      assertEquals(2, chooseTwoDataSets().length);
   }

   /** F9: the gene search of a scatter plot finds the spot of a gene name. */
   @Test
   public void geneSearchInScatterPlot() throws Exception {
      final ArrayData[] data = chooseTwoDataSets();
      final List<?>[] plots = new List<?>[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         // Only the first data set is plotted. The returned list holds the viewers, and the first
         // one is searched.
         public void run() { plots[0] = desk.showScatterPlotsForData(new ArrayData[] { data[0] }, "scatterplot"); }
      });
      final NCTR.app.arraytrack.vs2.viewers.IArrayDataView vwr = (NCTR.app.arraytrack.vs2.viewers.IArrayDataView)plots[0].get(0);
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { desk.doGeneSearchInArrayDataViewer(vwr); } });
      JInternalFrame fr = DeskFixture.waitForInternalFrame("Gene Search - " + SampleData.ARRAY_TYPE);
      assertNotNull(fr);
      final GeneSearchPanel panel = findComp(fr.getContentPane(), GeneSearchPanel.class, null);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            javax.swing.JComboBox<?> ids = findComp(panel, javax.swing.JComboBox.class, null);
            // Picks the GENENAME id type by its label; if no item has that label, the combo keeps
            // its current item.
            for (int ix = 0; ix < ids.getItemCount(); ix++) if (ids.getItemAt(ix).toString().equals("GENENAME")) ids.setSelectedIndex(ix);
            findComp(panel, JTextComponent.class, null).setText(SampleData.GENES[0]);
            findComp(panel, AbstractButton.class, "Search").doClick();
         }
      });
      // The map stays null until the search has run, so it is polled for up to 10 s. The one gene
      // name must then give exactly one entry.
      for (int n = 0; n < 100 && panel.getGeneIdToSpotIdMap() == null; n++) Thread.sleep(100);
      assertEquals(1, panel.getGeneIdToSpotIdMap().size());
      assertTrue(panel.getGeneIdToSpotIdMap().containsKey(SampleData.GENES[0]));
   }

   /** Chooses the first two raw data sets in the desk's data source chooser and returns them loaded. */
   static ArrayData[] chooseTwoDataSets() throws Exception {
      // A nested holder, so the listener called when loading ends can hand the data sets back to
      // this thread.
      final ArrayData[][] loaded = new ArrayData[1][];
      final DataSetsLoadingListener listener = new DataSetsLoadingListener() {
         public void dataLoadingFinished(Object src, ArrayData[] array_datas) { loaded[0] = array_datas; }
      };
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // The 2 is the number of data sets to choose, and the listener receives them once
            // loading ends.
            desk.letUserChooseDataSetsAsync("Choose Data for Scatterplot", "Loading plot(s) ...", 2, false, true, true, false,
                                            "X data", "Y data", 7, listener);
         }
      });
      final Window w = DeskFixture.waitForWindow("Choose Data Source");
      assertNotNull(w);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // After these two clicks a TableEdit is expected to appear in the window, so it is
            // polled for below.
            findComp(w, AbstractButton.class, "database").doClick();
            findComp(w, AbstractButton.class, "raw data").doClick();
         }
      });
      final NCTR.database.TableEdit[] te = new NCTR.database.TableEdit[1];
      // Polls until the TableEdit exists and has at least two rows that can be selected.
      for (int n = 0; n < 100; n++) {
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               te[0] = findComp(w, NCTR.database.TableEdit.class, null);
               if (te[0] != null) te[0].selectAll();
            }
         });
         if (te[0] != null && te[0].getSelectedRows().length >= 2) break;
         Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Selects everything again only to learn the first row, then narrows the selection to
            // that row and the next, for example rows 0 and 1.
            te[0].clearSelection();
            te[0].selectAll();
            int first = te[0].getSelectedRows()[0];
            te[0].setRowSelectionInterval(first, first + 1);
            findComp(w, AbstractButton.class, "OK").doClick();
         }
      });
      // Loading runs asynchronously. loaded[0] is set by the listener and polled for up to 20 s,
      // and the failure message lists any open dialogs.
      for (int n = 0; n < 200 && loaded[0] == null; n++) Thread.sleep(100);
      assertNotNull(showingDialogs(), loaded[0]);
      return loaded[0];
   }
}
