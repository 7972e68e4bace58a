/*
 * Places database session settings in SessionEnv and loads the driver. It then builds a JFrame
 * with a label stacked above one FKComboBox, constructed with "Compound", a CONCAT expression, the
 * alias ft0 and true. Closing the window exits the JVM.
 */
package NCTR.sql.swing;

import NCTR.sql.DBSession;
import NCTR.util.SessionEnv;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

class TestFrame extends JFrame {

  public TestFrame() {

    // These settings are stored before the driver loads and before the FKComboBox below is
    // constructed.
    SessionEnv.setProperty("db.username", "demo_user");
    SessionEnv.setProperty("db.userpass", "<password>");
    SessionEnv.setProperty("db.instance", "devl");
    SessionEnv.setProperty("host.name", "dbhost.example");
    DBSession.setCacheConnectString(true);
    try {
      DBSession.loadDBDriver();
    }
    catch (java.sql.SQLException se) {
      se.printStackTrace();
    }

    getContentPane().setLayout(new GridLayout(2, 1));

    getContentPane().add(new JLabel("test FKComboBox"));

    getContentPane().add(
        new FKComboBox("Compound", "CONCAT(ft0.Compound_Name, ft0.CAS_Number)", "ft0", true));

    // Without this listener, closing the frame would leave the process running.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        System.exit(0);
      }
    });

    // pack sizes the frame to its components, and the constructor never shows it, so the caller
    // must make it visible.
    pack();

  }//a common constructor

}
