/*
 * Writes a gene list log for a fixed test experiment and checks LogExport.ShowGeneListLogInfo on
 * it. Experiment 990002 is deleted and inserted again so that every run starts alike. LogTtestInfo
 * then writes the log for list O'Brien, which is committed before LogExport reads it. The calls
 * return true for that list and false for an unknown one, and after the call with false a Log Info
 * frame for the list is awaited.
 */
package NCTR.app.arraytrack.vs2.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JInternalFrame;

import org.junit.Test;

/** The "Log Info" of a gene list made by a logged t-test. */
public class LogExportTest {

   @Test
   public void showsLogOfLoggedGeneList() throws Exception {
      ArrayTrackDesk desk = DeskFixtureAccess.start();
      Connection conn = desk.getNewConnection();
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("DELETE FROM EXP WHERE expid = 990002");
      stmt.executeUpdate("INSERT INTO EXP (expid, exptitle, ownerid) VALUES (990002, 'LogTestExp', 'DESKGROUP')");
      conn.commit();

      LogTtestInfo log = new LogTtestInfo();
      log.addSampleInfo("LogTestExp", "hyb1", "sample1", 1, false);
      log.logCreateSignificantGeneList("list O'Brien", "grp", "LogTestExp", conn);
      conn.commit();
      conn.close();

      // The name is passed with its quote doubled, as in an SQL literal, while the frame title
      // shows a single quote.
      assertTrue(LogExport.ShowGeneListLogInfo(990002, "list O''Brien", true));
      assertFalse(LogExport.ShowGeneListLogInfo(990002, "no such list", true));
      assertTrue(LogExport.ShowGeneListLogInfo(990002, "list O''Brien", false));
      JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("Log Info - list O'Brien");
      assertNotNull(fr);
      fr.dispose();
   }
}
