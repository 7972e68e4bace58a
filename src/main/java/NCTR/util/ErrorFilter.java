/*
 * Writes everything sent to System.out and System.err through to the original System.out while
 * collecting characters into lines and handing each finished line to check. activate installs the
 * filter as both streams, and deactivate restores the streams saved at construction, so construct
 * it before anything else reroutes them. Subclasses override check to react to lines.
 */
package NCTR.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ErrorFilter extends FilterOutputStream {
            StringBuffer buf;
            PrintStream oldSysOut, oldSysErr;
            protected boolean debugFlag = true;
            /**
             * Lines are split at character 13, a carriage return; that character is still written
             * through but never stored in buf.
             */
            protected char eol = 13;

            public ErrorFilter() {
              super( System.out);
              oldSysOut = System.out;
              oldSysErr = System.err;
              buf = new StringBuffer( 200);
            }

            public void activate() {
                System.out.println( "Rerouting System.out and System.err ");
                System.setErr( new PrintStream( this));
                System.setOut( new PrintStream( this));
            }

            public void deactivate() {
                System.out.println( "Restoring System.out and System.err ");
                System.setErr( oldSysErr);
                System.setOut( oldSysOut);
            }
            
	          /** Passes each byte of the given range through write( int)
	           */
        public void write( byte[] b, int off, int len) throws IOException {
            for (int i=0; i<len; i++)
                write( b[off + i]);
        }

        public void write( int b) throws IOException {
          char c = (char)b;
          if ( c == eol) {
            String s = buf.toString();
            buf.setLength(0);
            check( s);
          } else buf.append( c);
          // out is the System.out captured at construction, so error text also appears there.
          out.write( b); // write through to System.err/System.out
       }

       // check for output messages of interest
       protected void check( String s) {
          if (s.indexOf( "13") != -1 )
              System.out.println( "***");
       }

 }
