/*
 * Reads an MBS summary block from a stream into an in-memory list and looks records up by uid and
 * iteration. load must run before any lookup can find anything. It expects a VAR_START line, then
 * parses one record per line until VAR_END.
 */
package NCTR.util.mbs;

import java.io.InputStream;
import java.util.Vector;

public class MbsSummary {

	 private  InputStream in;
     private Vector summary;
      
     MbsSummary(InputStream stream) {
          in	= stream;
          summary	= new Vector();
     }

     
     public MbsSummaryRecord getSummaryRecord(Integer uid) {
          return getSummaryRecord(uid, new Integer(1));
     }
     
      public MbsSummaryRecord getSummaryRecord(int uid, int iter) {
          return getSummaryRecord(new Integer(uid), new Integer(iter));
      }
      
     /**
      * Linear search in file order that returns the first record whose uid and iteration values
      * are equal to the ones given, or null. The one-argument form looks for iteration 1.
      */
     public MbsSummaryRecord getSummaryRecord(Integer uid, Integer iter) {
           int	size	= summary.size();
           MbsSummaryRecord	sr	= null;
           boolean	found	= false;
           int	i	= 0;
           
           while (!found && (i < size)){
           	sr	= (MbsSummaryRecord)summary.elementAt(i);
           	found	= (sr.getUid().equals(uid) && 
			sr.getIndex().equals(iter));
           	i++;
           }
           //return first found or null if not found
           if (found){
           	return sr;
           }
           else {
            return null;
           }
     }
     
     public void load() throws Exception {
          String	s = getNextSummaryLine();
          if (!s.equals("VAR_START")) {
               throw new Exception("Not an MBS File. Must start with VAR_START");
          }
          // At end of stream the reader returns an empty line, which the record parser rejects. A
          // missing VAR_END therefore ends load with an exception instead of looping.
          while (!s.equals("VAR_END")) {
               s = getNextSummaryLine();
               if (!s.equals("VAR_END")){
                    MbsSummaryRecord	sr	= new MbsSummaryRecord(s);
                    summary.addElement(sr);
               }
          }
     }
     
     /**
      * Reads bytes up to a newline or end of stream and drops carriage returns. Bytes past 1024
      * are discarded, but the rest of the line is still consumed.
      */
     private String getNextSummaryLine() throws Exception {
          int	j	= 0;     	// index into linebuf
          byte	linebuf[]	= new byte[1024];	// characters beyond the buffer length are dropped
          int c;

          for (int max = linebuf.length; (c = in.read()) != '\n' && c != -1; )
          {
              if ((c != '\r') && (j < max) )
                  linebuf[j++] = (byte)c;
          }
          String S = new String(linebuf,0,j);
          return(S);
      }     
}
