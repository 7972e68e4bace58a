/*
 * Wraps one fixed four-byte transaction record and decodes its bytes as unsigned values. Byte 0
 * packs an event type in its low five bits and a grade in its high three bits, byte 1 is the event
 * number, byte 2 is a tick count in hundredths, and byte 3 is a sequence number. A record of four
 * -1 bytes marks the end of a stream.
 */
package NCTR.util.mbs;

import java.io.OutputStream;
import java.io.PrintStream;

public class MbsTransaction extends MbsConstants {

	// Private Constants
	private final int EVENT_GRADE_MASK = 0xE0;	// 1110 0000
	private final int EVENT_TYPE_MASK  = 0x1F;	// 0001 1111
	
	private static final int transLength=4;
	/**
	 * Allocated once per object; setTransaction copies into it, while getTransaction hands out
	 * this same array.
	 */
	private byte[] transaction = new byte[transLength];
	public MbsTransaction() {}

	/**
	 * Copies only the first four bytes of buf, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public MbsTransaction(byte[] buf) {	setTransaction(buf); }


	/**
	 * Compares byte by byte and stops at the first mismatch.
	 */
	public boolean equals(MbsTransaction t) {

		boolean equal=true;
		byte[] other = t.getTransaction();

		for (int i=0; i < transaction.length && equal==true; i++) {
			equal = other[i] == transaction[i];
		} // end for
	
		return equal;
	} // end MbsTransaction.equals


	public boolean isSequenceBAD(int recordCount) {
	
		int seq = getSequenceNumber();
		// Sequence bytes wrap at 256, so a recordCount of 300 expects 44.
		boolean bad = recordCount%256 != seq;
		return bad;
	}
			
	/**
	 * True only when all four bytes are -1, the same marker that MbsTransactionFile writes after
	 * the last record.
	 */
	public boolean isEndTransaction() {
		boolean end = true;

		for (int i=0; i < transaction.length && end; i++) {
			end = -1 == transaction[i];
		}
		
	    return end;	
	}
	
	public void setTransaction(byte[] buf) {
		for (int i = 0; i < transaction.length; i++) 
			transaction[i] = buf[i];
	}

	public byte[] getTransaction() {	return transaction;	}

	public byte getEventTypeByte() {	return transaction[0];	}

	/**
	 * For example, byte 0xA3 reads as 163, and 163 & 0x1F gives type 3.
	 */
	public int getEventType() { return ( unsigned(transaction[0]) & EVENT_TYPE_MASK );	}

	/**
	 * Only types 1 and 2 look at the high bits, so 0x82 gives 'C'. A high-bit value of 224 matches
	 * no case and returns ' ', and types outside the list, including 0, return '?'.
	 */
	public char getEventGrade() { 

		int type = getEventType();
		int grade = ( unsigned(transaction[0]) & EVENT_GRADE_MASK );
		char c=' ';

		switch (type) { 
		// Types 1 and 2 carry a grade in the upper three bits
		case 1: 
		case 2:
			switch (grade) { 
				case 128: 	c = 'C'; break;
				case 32: 	c = 'O'; break;
				case 64: 	c = 'I'; break;
				case 0: 	c = 'D'; break;
				case 192: 	c = '-'; break;
			} 
			break;
		case 3:
		case 4:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:		c = 'S';	break;
		case 5:						
		case 6:			c = 'T';	break;
		case 7:
		case 8: 		c = 'G';	break;
		case 9: 		c = 'E';	break;
		case 10:		c = 'N';	break;
		case 11:		c = 'C';	break;
		case 12:		c = 'A';    break;
		case 19:	
		case 20:	
		case 21:		c = 'X';	break;
		default:		c = '?'; 
		}

		return c;
	}
	
	public int getEventNum() {	return ( unsigned(transaction[1]) );	}

	public int getTick() { return ( unsigned(transaction[2]) );	}

	public double getDeltaTime() {
		  
		// A tick of 250 gives 2.5.
		return (double) unsigned(transaction[2])/(double)100.;
	}

	public double getAbsTime(double sum) {
		// The cast truncates, so a sum of 1.239 becomes 123 before the tick is added. With a tick
		// of 50 the result is 1.73.
		long when = (long) (sum*100.) ;
		when += unsigned(transaction[2]);
		return when/(double)100.;
	}


	public int getSequenceNumber() { return ( unsigned( transaction[3] )); }

	public void write (OutputStream os) throws Exception { os.write(transaction);	}
 
	public void println(PrintStream p) { p.println(this.toString()); }
    
    public String toString() {
    // Each field is padded to width 3, which fits the unsigned byte range 0..255.
    String s = ("[ "+lpad(getEventType(), 3)+" "+lpad(getEventNum(), 3)+" "+
    		lpad(getTick(), 3)+" "+lpad((int) getSequenceNumber(), 3)+" ]  "+ getEventGrade());
    return s;
    }
    
    private String lpad(int i, int len) {  return lpad(""+i, len);  } 

    private String lpad(String s, int len) {
		// Pads on the left only and never cuts a string that is already longer than len.
		return repeat(' ', len - s.length()) + s;
	}
	
	private String repeat(char c, int n) {
		if (n <= 0)
			return "";
		else {
			StringBuffer s = new StringBuffer(n);
			for (int i = 0; i < n; i++)
				s.append(c);
			return s.toString();
		} // end else
	} // end repeat


	public int unsigned(byte b) {
		int x;

		// Java bytes are all signed. 
		// Since the last bit is used as the "sign bit"
		// The range is -128 to 127. Need to convert.

		if (b < 0) x = ((b & 127)+128); else x = b;

		return x;
	} // end unsigned
} // end class MbsTransaction
