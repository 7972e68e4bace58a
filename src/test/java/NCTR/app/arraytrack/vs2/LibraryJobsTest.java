/*
 * Tests the desk's library windows against library rows inserted once for the class. startDesk
 * starts the desk through DeskFixture and installs a Swing Timer that answers modal dialogs every
 * 200 ms. Windows are opened from the Library menu, the library tree or a desk action command. A
 * new window is told apart from older ones by comparing against the windows showing beforehand.
 * Each window's action object is found as the first listener of a control with a known action
 * command and called directly on the event thread. Results arrive asynchronously, so helpers poll
 * for up to 10 or 20 s for frames, rows or table text.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import NCTR.database.TableEdit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library jobs of the desk: its Library menu, its library tree and the library windows'
 * actions, on library rows put into the desk's stand-in database.
 */
public class LibraryJobsTest {
   /**
    * Shared by every test; started once in startDesk and never restarted.
    */
   static ArrayTrackDesk desk;
   /**
    * A javax.swing.Timer fires on the event thread, so dialogs are handled while modal loops run
    * there and the test thread only waits.
    */
   static Timer dismisser;
   /**
    * Written by the timer on the event thread; every add synchronizes on the list itself.
    */
   static final List<String> messages = new ArrayList<String>();
   /** The file the export dialog is answered with. */
   static volatile java.io.File exportFile;

