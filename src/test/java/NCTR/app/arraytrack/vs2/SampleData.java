package NCTR.app.arraytrack.vs2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import NCTR.app.arraytrack.vs2.importing.FFImporter;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;

/**
 * A small experiment for tests, put into the desk's database the way a user does it: the
 * experiment through the SimpleTox wizard's Experiment, then the SimpleTox batch import (FFImporter)
 * of a hybridizations file and one two-channel data file per hybridization, which also creates the
 * SDTM study and its subjects. The array type (reference data) goes in with plain SQL.
 * <p>
 * What it makes: array type {@link #ARRAY_TYPE} (RowColLocConverter, 4 rows x 5 columns, 20 spots,
 * each with a gene name, GenBank accession, locus id and RefSeq); experiment {@link #EXP_TITLE};
 * six hybridizations {@link #HYB_NAMES}, three of compound-treated rats (TreatmentGroup "High",
 * Control N) and three controls (TreatmentGroup "Control", Control Y), each with its own liver
 * sample (channel 1, Cy5) against the common "RatRef" sample (channel 2, Cy3); one "raw" data set
 * per hybridization with intensities, backgrounds and P/A flags. Genes 1-5 are up about 4-fold and
 * genes 6-8 down about 4-fold in the treated group; the last spot is flagged A everywhere.
 */
public class SampleData {
   public static final String ARRAY_TYPE = "SampleData_Rat20";
   public static final String EXP_TITLE = "SampleData liver study";
   public static final String STUDY_TITLE = "SampleData tox study";
   public static final String[] HYB_NAMES = { "SD_T1", "SD_T2", "SD_T3", "SD_C1", "SD_C2", "SD_C3" };
   public static final int NUM_ROWS = 4, NUM_COLS = 5;
   public static final String[] GENES = { "Cyp1a1", "Cyp1a2", "Nqo1", "Gsta2", "Ugt1a6", "Scd1", "Fasn",
      "Acaca", "Alb", "Apoa1", "Actb", "Gapdh", "Tubb5", "Hprt1", "Ppia", "Rplp0", "Ttr", "Tf", "Cat", "Sod1" };

   public static final String MOUSE_ARRAY_TYPE = "SampleData_Mouse10", MOUSE_HYB = "SD_M1";
   public static final String ONE_CHANNEL_ARRAY_TYPE = "SampleData_Rat20_1ch", ONE_CHANNEL_EXP_TITLE = "SampleData one-channel study";
   public static final String[] ONE_CHANNEL_HYB_NAMES = { "SD_Q1", "SD_Q2", "SD_Q3", "SD_Q4", "SD_Q5", "SD_Q6", "SD_Q7", "SD_Q8" };
   static final String DATA_HEADER = "Row\tCol\tCy5\tCy5_Bkg\tCy3\tCy3_Bkg\tFlag\tPValue";

   private static long expId = -1;

   /** Imports the sample experiment unless the database has it already; returns its EXPID. */
   public static synchronized long load(ArrayTrackDesk desk) throws Exception {
      long id = findExp(desk);
      if (id != -1) return expId = id;
      insertArrayType(desk);

      // the experiment, as the SimpleTox wizard saves a new one
      Experiment exp = new Experiment(Experiment.NEW_EXP_ID, EXP_TITLE, desk.getUserNameUpper());
      exp.setDESCRIPTION("Test data: treated vs control rat liver, two-channel against a reference");
      Connection conn = desk.getNewConnection();
      try {
         conn.setAutoCommit(false);
         exp.saveExpNewToDB(conn);
         conn.commit();
      } finally {
         conn.close();
      }
      id = exp.getEXPID();

      File dir = Files.createTempDirectory("sampledata").toFile();
      File hybs = writeFiles(dir);

      FFImporter.doSDTMSetupIfNecessary();
      Map<String, Object> options = new HashMap<String, Object>();
      FFImporter ffi = new FFImporter(id, hybs, dir, options, desk);
      ffi.getATDataImporter().setDataFileColumnSelections(dataFileColumns());
      final CountDownLatch done = new CountDownLatch(1);
      final AtomicReference<String> outcome = new AtomicReference<String>();
      ffi.launchImports(new FFImporter.ImportEvent.Listener() {
         public void importSucceeded() { outcome.set("ok"); done.countDown(); }
         public void importFailed() { outcome.set("failed"); done.countDown(); }
         public void importCanceled() { outcome.set("canceled"); done.countDown(); }
      });
      // The import ends in a summary dialog ("Success", or "Data errors" asking whether to commit).
      String err = null;
      while (!done.await(200, TimeUnit.MILLISECONDS)) {
         JDialog dlg = showingDialog();
         if (dlg == null) continue;
         if ("Success".equals(dlg.getTitle())) press(dlg, "Close");
         else if ("Data errors".equals(dlg.getTitle())) { err = "data errors"; press(dlg, "No"); }
         else if ("Error".equals(dlg.getTitle()) || "Canceled".equals(dlg.getTitle())) {
            err = messageOf(dlg);
            press(dlg, "OK");
         }
      }
      if (!"ok".equals(outcome.get()))
         throw new IllegalStateException("sample data import " + outcome.get() + (err != null ? ": " + err : ""));
      return expId = id;
   }

