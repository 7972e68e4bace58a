package NCTR.app.arraytrack.vs2;

import javax.swing.JInternalFrame;

/** DeskFixture for the tests of the desk's sub-packages. */
public class DeskFixtureAccess {
   public static ArrayTrackDesk start() throws Exception { return DeskFixture.start(); }
   public static JInternalFrame waitForInternalFrame(String title_prefix) throws InterruptedException {
      return DeskFixture.waitForInternalFrame(title_prefix);
   }
}
