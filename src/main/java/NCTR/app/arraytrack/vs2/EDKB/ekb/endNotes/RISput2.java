/*
 * Command-line entry point: exits unless an RIS file path is given, sets up the database driver
 * with cached connections and SQL tracing, then starts a loader thread that imports the file for
 * owner "analyst".
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.endNotes;

import NCTR.sql.DBSession;
import NCTR.sql.DBTableDesc;

import java.sql.SQLException;

public class RISput2 {
   public static void main( String[] args) {
     if( args.length < 1) {
       System.out.println( "How to use: java -cp oracle.zip:/:. RISput2 file.ris");
       System.exit( -1);
     }
     try {
       DBSession.loadDBDriver( "tkb", "DB_PASSWORD", "devl", "db.example");
       DBSession.setCacheConnectString( true);
       DBTableDesc.setSQLTrace( true);
       RISput2Loader munch = new RISput2Loader( args[0], "analyst");
       munch.start();
     }
     catch( SQLException ex) {ex.printStackTrace( System.out);}
   }
}