   @BeforeClass
   public static void startDesk() throws Exception {
      desk = DeskFixture.start();
      // Message dialogs of the library windows are answered at once.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         dismisser = new Timer(200, new ActionListener() { public void actionPerformed(ActionEvent e) {
            for (Window w : Window.getWindows()) {
               if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal()) {
                  JOptionPane op = find((JDialog)w, JOptionPane.class);
                  JFileChooser fc = find((JDialog)w, JFileChooser.class);
                  // The cases are checked in order. The field-selection dialog gets DESCRIPTION
                  // unticked and OK. A file chooser is answered only while exportFile is set.
                  // Anything else is recorded by its option-pane message, or its title when it has
                  // no JOptionPane, and then disposed, including a file chooser when exportFile is
                  // null.
                  if ("Select fields for display".equals(((JDialog)w).getTitle())) {
                     // customize: the DESCRIPTION column is unticked
                     List<Component> all = new ArrayList<Component>();
                     collect(w, all);
                     for (Component c : all) {
                        if (c instanceof JCheckBox && "DESCRIPTION".equals(((JCheckBox)c).getText())) ((JCheckBox)c).setSelected(false);
                     }
                     // Setting the option pane's value to OK_OPTION closes the dialog as if OK
                     // were pressed.
                     op.setValue(JOptionPane.OK_OPTION);
                  } else if (fc != null && exportFile != null) {
                     fc.setSelectedFile(exportFile);
                     // approveSelection ends the chooser's dialog with the approve result, so the
                     // window goes on to write to exportFile.
                     fc.approveSelection();
                  } else {
                     synchronized (messages) { messages.add(op != null ? String.valueOf(op.getMessage()) : ((JDialog)w).getTitle()); }
                     w.dispose();
                  }
               }
            }
         }});
         dismisser.start();
      }});
      // These two LOCUSALL rows give the gene library its two listed genes. They also give the ID
      // converter both IDs 7157 and 22059 to map.
      sql("INSERT INTO ARRAYTRACKV2.LOCUSALL (LOCUSID, GENENAME, DESCRIPTION, ORGANISM, UNIGENEID, SWISSPROT_ACC_NUMBER) VALUES (?,?,?,?,?,?)",
            7157, "TP53", "tumor protein p53", "Homo sapiens", "Hs.437460", "P04637");
      sql("INSERT INTO ARRAYTRACKV2.LOCUSALL (LOCUSID, GENENAME, DESCRIPTION, ORGANISM, UNIGENEID, SWISSPROT_ACC_NUMBER) VALUES (?,?,?,?,?,?)",
            22059, "Trp53", "transformation related protein 53", "Mus musculus", "Mm.222", "P02340");
      sql("INSERT INTO ARRAYTRACKV2.PROTEINLIB (LOCUSID, GENENAME, SWISSPROT_ACC_NUMBER, SWISSPROT_ENTRY_NAME, TAX_ID) VALUES (?,?,?,?,?)",
            7157, "TP53", "P04637", "P53_HUMAN", 9606);
      sql("INSERT INTO ARRAYTRACKV2.PATHWAYALL (LOCUSID, GENENAME, ORGANISM, SOURCE, MAPID, MAPTITLE) VALUES (?,?,?,?,?,?)",
            7157, "TP53", "Homo sapiens", "KEGG", "04115", "p53 signaling pathway");
      sql("INSERT INTO ARRAYTRACKV2.IPI (IPINAME, LOCUSID, GENENAME, ORGANISM) VALUES (?,?,?,?)", "IPI00025087", 7157, "TP53", "Homo sapiens");
      sql("INSERT INTO ARRAYTRACKV2.HOMOLOGENE_HMR (HOMOLOGENE_ID, HUMAN_LOCUSID, MOUSE_LOCUSID, HUMAN_GENENAME, MOUSE_GENENAME) VALUES (?,?,?,?,?)",
            460, 7157, 22059, "TP53", "Trp53");
      sql("INSERT INTO ARRAYTRACKV2.SNP (NAME, CHROM, BP_START, BP_END, STRAND) VALUES (?,?,?,?,?)", "rs1042522", "chr17", 7579471, 7579472, "-");
      sql("INSERT INTO GENEBANK.QTLS (QTL_NAME, SYMBOL, TAX_ID, CHROMOSOME, CHR_START, CHR_END) VALUES (?,?,?,?,?,?)", "Bw1", "Bw1", 10116, "1", 1000, 900000);
      sql("INSERT INTO ARRAYTRACKV2.MICROBE_TAXLIST (TAX_ID, NAME_TEXT, GENECOUNT) VALUES (?,?,?)", 511145, "Escherichia coli K-12 MG1655", 1);
      sql("INSERT INTO ARRAYTRACKV2.MICROBE_GENE_INFO_V (LOCUSID, LOCUSTAG, GENENAME, TAX_ID, TAX_NAME) VALUES (?,?,?,?,?)",
            944742, "b0002", "thrA", 511145, "Escherichia coli K-12 MG1655");
      // Declares 2 spots, matching the two SPOT rows of LIB_Human_2 that the chip library test
      // expects.
      sql("INSERT INTO ARRAYTRACKV2.ARRAYTYPE (ARRAYTYPENAME, PLATFORMTYPE, CATEGORY, VENDORNAME, NUMBEROFSPOTS) VALUES (?,?,?,?,?)",
            "LIB_Human_2", "Oligo", "Human", "Test", 2);
      sql("INSERT INTO ARRAYTRACKV2.SPOT (SPOTID, ARRAYTYPENAME, GEN_ID_MFR, GENENAME, LOCUSID) VALUES (?,?,?,?,?)", 910001, "LIB_Human_2", "p1_at", "TP53", 7157);
      sql("INSERT INTO ARRAYTRACKV2.SPOT (SPOTID, ARRAYTYPENAME, GEN_ID_MFR, GENENAME, LOCUSID) VALUES (?,?,?,?,?)", 910002, "LIB_Human_2", "p2_at", "MDM2", 4193);
      // Two hsa genes on map 04115 with a count of 2, titled "p53 signaling pathway", so the KEGG
      // window can show "p53 signaling pathway(hsa04115)".
      sql("INSERT INTO GENEBANK.KEGG_PATHWAY (SPECIES, LOCUSID, GENENAME, MAPID) VALUES (?,?,?,?)", "hsa", 7157, "TP53", "04115");
      sql("INSERT INTO GENEBANK.KEGG_PATHWAY (SPECIES, LOCUSID, GENENAME, MAPID) VALUES (?,?,?,?)", "hsa", 4193, "MDM2", "04115");
      sql("INSERT INTO GENEBANK.KEGG_PATHWAY_COUNTGENES (SPECIES, MAPID, COUNT) VALUES (?,?,?)", "hsa", "04115", 2);
      sql("INSERT INTO GENEBANK.KEGG_PATHWAY_MAPTITLE (MAPID, MAPTITLE, CATEGORY) VALUES (?,?,?)", "04115", "p53 signaling pathway", "Cellular Processes");
      sql("INSERT INTO ARRAYTRACKV2.KEGG_SPECIES2TAXID (SPECIES, TAX_ID) VALUES (?,?)", "hsa", 9606);
      sql("INSERT INTO GENEBANK.PATHWAY_PATHART_LOCUS (COMPONENT, IS_PHYSIOLOGY, LOCUSID, ORGANISM_NAME, PATHWAY_NAME, PATHWAY_TYPE, PHYSIOLOGY_NAME)"
            + " VALUES (?,?,?,?,?,?,?)", "TP53", "Disease", 7157, "Homo sapiens", "Apoptosis", "signaling", "Cancer");
      sql("INSERT INTO GENEBANK.PATHWAY_PATHART_LOCUS (COMPONENT, IS_PHYSIOLOGY, LOCUSID, ORGANISM_NAME, PATHWAY_NAME, PATHWAY_TYPE, PHYSIOLOGY_NAME)"
            + " VALUES (?,?,?,?,?,?,?)", "BAX", "Disease", 581, "Homo sapiens", "Apoptosis", "signaling", "Cancer");
      sql("INSERT INTO GENEBANK.PATHWAY_PATHART_HSA_LOCUS (PATHWAY_NAME, ORGANISM_NAME, PHYSIOLOGY_NAME, GENECOUNT) VALUES (?,?,?,?)",
            "Apoptosis", "Homo sapiens", "Cancer", 2);
      sql("INSERT INTO TKB.COMPOUND_TOXICANT (ID, CAS, NAME, SMILES) VALUES (?,?,?,?)", 1, "50-00-0", "Formaldehyde", "C=O");
      sql("INSERT INTO TKB.PREDICTION_COMPOUND (ID, CAS, NAME, SMILES) VALUES (?,?,?,?)", 1, "80-05-7", "Bisphenol A", "CC(C)(c1ccc(O)cc1)c1ccc(O)cc1");
   }

   @AfterClass
   public static void stop() throws Exception {
      // Stopped on the event thread, where the timer runs.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { dismisser.stop(); } });
   }

   /**
    * Each statement gets its own connection, committed only when autocommit is off, so the row is
    * visible to connections the desk opens later. The connection is closed in finally even when
    * the statement fails.
    */
   static void sql(String sql, Object... params) throws Exception {
      Connection conn = desk.getNewConnection();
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

   /**
    * Depth-first search returning the first match, or null when no component is of that class.
    */
   static <T> T find(Container c, Class<T> k) {
      for (Component x : c.getComponents()) {
         if (k.isInstance(x)) return k.cast(x);
         if (x instanceof Container) {
            T t = find((Container)x, k);
            if (t != null) return t;
         }
      }
      return null;
   }

   /** Waits up to 20 s for a showing frame with this title (trailing blanks ignored) not in seen. */
   static JFrame waitForFrame(String title, List<Window> seen) throws InterruptedException {
      // 200 rounds of 100 ms give the 20 s limit; returns null on timeout.
      for (int n = 0; n < 200; n++) {
         for (Window w : Window.getWindows()) {
            // Skipping windows in seen means a window opened before the action, even with the same
            // title, is not mistaken for the new one.
            if (w instanceof JFrame && w.isShowing() && !seen.contains(w) && ((Frame)w).getTitle() != null
                  && ((Frame)w).getTitle().trim().equals(title)) {
               return (JFrame)w;
            }
         }
         Thread.sleep(100);
      }
      return null;
   }

   static List<Window> showing() {
      List<Window> l = new ArrayList<Window>();
      for (Window w : Window.getWindows()) if (w.isShowing()) l.add(w);
      return l;
   }

   /** The object behind the window's menu item or button with this action command. */
   static ActionListener actionOf(Container c, String command) {
      List<Component> all = new ArrayList<Component>();
      collect(c, all);
      // The menu bar is walked too, and collect descends into each JMenu's items. The first
      // listener of the first button or combo box with the command is returned, or null when none
      // matches.
      if (c instanceof JFrame && ((JFrame)c).getJMenuBar() != null) collect(((JFrame)c).getJMenuBar(), all);
      for (Component x : all) {
         if (x instanceof AbstractButton && command.equals(((AbstractButton)x).getActionCommand())
               && ((AbstractButton)x).getActionListeners().length > 0) {
            return ((AbstractButton)x).getActionListeners()[0];
         }
         if (x instanceof JComboBox && command.equals(((JComboBox)x).getActionCommand())
               && ((JComboBox)x).getActionListeners().length > 0) {
            return ((JComboBox)x).getActionListeners()[0];
         }
      }
      return null;
   }

   static void collect(Component c, List<Component> all) {
      all.add(c);
      // A JMenu's items live in its popup and are reached through getMenuComponents, not
      // getComponents.
      if (c instanceof JMenu) {
         for (Component x : ((JMenu)c).getMenuComponents()) collect(x, all);
      } else if (c instanceof Container) {
         for (Component x : ((Container)c).getComponents()) collect(x, all);
      }
   }

   /** Waits up to 20 s until the table has at least n data rows; returns their count. */
   static int waitForRows(final TableEdit t, int n) throws Exception {
      // A one-element array lets the event-thread runnable hand the count back to this thread.
      final int[] rows = new int[1];
      for (int i = 0; i < 200; i++) {
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { rows[0] = dataRows(t); } });
         // Returns as soon as n or more rows are present. After 20 s it returns whatever count it
         // last saw, which can be below n.
         if (rows[0] >= n) break;
         Thread.sleep(100);
      }
      return rows[0];
   }

   static int dataRows(TableEdit t) {
      // For example, first data row 3 and last 4 give 2 rows. A negative first index means there
      // are no data rows.
      return t.getFirstDataRowIndex() < 0 ? 0 : t.getLastDataRowIndex() - t.getFirstDataRowIndex() + 1;
   }

   /** The text of every cell of the window's tables. */
   static String tablesText(final Window w) throws Exception {
      final StringBuilder sb = new StringBuilder();
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         List<Component> all = new ArrayList<Component>();
         collect(w, all);
         for (Component c : all) {
            if (c instanceof javax.swing.JTable) {
               javax.swing.table.TableModel m = ((javax.swing.JTable)c).getModel();
               // Each cell, null included, is written through append and followed by '|'. All
               // JTables of the window are concatenated in walk order.
               for (int r = 0; r < m.getRowCount(); r++)
                  for (int k = 0; k < m.getColumnCount(); k++) sb.append(m.getValueAt(r, k)).append('|');
            }
         }
      }});
      return sb.toString();
   }

   static void perform(final ActionListener l, final String command) throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         // Calls the listener directly with this test class as the source, bypassing the control.
         // invokeAndWait returns only after the handler does, and the dismisser timer answers any
         // modal dialog it opens meanwhile.
         l.actionPerformed(new ActionEvent(LibraryJobsTest.class, ActionEvent.ACTION_PERFORMED, command));
      }});
   }

   static JFrame fromMenu(String item, String title) throws Exception {
      // Snapshot of showing windows taken before the click, so waitForFrame only accepts a window
      // that appears afterwards.
      List<Window> before = showing();
      final JMenuItem mi = DeskFixture.menuItem("Library", item);
      // Uses invokeLater so that a handler opening a modal dialog does not block the test thread.
      SwingUtilities.invokeLater(new Runnable() { public void run() { mi.doClick(); } });
      JFrame f = waitForFrame(title, before);
      assertNotNull(title + " window", f);
      return f;
   }

   /** Double-clicks the node of the desk's library tree with this label. */
   static JFrame fromTree(final String node, String title) throws Exception {
      List<Window> before = showing();
      final JTree[] tree = new JTree[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         List<Component> all = new ArrayList<Component>();
         collect(desk.getContentPane(), all);
         for (Component c : all) {
            // Picks the JTree whose root prints as "Libraries". If several match, the last one
            // found wins.
            if (c instanceof JTree && "Libraries".equals(String.valueOf(((JTree)c).getModel().getRoot()))) tree[0] = (JTree)c;
         }
      }});
      assertNotNull("library tree", tree[0]);
      SwingUtilities.invokeLater(new Runnable() { public void run() {
         JTree t = tree[0];
         for (int r = 0; r < t.getRowCount(); r++) {
            TreePath p = t.getPathForRow(r);
            if (p.getLastPathComponent().toString().equals(node)) {
               Rectangle b = t.getPathBounds(p);
               // Builds a MOUSE_CLICKED event with a click count of 2 just inside the node's
               // bounds and hands it straight to each of the tree's mouse listeners. It does this
               // for every row whose label equals node.
               MouseEvent me = new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                     b.x + 2, b.y + 2, 2, false, MouseEvent.BUTTON1);
               for (java.awt.event.MouseListener ml : t.getMouseListeners()) ml.mouseClicked(me);
            }
         }
      }});
      JFrame f = waitForFrame(title, before);
      assertNotNull(title + " window", f);
      return f;
   }

   static LibraryTableAction library(JFrame f) {
      // Every library window used here is reached through the listener of its ExportTable control.
      return (LibraryTableAction)actionOf(f, "ExportTable");
   }

   @Test
   public void geneLibrarySearchAndItsHandOffs() throws Exception {
      JFrame f = fromMenu("Gene Library", "Gene Library");
      final LibraryTableAction lib = library(f);
      // Both inserted LOCUSALL genes are expected in the initial listing.
      assertEquals("all genes listed", 2, waitForRows(lib.resultSpd, 2));

      // search by Entrez gene id
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         lib.loc_ck.setSelected(true);
         lib.postArea.setText("7157");
      }});
      perform(lib, "SearchID");
      // Waits up to 10 s for the first column name to start with INPUT, so the row count below
      // comes from the search result and not the earlier full listing.
      for (int i = 0; i < 100 && !lib.resultSpd.getColumnName(0).startsWith("INPUT"); i++) Thread.sleep(100);
      assertEquals(1, waitForRows(lib.resultSpd, 1));
      final int row = lib.resultSpd.getFirstDataRowIndex();
      assertEquals("7157", String.valueOf(lib.resultSpd.getValueAt(row, lib.resultSpd.getColumn("EntrezGeneID").getModelIndex())));

      // customize: the DESCRIPTION column is taken off the table
      perform(lib, "CustomizeTable");
      // Checks every column so that a DESCRIPTION column anywhere fails the test.
      boolean shown = false;
      for (int c = 0; c < lib.resultSpd.getColumnCount(); c++) shown |= "DESCRIPTION".equals(lib.resultSpd.getColumnName(c));
      assertTrue("DESCRIPTION hidden", !shown);

      // export to a text file
      exportFile = java.io.File.createTempFile("genes", ".txt");
      exportFile.deleteOnExit();
      perform(lib, "ExportTable");
      String exported = "";
      for (int i = 0; i < 100 && !exported.contains("TP53"); i++) {
         Thread.sleep(100);
         // Re-read on each round because the export may still be writing; up to 100 tries of 100
         // ms.
         exported = new String(java.nio.file.Files.readAllBytes(exportFile.toPath()));
      }
      exportFile = null;
      assertTrue(exported, exported.contains("TP53") && exported.contains("7157"));

      // the selected gene goes on to the protein library ...
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { lib.resultSpd.setRowSelectionInterval(row, row); } });
      // Each hand-off takes a fresh snapshot so the new window is told apart from the ones already
      // open.
      List<Window> before = showing();
      perform(lib, "Protein_Library");
      JFrame pf = waitForFrame("Protein Library", before);
      assertNotNull(pf);
      assertEquals(1, waitForRows(library(pf).resultSpd, 1));

      // ... to the chip library (spots of the gene on every array type) ...
      before = showing();
      perform(lib, "Chip_Library");
      JFrame cf = waitForFrame("Chip Library", before);
      assertNotNull(cf);
      ChipLibraryTableAction chip = (ChipLibraryTableAction)actionOf(cf, "LoadChip");
      // Only spot 910001 carries locus 7157, so the chip window for TP53 should list one spot.
      assertEquals(1, waitForRows(chip.resultSpd, 1));

      // ... to the KEGG pathways of the gene ...
      before = showing();
      perform(lib, "TableToPathway");
      JFrame kegg = waitForFrame("KEGG Pathway(hsa)", before);
      assertNotNull(kegg);
      String text = "";
      for (int i = 0; i < 100 && !text.contains("p53 signaling pathway"); i++) {
         Thread.sleep(100);
         text = tablesText(kegg);
      }
      assertTrue(text, text.contains("p53 signaling pathway(hsa04115)"));

      // ... to a bar chart of the gene's expression on the desk ...
      perform(lib, "BarChart");
      // The bar chart opens as an internal frame of the desk, not as a JFrame, so DeskFixture's
      // internal-frame wait is used.
      assertNotNull(DeskFixture.waitForInternalFrame("Gene Expression Bar Chart"));

      // ... to the PathArt pathways of the gene ...
      before = showing();
      perform(lib, "PathArt");
      JFrame pathart = waitForFrame("Pathart for Homo sapiens", before);
      assertNotNull(pathart);
      text = "";
      for (int i = 0; i < 100 && !text.contains("Apoptosis"); i++) {
         Thread.sleep(100);
         text = tablesText(pathart);
      }
      assertTrue(text, text.contains("Apoptosis"));

      // ... and to GOFFA
      before = showing();
      perform(lib, "Goffa");
      boolean goffa = false;
      for (int i = 0; i < 100 && !goffa; i++) {
         for (Window w : showing()) {
            // The GOFFA window is matched only by the start of its title and may be any Frame, not
            // only a JFrame.
            if (!before.contains(w) && w instanceof Frame && ((Frame)w).getTitle().startsWith("GOFFA")) goffa = true;
         }
         Thread.sleep(100);
      }
      assertTrue("GOFFA window", goffa);
   }

   @Test
   public void eachLibraryOfTheTreeOpensOnItsRows() throws Exception {
      // Pairs of tree node label and expected window title.
      String[][] libs = {
         { "Protein Library", "Protein Library" }, { "Pathway Library", "Pathway Library" },
         { "IPI Library", "IPI Library" }, { "Orthologene Library", "Orthologene Library" },
         { "SNP Library", "SNP Library" }, { "QTL Library", "QTL Library" } };
      for (String[] l : libs) {
         JFrame f = fromTree(l[0], l[1]);
         assertTrue(l[0] + " rows", waitForRows(library(f).resultSpd, 1) >= 1);
      }
      JFrame mf = fromTree("Microbial Library", "Microbial Library");
      // The microbial window is reached through its own MicrobeLibraryTableAction listener on
      // ExportTable.
      MicrobeLibraryTableAction microbe = (MicrobeLibraryTableAction)actionOf(mf, "ExportTable");
      assertTrue("microbial genes", waitForRows(microbe.resultSpd, 1) >= 1);
   }

   @Test
   public void idConverterTurnsEntrezIdsIntoGeneNames() throws Exception {
      // The expected title "Id Converter" differs in case from the menu label "ID Converter".
      final JFrame f = fromMenu("ID Converter", "Id Converter");
      final IdConverter conv = (IdConverter)actionOf(f, "RESULT");
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         conv.idCombo.setSelectedItem("EntrezGeneID");
         conv.postArea.setText("7157\n22059");
         conv.outputCombo.setSelectedItem("GENENAME");
      }});
      perform(conv, "RESULT");
      final JInternalFrame[] result = new JInternalFrame[1];
      // The result is an internal frame inside the converter's own desktop pane. It is looked for
      // on the event thread for up to 10 s.
      for (int i = 0; i < 100 && result[0] == null; i++) {
         SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            JDesktopPane dp = find(f, JDesktopPane.class);
            for (JInternalFrame x : dp.getAllFrames()) if ("EntrezGeneID-GENENAME".equals(x.getTitle())) result[0] = x;
         }});
         Thread.sleep(100);
      }
      assertNotNull("conversion window", result[0]);
      TableEdit te = find(result[0], TableEdit.class);
      // One row is expected per input ID, 7157 and 22059.
      assertEquals(2, waitForRows(te, 2));
      List<String> names = new ArrayList<String>();
      for (int r = te.getFirstDataRowIndex(); r <= te.getLastDataRowIndex(); r++) {
         names.add(String.valueOf(te.getValueAt(r, te.getColumn("GENENAME").getModelIndex())));
      }
      assertTrue(names.toString(), names.contains("TP53") && names.contains("Trp53"));
   }

   @Test
   public void toxicantAndPredictionLibraries() throws Exception {
      JFrame f = fromMenu("Toxicant Library", "ToxicantLibrary");
      // Toxicant and prediction windows share ToxPredLibTableAction, reached through the
      // CustomizeTable control.
      ToxPredLibTableAction tox = (ToxPredLibTableAction)actionOf(f, "CustomizeTable");
      assertEquals(1, waitForRows(tox.resultSpd, 1));
      assertEquals("Formaldehyde", String.valueOf(tox.resultSpd.getValueAt(tox.resultSpd.getFirstDataRowIndex(),
            tox.resultSpd.getColumn("NAME").getModelIndex())));

      // the prediction library (its menu item is shown to the prediction user only)
      List<Window> before = showing();
      SwingUtilities.invokeLater(new Runnable() { public void run() {
         // Sends the desk the PRED_LIB action command directly, since the menu item is shown to
         // the prediction user only.
         desk.actionPerformed(new ActionEvent(desk, ActionEvent.ACTION_PERFORMED, "PRED_LIB"));
      }});
      JFrame pf = waitForFrame("Prediction Library", before);
      assertNotNull(pf);
      ToxPredLibTableAction pred = (ToxPredLibTableAction)actionOf(pf, "CustomizeTable");
      assertEquals(1, waitForRows(pred.resultSpd, 1));
      assertEquals("Bisphenol A", String.valueOf(pred.resultSpd.getValueAt(pred.resultSpd.getFirstDataRowIndex(),
            pred.resultSpd.getColumn("NAME").getModelIndex())));
   }

   @Test
   public void chipLibraryListsTheSpotsOfTheArrayTypes() throws Exception {
      JFrame f = fromMenu("Chip Library", "Chip Library");
      final ChipLibraryTableAction chip = (ChipLibraryTableAction)actionOf(f, "LoadChip");
      // resultSpd3 lists the array types, and one array type row is inserted.
      assertEquals("array types", 1, waitForRows(chip.resultSpd3, 1));
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { chip.arrayCombo.setSelectedItem("LIB_Human_2"); } });
      // Polls until resultSpd exists, which happens after an array type is selected; up to 10 s.
      for (int i = 0; i < 100 && chip.resultSpd == null; i++) Thread.sleep(100);
      assertEquals("spots of the array type", 2, waitForRows(chip.resultSpd, 2));
   }
}
