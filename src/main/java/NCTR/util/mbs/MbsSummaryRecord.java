/*
 * Parses and writes one MBS summary line made of a checksum, uid, iteration index and value,
 * separated by spaces. The older format has no checksum and holds only uid, index and value. The
 * constructor chooses the parser. outputString rebuilds the line, and write, println and equals
 * all use it. Only write corrects a stale checksum before output.
 */
package NCTR.util.mbs;

import java.io.OutputStream;
import java.io.PrintStream;

public class MbsSummaryRecord {
	private char	space = ' ';
	private String	source;
	private Long	checksum;
	private Integer	uid;
	private Integer	index;
	String	value;
	public Exception MbsBadChecksum;
	
	/**
	 * Each written record ends with two carriage returns and a line feed.
	 */
	private byte	mbsEOL[]	= new byte[] {'\r','\r','\n'};

	
	// okay this is terrible, so move checksum testing into a stream factory
	// which will generate only valid MBS records
	public MbsSummaryRecord(String ascii_record) throws Exception {
		this(ascii_record, false);
	}
	
	public MbsSummaryRecord(String ascii_record, boolean pre19920428) throws Exception {
		source	= ascii_record;
		if (pre19920428){
			parseAsciiRecordNoCheckSum(source);
		}
		else {
			parseAsciiRecord(source);
		}
	}
	
	 
     public Integer getUid() {
            return(uid);
     }
     
     public Integer getIndex() {
             return(index);
      }

      public String getValue() {
        return(value);
      }
      
      /**
       * Trimming the value and adding one trailing space changes its bytes, so the stored checksum
       * may no longer match until write recomputes it.
       */
      public void setValue(String newval) {
           value	= newval.trim() + " ";
      }

      public String outputString()  {
           return(checksum.toString() + " " + uid.toString() + " " + index.toString() + " " + value);
      }
      
      public String displayString() {
           String  num       = "["+rpad(""+uid, 4) +"] ";
           String  desc      = rpad(Datalist.getParameterName(uid), 25);
           return(num + desc + " "+ index + " "+ value );
      }
      private static String	blank	= "                                                                        ";
      /**
       * s must be no longer than len, and len no longer than blank, or substring throws.
       */
      private String rpad(String s, int len){
           return(s + blank.substring(0,len-s.length()));
      }
  
      public boolean equals(MbsSummaryRecord sr) {
           if (sr == null) {
          		return(false);
          	}
          	return(outputString().equals(sr.outputString()));
     }
     
	private Long calcChecksum(byte buf[], int offset){
          int	sum	= 0;
          int	len	= buf.length;
          for (int i=offset; (i < len) && (buf[i] >= 32); i++){
               sum	+= buf[i];
          }
          return(new Long(sum));
     }

	private void testChecksum(Long checksum, byte buf[], int offset) throws Exception {
     	Long	sum	= calcChecksum(buf, offset);
     	if (!sum.equals(checksum)){
     		String	msg	= "Bad Checksum. ";
     		msg	+= "Checksum for '" + new String(buf) + "' is ";
     		msg += checksum.toString() + " but should be " + sum.toString();
     		MbsBadChecksum = new Exception(msg);
     		throw(MbsBadChecksum);
     	}
	}
	
	/**
	 * offset points just past the first space, so the checksum covers uid, index and value but not
	 * itself. If the stored checksum is missing or does not match, it is replaced by the computed
	 * sum before writing.
	 */
	public void write(OutputStream os) throws Exception {
		String	s	= outputString();
		byte	buf[]	= s.getBytes();
		int	offset	= s.indexOf(space) + 1;
		try {
			testChecksum(checksum, buf, offset);
		}
		catch (Exception e){
			checksum = calcChecksum(buf, offset);
			s	= outputString();
			buf	= s.getBytes();
		}
		os.write(buf);
		os.write(mbsEOL);
	}
	
	public void println(PrintStream os) throws Exception {
		os.println(outputString());
	}


    private void parseAsciiRecord(String ascii_record) throws Exception {
		int firstSpace = ascii_record.indexOf(space);
     	if (firstSpace == -1){
          throw(SummaryRecordException("Bad Format, missing 2nd column: '" + ascii_record + "'"));
     }

		int	secondSpace = ascii_record.indexOf(space, firstSpace+1);
		if (secondSpace == -1){
			throw(SummaryRecordException("Bad Format, missing 3rd column: '" + ascii_record + "'"));
		}

		int thirdSpace = ascii_record.indexOf(space, secondSpace+1);
		if (thirdSpace == -1){
			throw(SummaryRecordException("Bad Format, missing 4th column: '" + ascii_record + "'"));
		}


		// A bad or unparsable checksum is only printed; parsing goes on and still reads uid, index
		// and value. A non-numeric uid or index throws NumberFormatException.
		try {
			checksum	= new Long(ascii_record.substring(0, firstSpace));
			testChecksum(checksum, ascii_record.getBytes(), firstSpace+1);
		}
		catch (Exception e) {
			System.out.println("Checksum: " + e.toString() + " continuing...");
			System.out.flush();
		}

        uid		= new Integer(ascii_record.substring(firstSpace+1, secondSpace));
        index	= new Integer(ascii_record.substring(secondSpace+1, thirdSpace));
        value	= ascii_record.substring(thirdSpace+1);
    }

	private void parseAsciiRecordNoCheckSum(String ascii_record) throws Exception {
		int firstSpace = ascii_record.indexOf(space);
     	if (firstSpace == -1){
          throw(SummaryRecordException("Bad Format, missing 2nd column: '" + ascii_record + "'"));
     }

		int	secondSpace = ascii_record.indexOf(space, firstSpace+1);

		if (secondSpace == -1){
			throw(SummaryRecordException("Bad Format, missing 3rd column: '" + ascii_record + "'"));
		}

		// Summing the whole line from offset 0 gives the same value write later computes after the
		// first space of outputString, as long as the value is unchanged.
		checksum	= calcChecksum(ascii_record.getBytes(), 0);
		uid		= new Integer(ascii_record.substring(0, firstSpace));
		index	= new Integer(ascii_record.substring(firstSpace+1, secondSpace));
		value	= ascii_record.substring(secondSpace+1);
	}

    private Exception SummaryRecordException(String msg) {
          return new Exception(msg + ":" + source);
	}
}
