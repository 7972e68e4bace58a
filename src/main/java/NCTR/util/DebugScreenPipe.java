package NCTR.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects bytes into lines for DebugScreen. Nothing is forwarded to the wrapped stream.
 */
class DebugScreenPipe extends FilterOutputStream  {
     private DebugScreen      dest;
     private StringBuffer    buf;
     private static int BUFLEN = 4096;

     /**
      * Pipe that collects written characters into lines and hands them to the DebugScreen.
      **/
     public DebugScreenPipe( DebugScreen dest, OutputStream os) {
         super( os);
         this.dest = dest;
         buf = new StringBuffer( BUFLEN);
     }

	public void write( int b) throws IOException {
		 buf.append( (char)b);
		 // A line longer than BUFLEN is handed over in 4096-char pieces.
		 if (b == '\n' || buf.length() == buf.capacity())  {
		    dest.append( buf);
		    // start a fresh buffer for the next line
		    buf = new StringBuffer( BUFLEN);
		}
  	}

}