   /** The EXPID of the loaded sample experiment (after {@link #load}). */
   public static long expId() { return expId; }

   /** The ARRAYRAWDATAIDs of the sample raw data sets, in the order of {@link #HYB_NAMES} (loads first). */
   public static long[] rawDataSetIds(ArrayTrackDesk desk) throws Exception {
      long exp_id = load(desk);
      long[] ids = new long[HYB_NAMES.length];
      PreparedStatement ps = desk.getConnection().prepareStatement("SELECT a.arrayrawdataid FROM ArrayRawData a, Image i, "
         + "Hybridization h WHERE a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = ? AND h.hybname = ?");
      try {
         for (int h = 0; h < ids.length; h++) {
            ps.setLong(1, exp_id);
            ps.setString(2, HYB_NAMES[h]);
            ResultSet rs = ps.executeQuery();
            rs.next();
            ids[h] = rs.getLong(1);
         }
      } finally {
         ps.close();
      }
      return ids;
   }

   private static long findExp(ArrayTrackDesk desk) throws Exception {
      PreparedStatement ps = desk.getConnection().prepareStatement(
         "SELECT e.expid FROM Exp e WHERE e.exptitle = ? AND EXISTS (SELECT 1 FROM Hybridization h WHERE h.expid = e.expid)");
      try {
         ps.setString(1, EXP_TITLE);
         ResultSet rs = ps.executeQuery();
         return rs.next() ? rs.getLong(1) : -1;
      } finally {
         ps.close();
      }
   }

   private static void insertArrayType(ArrayTrackDesk desk) throws Exception {
      String[] refseqs = new String[GENES.length];
      for (int i = 0; i < GENES.length; i++) refseqs[i] = String.format(Locale.ROOT, "NM_%06d", 12540 + i * 7);
      insertArrayType(desk, ARRAY_TYPE, NUM_ROWS, NUM_COLS, GENES, refseqs, "Rat", "Rattus norvegicus", "(rat)", 24296);
   }

