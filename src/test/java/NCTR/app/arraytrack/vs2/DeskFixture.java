package NCTR.app.arraytrack.vs2;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the desk once per JVM the way main does, in the jdbc: mode, on an in-memory stand-in
 * database, with the preferences folder in a temporary home.
 */
class DeskFixture {
   static final String URL = "jdbc:standin:oracle:mem:ARRAYTRACKV2";
   private static ArrayTrackDesk desk;

   static synchronized ArrayTrackDesk start() throws Exception {
      if (desk == null) {
         String home = System.getProperty("user.home");
         File tmp_home = Files.createTempDirectory("deskhome").toFile();
         System.setProperty("user.home", tmp_home.getPath());
         try {
            desk = new ArrayTrackDesk(new String[] { "ARRAYTRACKV2", URL }, null);
         } finally {
            System.setProperty("user.home", home);
         }
      }
      // Other tests may have registered their own desk since.
      ArrayTrackDesk.atDeskInstance = desk;
      // The constructor builds the window with invokeLater.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
      return desk;
   }

   /** The item with this text in the desk's menu of that name (also inside submenus). */
   static JMenuItem menuItem(String menu_name, String item_text) {
      JMenuBar mb = desk.getJMenuBar();
      for (int ix = 0; ix < mb.getMenuCount(); ix++) {
         if (mb.getMenu(ix).getText().equals(menu_name)) {
            JMenuItem mi = find(mb.getMenu(ix), item_text);
            if (mi != null) return mi;
         }
      }
      throw new AssertionError("no menu item " + menu_name + " > " + item_text);
   }

   private static JMenuItem find(JMenu menu, String item_text) {
      for (Component c : menu.getMenuComponents()) {
         if (c instanceof JMenu) {
            JMenuItem mi = find((JMenu)c, item_text);
            if (mi != null) return mi;
         } else if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(item_text)) {
            return (JMenuItem)c;
         }
      }
      return null;
   }

   /** Clicks the item on the event thread. */
   static void click(final JMenuItem mi) throws Exception {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { mi.doClick(); } });
   }

   /** Waits up to 20 s for a frame of the desktop whose title starts with title_prefix. */
   static JInternalFrame waitForInternalFrame(String title_prefix) throws InterruptedException {
      for (int n = 0; n < 200; n++) {
         for (JInternalFrame fr : desk.getDesktopPane().getAllFrames()) {
            if (fr.getTitle() != null && fr.getTitle().startsWith(title_prefix)) return fr;
         }
         Thread.sleep(100);
      }
      return null;
   }

   /** Waits up to 20 s for a showing window whose title starts with title_prefix. */
   static Window waitForWindow(String title_prefix) throws InterruptedException {
      for (int n = 0; n < 200; n++) {
         for (Window w : Window.getWindows()) {
            String title = w instanceof JDialog ? ((JDialog)w).getTitle() : (w instanceof java.awt.Frame ? ((java.awt.Frame)w).getTitle() : null);
            if (w.isShowing() && title != null && title.startsWith(title_prefix)) return w;
         }
         Thread.sleep(100);
      }
      return null;
   }
}
