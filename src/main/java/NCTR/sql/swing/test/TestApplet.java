/*
 * Applet entry: registers itself with SessionEnv in a browser so loadImage can resolve against its
 * document base, uses the code base host for the JDBC details when known, then prints settings and
 * connects before building Test.
 */
package NCTR.sql.swing.test;

import NCTR.sql.DBSession;
import NCTR.util.SessionEnv;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class TestApplet extends JApplet
{
  public void init()
  {
    super.init();
    if (SessionEnv.isRunningInBrowser()) {
      SessionEnv.setActiveApplet(this);
    }
    // default database host, replaced by the applet's code base host when known
    String host = "dbhost.example";
   try {
     String h = getCodeBase().getHost();
     if (h!=null && h.length()>0) {
        host = h;
     }
   }catch(Exception e){}

   try
   {
      DBSession.getJDBCstr("mbs", "<DB_PASSWORD>", "devl.world", host);
      Test.dump();

      // Any failure here or in building Test shows only an error label.
      DBSession.getConnection();

      Test myTest = new Test();
      getContentPane().add(myTest);

   }catch(Exception e){
      getContentPane().add(new JLabel("Unable to connect to the MBS database."));
    }
 }
}