   private static void insertArrayType(ArrayTrackDesk desk, String name, int rows, int cols, String[] genes, String[] refseqs,
         String category, String organism, String descr, long locus0) throws Exception {
      Connection conn = desk.getNewConnection();
      try {
         PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM ArrayType WHERE arraytypename = ?");
         ps.setString(1, name);
         boolean have = ps.executeQuery().next();
         ps.close();
         if (have) return;
         conn.setAutoCommit(false);
         ps = conn.prepareStatement("INSERT INTO ArrayType (arraytypename, positionformat, vendorname, numberofspots, "
            + "numberrows, numbercolumns, description, category, channels, background_channels, platformtype, "
            + "convertername, geneidtype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
         int p = 1;
         ps.setString(p++, name);
         ps.setString(p++, "Row-Col");
         ps.setString(p++, "NCTR test");
         ps.setInt(p++, rows * cols);
         ps.setInt(p++, rows);
         ps.setInt(p++, cols);
         ps.setString(p++, genes.length + "-gene " + category.toLowerCase(Locale.ROOT) + " liver test array");
         ps.setString(p++, "cDNA");
         ps.setInt(p++, name.equals(ONE_CHANNEL_ARRAY_TYPE) ? 1 : 2);
         ps.setString(p++, name.equals(ONE_CHANNEL_ARRAY_TYPE) ? "1" : "2");
         ps.setString(p++, category);
         ps.setString(p++, "RowColLocConverter");
         ps.setString(p++, "GeneBankAcc");
         ps.executeUpdate();
         ps.close();
         ps = conn.prepareStatement("INSERT INTO Spot (spotid, pos_row, pos_col, pos_descr_mfr, arraytypename, "
            + "genebankacc, gen_id_mfr, genename, genename_upper, locusid, refseq, description, organism) "
            + "VALUES (s_spot.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
         for (int i = 0; i < genes.length; i++) {
            p = 1;
            ps.setInt(p++, i / cols + 1);
            ps.setInt(p++, i % cols + 1);
            ps.setString(p++, (name.equals(ARRAY_TYPE) ? "SD" : "SM") + (i + 1));
            ps.setString(p++, name);
            ps.setString(p++, refseqs[i]);
            ps.setString(p++, (name.equals(ARRAY_TYPE) ? "SD" : "SM") + (i + 1));
            ps.setString(p++, genes[i]);
            ps.setString(p++, genes[i].toUpperCase(Locale.ROOT));
            ps.setLong(p++, locus0 + i * 13);
            ps.setString(p++, refseqs[i]);
            ps.setString(p++, genes[i] + " " + descr);
            ps.setString(p++, organism);
            ps.executeUpdate();
         }
         ps.close();
         conn.commit();
      } finally {
         conn.close();
      }
   }

   /**
    * Opt-in (for cross-array-type viewers): adds to the sample experiment one more two-channel hybridization,
    * {@link #MOUSE_HYB}, on a second array type {@link #MOUSE_ARRAY_TYPE} (2 x 5 = 10 spots, RowColLocConverter) whose
    * spots 1-6 carry the REFSEQ of rat spots 1, 3, 5, 7, 9, 11 (spots 7-10 have their own), imported with the batch
    * importer (HTImporter). Idempotent. Returns that hybridization's ARRAYRAWDATAID.
    */
   public static synchronized long loadSecondArrayType(ArrayTrackDesk desk) throws Exception {
      long exp_id = load(desk);
      String[] genes = { "Cyp1a1", "Nqo1", "Ugt1a6", "Fasn", "Alb", "Actb", "Mt1", "Mt2", "Hamp", "Saa1" };
      String[] refseqs = new String[genes.length];
      for (int j = 0; j < genes.length; j++)
         refseqs[j] = String.format(Locale.ROOT, "NM_%06d", j < 6 ? 12540 + 2 * j * 7 : 213000 + j);
      insertArrayType(desk, MOUSE_ARRAY_TYPE, 2, 5, genes, refseqs, "Mouse", "Mus musculus", "(mouse)", 17000);
      PreparedStatement ps = desk.getConnection().prepareStatement("SELECT a.arrayrawdataid FROM ArrayRawData a, Image i, "
         + "Hybridization h WHERE a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = ? AND h.hybname = ?");
      try {
         ps.setLong(1, exp_id);
         ps.setString(2, MOUSE_HYB);
         ResultSet rs = ps.executeQuery();
         if (rs.next()) return rs.getLong(1);
         File dir = Files.createTempDirectory("sampledata2").toFile();
         StringBuilder data = new StringBuilder(DATA_HEADER + "\n");
         for (int j = 0; j < genes.length; j++)
            data.append(j / 5 + 1).append('\t').append(j % 5 + 1).append('\t').append(800 + 120 * j).append("\t45\t")
               .append(700 + 100 * j).append("\t40\t").append(j == 9 ? "A" : "P").append('\t').append(j == 9 ? 0.4 : 0.003).append('\n');
         Files.write(new File(dir, MOUSE_HYB + ".txt").toPath(), data.toString().getBytes("ISO-8859-1"));
         File hybs = new File(dir, "hybs.txt");
         Files.write(hybs.toPath(), ("Hyb\tSample\tRef\tFile\n" + MOUSE_HYB + "\tLiver_M201\tMouseRef\t" + MOUSE_HYB + ".txt\n").getBytes("ISO-8859-1"));
         Map<String, java.util.List<String>> m = new HashMap<String, java.util.List<String>>();
         m.put("SAMPLE.SAMPLENAME<2>", java.util.Arrays.asList("Ref"));
         m.put("HYBRIDIZATION.LABELNAME2", java.util.Arrays.asList("'Cy3'"));
         m.put("SAMPLE.SPECIES<2>", java.util.Arrays.asList("'Mouse'"));
         return batchImport(desk, exp_id, dir, hybs, "Cy5", "Mouse", MOUSE_ARRAY_TYPE, dataFileColumns(), m)[0];
      } finally {
         ps.close();
      }
   }

   /**
    * Opt-in (for one-channel methods and two-way designs): a second experiment {@link #ONE_CHANNEL_EXP_TITLE} of eight
    * one-channel hybridizations {@link #ONE_CHANNEL_HYB_NAMES} on array type {@link #ONE_CHANNEL_ARRAY_TYPE} (the 20 rat
    * genes, 1 channel), imported with the batch importer (HTImporter). Spot i of hyb h has intensity
    * {@link #oneChannelIntensity} and background 0, flag P. Idempotent. Returns the ARRAYRAWDATAIDs in name order.
    */
   public static synchronized long[] loadOneChannel(ArrayTrackDesk desk) throws Exception {
      String[] refseqs = new String[GENES.length];
      for (int i = 0; i < GENES.length; i++) refseqs[i] = String.format(Locale.ROOT, "NM_%06d", 12540 + i * 7);
      insertArrayType(desk, ONE_CHANNEL_ARRAY_TYPE, NUM_ROWS, NUM_COLS, GENES, refseqs, "Rat", "Rattus norvegicus", "(rat)", 24296);
      long[] ids = new long[ONE_CHANNEL_HYB_NAMES.length];
      PreparedStatement ps = desk.getConnection().prepareStatement("SELECT a.arrayrawdataid FROM ArrayRawData a, Image i, "
         + "Hybridization h, Exp e WHERE a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = e.expid AND e.exptitle = ? AND h.hybname = ?");
      try {
         for (int h = 0; h < ids.length; h++) {
            ps.setString(1, ONE_CHANNEL_EXP_TITLE);
            ps.setString(2, ONE_CHANNEL_HYB_NAMES[h]);
            ResultSet rs = ps.executeQuery();
            ids[h] = rs.next() ? rs.getLong(1) : -1;
         }
      } finally {
         ps.close();
      }
      if (ids[0] != -1) return ids;
      Experiment exp = new Experiment(Experiment.NEW_EXP_ID, ONE_CHANNEL_EXP_TITLE, desk.getUserNameUpper());
      Connection conn = desk.getNewConnection();
      try {
         conn.setAutoCommit(false);
         exp.saveExpNewToDB(conn);
         conn.commit();
      } finally {
         conn.close();
      }
      File dir = Files.createTempDirectory("sampledata1ch").toFile();
      StringBuilder hybs = new StringBuilder("Hyb\tSample\tFile\n");
      for (int h = 0; h < ids.length; h++) {
         StringBuilder data = new StringBuilder("Row\tCol\tInt\tBkg\tFlag\n");
         for (int i = 0; i < GENES.length; i++)
            data.append(i / NUM_COLS + 1).append('\t').append(i % NUM_COLS + 1).append('\t').append(oneChannelIntensity(h, i)).append("\t0\tP\n");
         Files.write(new File(dir, ONE_CHANNEL_HYB_NAMES[h] + ".txt").toPath(), data.toString().getBytes("ISO-8859-1"));
         hybs.append(ONE_CHANNEL_HYB_NAMES[h]).append("\tLiver_Q").append(h + 1).append('\t').append(ONE_CHANNEL_HYB_NAMES[h]).append(".txt\n");
      }
      File hybs_file = new File(dir, "hybs.txt");
      Files.write(hybs_file.toPath(), hybs.toString().getBytes("ISO-8859-1"));
      FileColumnSelections cols = new FileColumnSelections();
      cols.fieldDelimiters = "\t";
      cols.columnHeadersLine = "Row\tCol\tInt\tBkg\tFlag";
      cols.firstDataLineNumber = 2;
      cols.coords1Cix = 0;
      cols.coords2Cix = 1;
      cols.channel1Cix = 2;
      cols.background1Cix = 3;
      cols.flagCix = 4;
      cols.channel1Label = "Biotin";
      return batchImport(desk, exp.getEXPID(), dir, hybs_file, "Biotin", "Rat", ONE_CHANNEL_ARRAY_TYPE, cols,
         new HashMap<String, java.util.List<String>>());
   }

   /**
    * Imports the hybridizations of hybs_file (columns Hyb, Sample, File; data files in dir) into experiment exp_id with the
    * batch importer (HTImporter): channel 1 gets label1 and a liver sample of species, the data sets array_type. m holds
    * any further column mappings. Returns the ARRAYRAWDATAIDs in the file's order.
    */
   private static long[] batchImport(ArrayTrackDesk desk, long exp_id, File dir, File hybs_file, String label1, String species,
         String array_type, FileColumnSelections cols, Map<String, java.util.List<String>> m) throws Exception {
      m.put("HYBRIDIZATION.HYBNAME", java.util.Arrays.asList("Hyb"));
      m.put("SAMPLE.SAMPLENAME<1>", java.util.Arrays.asList("Sample"));
      m.put("HYBRIDIZATION.LABELNAME1", java.util.Arrays.asList("'" + label1 + "'"));
      m.put("SAMPLE.SPECIES<1>", java.util.Arrays.asList("'" + species + "'"));
      m.put("SAMPLE.ORGAN<1>", java.util.Arrays.asList("'Liver'"));
      m.put("ARRAYRAWDATA.RAWDATAFILENAME", java.util.Arrays.asList("File"));
      m.put("ARRAYRAWDATA.DESCRIPTION", java.util.Arrays.asList("'raw'"));
      m.put("HYBRIDIZATION.ARRAYTYPENAME", java.util.Arrays.asList("'" + array_type + "'"));
      NCTR.app.arraytrack.vs2.importing.HTImporter imp = new NCTR.app.arraytrack.vs2.importing.HTImporter(exp_id, null,
         hybs_file, m, null, dir, new HashMap<String, Object>(), desk);
      imp.setDataFileColumnSelections(cols);
      Connection conn = desk.getNewConnection();
      try {
         conn.setAutoCommit(false);
         java.util.List<NCTR.app.arraytrack.vs2.importing.HybImportResults> res = imp.doImports(conn, null);
         long[] ids = new long[res.size()];
         for (int h = 0; h < ids.length; h++) {
            if (res.get(h).getIntensityDataImportResults() == null)
               throw new IllegalStateException("hyb import failed: " + res.get(h).getErrorMessage());
            ids[h] = res.get(h).getIntensityDataImportResults().getArrayRawDataId();
         }
         conn.commit();
         return ids;
      } finally {
         conn.close();
      }
   }

   /** Intensity of spot i (0-based) on one-channel hyb h (0-based): 100 (i + 1) + 10 (h mod 4) + 3 (h / 4) (i mod 3) + 25 (h / 2 mod 2) (i / 10), + 250 on spot 0 of hyb 7. */
   public static int oneChannelIntensity(int h, int i) {
      return 100 * (i + 1) + 10 * (h % 4) + 3 * (h / 4) * (i % 3) + 25 * (h / 2 % 2) * (i / 10) + (h == 7 && i == 0 ? 250 : 0);
   }

   /** Writes the SimpleTox hybridizations file and the six data files; returns the former. */
   static File writeFiles(File dir) throws Exception {
      StringBuilder hybs = new StringBuilder("HybName\tArrayType\tSampleName[1]\tLabel[1]\tSampleName[2]\tLabel[2]\t"
         + "DataFile\tImageFile\tOrgan[1]\tSubjectID\tStudyTitle\tCompound\tControl\tTreatmentGroup\tDose\tDoseUnit\tSpecies\tSex\n");
      java.util.Random rnd = new java.util.Random(42);
      for (int h = 0; h < HYB_NAMES.length; h++) {
         boolean treated = h < 3;
         String subj = "R" + (101 + h);
         hybs.append(HYB_NAMES[h]).append('\t').append(ARRAY_TYPE).append('\t')
            .append("Liver_").append(subj).append("\tCy5\tRatRef\tCy3\t")
            .append(HYB_NAMES[h]).append(".txt\t").append(HYB_NAMES[h]).append(".tif").append("\tLiver\t").append(subj).append('\t').append(STUDY_TITLE).append('\t')
            .append(treated ? "Acetaminophen" : "Vehicle").append('\t').append(treated ? "N" : "Y").append('\t')
            .append(treated ? "High" : "Control").append('\t').append(treated ? "1500" : "0").append("\tmg/kg\tRat\tM\n");
         StringBuilder data = new StringBuilder(DATA_HEADER + "\n");
         for (int i = 0; i < GENES.length; i++) {
            double ref = 400 + 150 * i;
            double fold = !treated ? 1 : (i < 5 ? 4 : (i < 8 ? 0.25 : 1));
            double ch1 = ref * fold * (0.9 + 0.2 * rnd.nextDouble());
            double ch2 = ref * (0.9 + 0.2 * rnd.nextDouble());
            data.append(i / NUM_COLS + 1).append('\t').append(i % NUM_COLS + 1).append('\t')
               .append(Math.round(ch1)).append('\t').append(40 + rnd.nextInt(20)).append('\t')
               .append(Math.round(ch2)).append('\t').append(35 + rnd.nextInt(20)).append('\t')
               .append(i == GENES.length - 1 ? "A" : (i == GENES.length - 2 && h % 2 == 0 ? "M" : "P")).append('\t')
               .append(i == GENES.length - 1 ? 0.5 : 0.001 * (1 + rnd.nextInt(30))).append('\n');
         }
         writeTiff(new File(dir, HYB_NAMES[h] + ".tif"), h);
         Files.write(new File(dir, HYB_NAMES[h] + ".txt").toPath(), data.toString().getBytes("ISO-8859-1"));
      }
      File f = new File(dir, "hybs.txt");
      Files.write(f.toPath(), hybs.toString().getBytes("ISO-8859-1"));
      return f;
   }

   /** A two-page 64x64 16-bit grayscale TIFF (one page per channel), as a scanner writes it. */
   static void writeTiff(File f, int hyb_ix) throws Exception {
      javax.imageio.ImageWriter w = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
      javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(f);
      try {
         w.setOutput(out);
         w.prepareWriteSequence(null);
         for (int page = 0; page < 2; page++) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
            for (int i = 0; i < GENES.length; i++) {
               int x0 = 4 + (i % NUM_COLS) * 12, y0 = 4 + (i / NUM_COLS) * 15;
               for (int y = y0; y < y0 + 8; y++)
                  for (int x = x0; x < x0 + 8; x++) img.getRaster().setSample(x, y, 0, 240 * (40 + (page == 0 ? 10 : 5) * i + hyb_ix));
            }
            w.writeToSequence(new javax.imageio.IIOImage(img, null, null), null);
         }
         w.endWriteSequence();
      } finally {
         out.close();
         w.dispose();
      }
   }

   /** The columns a user picks in the column chooser for these data files. */
   static FileColumnSelections dataFileColumns() {
      FileColumnSelections s = new FileColumnSelections();
      s.fieldDelimiters = "\t";
      s.columnHeadersLine = DATA_HEADER;
      s.firstDataLineNumber = 2;
      s.coords1Cix = 0;
      s.coords2Cix = 1;
      s.channel1Cix = 2;
      s.background1Cix = 3;
      s.channel2Cix = 4;
      s.background2Cix = 5;
      s.flagCix = 6;
      s.pvalueCix = 7;
      s.channel1Label = "Cy5";
      s.channel2Label = "Cy3";
      return s;
   }

   /** A showing dialog of the import's ends (other modal dialogs may be open too). */
   private static JDialog showingDialog() {
      for (Window w : Window.getWindows()) {
         if (w instanceof JDialog && w.isShowing()
               && java.util.Arrays.asList("Success", "Data errors", "Error", "Canceled").contains(((JDialog)w).getTitle()))
            return (JDialog)w;
      }
      return null;
   }

   private static String messageOf(JDialog dlg) {
      JOptionPane op = find(dlg.getContentPane(), JOptionPane.class);
      return op != null ? String.valueOf(op.getMessage()) : dlg.getTitle();
   }

   private static void press(final JDialog dlg, final String text) throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            AbstractButton b = findButton(dlg.getContentPane(), text);
            if (b != null) b.doClick(); else dlg.dispose();
         }
      });
   }

   private static AbstractButton findButton(Container c, String text) {
      for (Component k : c.getComponents()) {
         if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText())) return (AbstractButton)k;
         if (k instanceof Container) {
            AbstractButton b = findButton((Container)k, text);
            if (b != null) return b;
         }
      }
      return null;
   }

   private static <T> T find(Container c, Class<T> cls) {
      for (Component k : c.getComponents()) {
         if (cls.isInstance(k)) return cls.cast(k);
         if (k instanceof Container) {
            T t = find((Container)k, cls);
            if (t != null) return t;
         }
      }
      return null;
   }
}
