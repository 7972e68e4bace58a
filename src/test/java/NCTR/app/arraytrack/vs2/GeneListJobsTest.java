/*
 * Runs the gene-list popup jobs of the desk's contents tree on the experiment that DataSetJobsTest
 * loads, and checks each result through SQL counts on SIGNIFICANT_GENELIST and
 * SIGNIFICANT_GENELIST_FILE. The class setup reuses that desk, tree and experiment id, adds a
 * permission row and reloads the tree. importGeneList writes a tab-separated file, arranges the
 * answers to the import's dialogs, clicks Import and reloads the tree so that geneListNode can
 * find the new list. The tests then select lists through selectGeneLists and click popup items.
 * Because the jobs finish after the click returns, each check polls the database up to 100 times
 * at 100 ms. All tests share one experiment, so each uses its own list name.
 */
package NCTR.app.arraytrack.vs2;

import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.answer;
import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.clickPopupItem;
import static NCTR.app.arraytrack.vs2.ContentsTreeJobsTest.queryString;
import static NCTR.app.arraytrack.vs2.DataSetJobsTest.chooseFile;
import static NCTR.app.arraytrack.vs2.DataSetJobsTest.count;
import static NCTR.app.arraytrack.vs2.DataSetJobsTest.showingDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gene-list jobs of the contents tree (T7) on gene lists imported into SampleData's experiment,
 * run through the desk as main builds it (needs xvfb-run).
 */
public class GeneListJobsTest {
   /**
    * Copied from DataSetJobsTest once its loading is done, so every test here works on the same
    * desk, tree and experiment.
    */
   static ArrayTrackDesk desk;
   static DatabaseContentsTree tree;
   static long expId;

   @BeforeClass
   public static void loadSampleData() throws Exception {
      // This must run before the three fields below are read, because it is what fills
      // DataSetJobsTest's static fields.
      DataSetJobsTest.loadSampleData();
      desk = DataSetJobsTest.desk;
      tree = DataSetJobsTest.tree;
      expId = DataSetJobsTest.expId;
      // SampleData grants its user R, W and P; gene lists need G.
      java.sql.Connection conn = desk.getNewConnection();
      try {
         java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO PERMISSION (expid, rights, user_name) VALUES (?, 'RWNGP', '*ALL*')");
         ps.setLong(1, expId);
         ps.executeUpdate();
      } finally {
         // The connection is closed in finally, so a failing insert does not leave it open.
         conn.close();
      }
      // The reload runs after the insert so that the tree is rebuilt with the new rights in place.
      ContentsTreeJobsTest.reloadWith(expId);
   }

   /** Imports a gene list of the first num_genes SampleData genes through the experiment's Gene Lists > Import. */
   static String importGeneList(String name, int num_genes) throws Exception {
      // Each import gets its own temporary folder, so the file name can be exactly the list name;
      // the count below looks for the list under that name.
      File f = new File(Files.createTempDirectory("genelist").toFile(), name);
      StringBuilder sb = new StringBuilder("spotid\tgenename\n");
      // The spot ids count from 1 and the gene names are the first num_genes entries of
      // SampleData.GENES, so num_genes 3 gives the rows "1 GENES[0]", "2 GENES[1]" and "3
      // GENES[2]". A num_genes larger than GENES throws ArrayIndexOutOfBoundsException.
      for (int ix = 0; ix < num_genes; ix++) sb.append(ix + 1).append('\t').append(SampleData.GENES[ix]).append('\n');
      Files.write(f.toPath(), sb.toString().getBytes());
      // The experiment is selected first so that the popup clicked below is the experiment's own
      // popup, which holds Import.
      DataSetJobsTest.selectExp(expId);
      // The chooser thread starts before the click and is joined after it. The answers for the
      // column choice, the autofill question (answered Cancel) and the final notice are set up
      // before the click as well.
      Thread choose = chooseFile("Choose GeneList File(s) for Importing", f);
      ContentsTreeJobsTest.Answer cols = answer("Choose Columns", null, "OK");
      ContentsTreeJobsTest.Answer no_autofill = answer("Select an Option", null, "Cancel");
      ContentsTreeJobsTest.Answer finished = answer("Finished", null, "OK");
      clickPopupItem("Import");
      choose.join();
      cols.done();
      no_autofill.done();
      finished.done();
      // Expects exactly one SIGNIFICANT_GENELIST row per imported gene. showingDialogs() only
      // serves as the failure message.
      assertEquals(showingDialogs(), num_genes, count("SELECT COUNT(*) FROM SIGNIFICANT_GENELIST WHERE expid = ? AND genelist_name = '" + name + "'", expId));
      // After the reload the new list has a node that geneListNode can find.
      ContentsTreeJobsTest.reloadWith(expId);
      return name;
   }

