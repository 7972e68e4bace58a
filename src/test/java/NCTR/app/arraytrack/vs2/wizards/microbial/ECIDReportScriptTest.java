/*
 * Runs the ECID report R script outside the JVM on tiny hand-made inputs and checks the HTML it
 * writes. The resource files named in MicrobialReport.fnames_txt are copied into a fresh temp
 * folder next to query and reference tables, Rscript runs Reports.R with that folder as its
 * working directory, and the report must rank the reference closest to the query first.
 */
package NCTR.app.arraytrack.vs2.wizards.microbial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The ECID report script run on two exported data files, as the report folder holds them. */
public class ECIDReportScriptTest {

   @Test
   public void reportRanksNearestReferenceFirst() throws Exception {
      // assumeTrue marks the test skipped rather than failed when the version check exits
      // non-zero.
      assumeTrue("Rscript on the PATH", new ProcessBuilder("Rscript", "--version").start().waitFor() == 0);
      Path dir = Files.createTempDirectory("ecid");
      for (String name : MicrobialReport.fnames_txt) {
         try (InputStream in = MicrobialReport.class.getClassLoader().getResourceAsStream(MicrobialReport.path_resource_folder + name)) {
            Files.copy(in, dir.resolve(name));
         }
      }
      Files.write(dir.resolve("querySamples.txt"),
                  "GEN_ID_MFR\tANNOTATION\tQ1\np1\ta\t5.5\np2\tb\t7.0\np3\tc\t3.25\n".getBytes(StandardCharsets.UTF_8));
      // NEAR's values (5.0, 7.1, 3.0 for p1, p2, p3) lie close to the query's (5.5, 7.0, 3.25) and
      // FAR's do not; the rows are listed in a different order from the query file.
      Files.write(dir.resolve("referenceSamples.txt"),
                  "GEN_ID_MFR\tANNOTATION\tFAR\tNEAR\np2\tb\t2.0\t7.1\np1\ta\t9.0\t5.0\np3\tc\t3.0\t3.0\n".getBytes(StandardCharsets.UTF_8));
      Process p = new ProcessBuilder("Rscript", "Reports.R").directory(dir.toFile()).inheritIO().start();
      assertEquals(0, p.waitFor());
      String html = new String(Files.readAllBytes(dir.resolve("ECID_Report.html")), StandardCharsets.UTF_8);
      // The NEAR cell must come before the FAR cell; the report text is the failure message.
      assertTrue(html, html.indexOf("<td>NEAR</td>") < html.indexOf("<td>FAR</td>"));
      assertTrue(html, html.contains("<td>0.1893</td>"));
   }
}