   /**
    * Walks the whole tree depth first from the root and returns the first DatabaseItemTreeNode
    * whose gene list name equals name. It returns null when there is none.
    */
   static DatabaseItemTreeNode geneListNode(String name) {
      Enumeration<?> en = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
         Object n = en.nextElement();
         if (n instanceof DatabaseItemTreeNode && name.equals(((DatabaseItemTreeNode)n).getGeneListName())) return (DatabaseItemTreeNode)n;
      }
      return null;
   }

   static void selectGeneLists(String... names) throws Exception {
      List<TreePath> paths = new ArrayList<TreePath>();
      // A name with no node makes geneListNode return null, and getPath then throws
      // NullPointerException.
      for (String name : names) paths.add(new TreePath(geneListNode(name).getPath()));
      DataSetJobsTest.select(paths);
   }

   /** T7: import, display (double-click), rename and delete a gene list. */
   @Test
   public void importDisplayRenameDelete() throws Exception {
      importGeneList("gl_display.txt", 5);
      // The frames are noted before the double-click, so waitForNewFrame can tell the display
      // frame apart from the ones already open.
      Set<JInternalFrame> before = DataSetJobsTest.frames();
      SwingUtilities.invokeAndWait(new Runnable() {
         // The double-click handler is called directly, on the event thread, instead of sending a
         // mouse event.
         public void run() { tree.handleDatabaseItemDoubleClick(geneListNode("gl_display.txt")); }
      });
      JInternalFrame fr = DataSetJobsTest.waitForNewFrame(before);
      assertNotNull(fr);
      DataSetJobsTest.waitForTable(fr, 5);
      StringBuilder cells = new StringBuilder();
      appendCells(fr.getContentPane(), cells);
      // one row per gene of the list
      assertEquals(cells.toString(), 5, cells.toString().split("\\|gl_display.txt\\|", -1).length - 1);
      // The frame is disposed so it is not counted by a later frames() snapshot.
      fr.dispose();

      selectGeneLists("gl_display.txt");
      ContentsTreeJobsTest.Answer rename = answer("Input", "gl_renamed", "OK");
      clickPopupItem("Rename");
      rename.done();
      // The rename is done once a SIGNIFICANT_GENELIST_FILE row carries the new name. The loop
      // polls for up to 10 s while the count is still 0.
      String by_name = "SELECT COUNT(*) FROM SIGNIFICANT_GENELIST_FILE WHERE expid = ? AND genelist_name = 'gl_renamed'";
      for (int n = 0; n < 100 && count(by_name, expId) == 0; n++) Thread.sleep(100);
      assertEquals(showingDialogs(), 1, count(by_name, expId));

      // The reload is needed so that the tree node carries the new name, which selectGeneLists
      // looks up.
      ContentsTreeJobsTest.reloadWith(expId);
      selectGeneLists("gl_renamed");
      ContentsTreeJobsTest.Answer yes = answer("Select an Option", null, "Yes");
      clickPopupItem("Delete");
      yes.done();
      // This time the loop waits while the renamed row is still there.
      for (int n = 0; n < 100 && count(by_name, expId) == 1; n++) Thread.sleep(100);
      assertEquals(showingDialogs(), 0, count(by_name, expId));
   }

   /** The cells of every table under c. */
   static void appendCells(java.awt.Container c, StringBuilder cells) {
      // Appends each table row by row, with '|' after each cell and a newline after each row; for
      // example, a row (1, TP53) gives "1|TP53|\n". Other containers are searched recursively, but
      // the children of a JTable are not.
      for (java.awt.Component child : c.getComponents()) {
         if (child instanceof javax.swing.JTable) {
            javax.swing.JTable table = (javax.swing.JTable)child;
            for (int r = 0; r < table.getRowCount(); r++) {
               for (int col = 0; col < table.getColumnCount(); col++) cells.append(table.getValueAt(r, col)).append('|');
               cells.append('\n');
            }
         } else if (child instanceof java.awt.Container) {
            appendCells((java.awt.Container)child, cells);
         }
      }
   }

   /** T7: export a gene list to a file. */
   @Test
   public void exportGeneList() throws Exception {
      importGeneList("gl_export.txt", 4);
      selectGeneLists("gl_export.txt");
      File out = new File(Files.createTempDirectory("glexport").toFile(), "exported.txt");
      // The save chooser thread picks out. waitForFile is then used to wait for what the job
      // writes.
      Thread save = chooseFile("Select file for Exporting genelist", out);
      clickPopupItem("Export");
      save.join();
      File written = DataSetJobsTest.waitForFile(out);
      // GENES[3] is the fourth and last of the four genes imported into this list.
      assertTrue(new String(Files.readAllBytes(written.toPath())).contains(SampleData.GENES[3]));
   }

   /** T7: move a gene list into a new folder. */
   @Test
   public void moveGeneListToFolder() throws Exception {
      importGeneList("gl_folder.txt", 3);
      selectGeneLists("gl_folder.txt");
      ContentsTreeJobsTest.Answer folder = answer("Input", "MyFolder", "OK");
      // This thread waits for the folder dialog off the event thread. It then posts two tasks: the
      // choice of "--New" in the combo box, and then the OK click. Because the event queue runs
      // tasks in the order they were posted, the choice is made before OK is clicked.
      Thread choose = new Thread() {
         public void run() {
            try {
               final java.awt.Window w = DeskFixture.waitForWindow("Select Folder for Significant GeneList");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() { ContentsTreeJobsTest.findComp(w, javax.swing.JComboBox.class, null).setSelectedItem("--New"); }
               });
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() { ContentsTreeJobsTest.findComp(w, javax.swing.AbstractButton.class, "OK").doClick(); }
               });
            } catch (Exception e) { e.printStackTrace(); }
         }
      };
      choose.start();
      clickPopupItem("Move To (New) Folder");
      choose.join();
      folder.done();
      String grp = "SELECT group_name FROM SIGNIFICANT_GENELIST_FILE WHERE expid = ? AND genelist_name = 'gl_folder.txt'";
      // Polls for up to 10 s until the file row's group_name reads MyFolder.
      for (int n = 0; n < 100 && !"MyFolder".equals(queryString(grp, expId)); n++) Thread.sleep(100);
      assertEquals(showingDialogs(), "MyFolder", queryString(grp, expId));
   }

   /** T7: copy a gene list and paste it into another experiment. */
   @Test
   public void copyAndPasteGeneList() throws Exception {
      importGeneList("gl_copy.txt", 3);
      // The target experiment is inserted, and the tree is reloaded with it, so that selectExp can
      // select its node.
      ContentsTreeJobsTest.insertExp(990301, "GeneListTarget");
      ContentsTreeJobsTest.reloadWith(990301);
      selectGeneLists("gl_copy.txt");
      clickPopupItem("Copy Genelist For Pasting Elsewhere");
      // The Copy item keeps the list on the desk; the paste below reads it from there.
      assertNotNull(desk.getSigGeneListToCopy());
      DataSetJobsTest.selectExp(990301);
      clickPopupItem("paste gene list");
      String lists = "SELECT COUNT(*) FROM SIGNIFICANT_GENELIST_FILE WHERE expid = ?";
      // The paste is done once the target experiment has one gene-list file row.
      for (int n = 0; n < 100 && count(lists, 990301) == 0; n++) Thread.sleep(100);
      assertEquals(showingDialogs(), 1, count(lists, 990301));
   }

   /** T7: Venn diagram of two gene lists by a common id. */
   @Test
   public void vennDiagramOfTwoGeneLists() throws Exception {
      // The second list holds the first 3 genes of the first list's 6, because importGeneList
      // always takes the genes from the start of GENES.
      importGeneList("gl_venn1.txt", 6);
      importGeneList("gl_venn2.txt", 3);
      selectGeneLists("gl_venn1.txt", "gl_venn2.txt");
      Set<JInternalFrame> before = DataSetJobsTest.frames();
      // With both lists selected, the "GeneName" item gives the common id. The test passes when
      // the job opens a new internal frame.
      clickPopupItem("GeneName");
      JInternalFrame fr = DataSetJobsTest.waitForNewFrame(before);
      assertNotNull(showingDialogs(), fr);
      fr.dispose();
   }
}
