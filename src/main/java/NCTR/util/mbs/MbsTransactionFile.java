/*
 * Reads and writes a file made of text summary lines between VAR_START and VAR_END, followed by
 * four-byte transaction records that end in four -1 bytes. The file name must be set first, either
 * in the constructor or with setFile. load() parses the summary into MbsSummaryRecord objects and
 * then the transactions into MbsTransaction objects, counting sequence breaks as it goes. Lookups
 * search the summary list linearly by uid and index, and saveAs writes both lists back in the same
 * layout.
 */
package NCTR.util.mbs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class MbsTransactionFile  {

private String mbsfilename;
/**
 * Set from the first line after VAR_START and passed to every MbsSummaryRecord constructor.
 */
private boolean pre19920428;

private File mbsfile=null;
private InputStream in;
/**
 * Loading only appends to these lists; nothing in this class clears them.
 */
private Vector summary = new Vector();
private Vector trans = new Vector();

/**
 * When set, loadTransactions waits for more bytes instead of stopping at the end of the available
 * data.
 */
private boolean liveFlag =false;
/**
 * Set in loadTransactions' finally block, so it becomes true even after an early return or an
 * exception.
 */
private boolean transactionsCompleteFlag = false;
private int outOfSequenceCnt = 0;
private String logMsg = "";

private static byte[] eof_transaction = { -1,-1,-1,-1 };
/**
 * Written as CR CR LF. getNextSummaryLine drops the CRs and stops at the LF, so the text reads
 * back unchanged.
 */
private static byte[] mbsEOL = { 13, 13, 10 } ;

final static  String varstart = "VAR_START";
final static  String varend = "VAR_END";
final static int TRANSLEN = 4;

/**
 * One instance per object, thrown by saveAs when it refuses to overwrite.
 */
Exception MbsFileExistsException = new Exception("File Exists");

public MbsTransactionFile() {}
    
public MbsTransactionFile(String filename) {        
    	setFile(filename);
    }

public File getFile() {
		return mbsfile;
	}
    
public Vector getAllSummaryRecords() {
		return summary;
	}

/**
 * Loads lazily. A failure in load() is only printed, and whatever the list holds at that point is
 * returned.
 */
public Vector getAllTransactions() {
	
	// Load them now, if they weren't already loaded.
	if (!isThatAllTransactions()) { 
		try { load(); }
		catch (Exception e) {
		System.out.println("Error "+e+" with delayed loading transactions in getAllTransactions()");
		}
	} // end if

	return trans;
}

public boolean isThatAllTransactions() {
    return transactionsCompleteFlag;
}


public void setFile(String filename) {        
    	this.mbsfilename = filename;
    }

public void setLive(boolean flag) {
    	liveFlag=flag; 
    }

public void load() throws Exception {

    // mbsfilename must already be set; a null name makes the File constructor throw.
    mbsfile = new File(mbsfilename);
    
    try {
    	FileInputStream mbsInputStream = new FileInputStream(mbsfile);
    	BufferedInputStream bis = new BufferedInputStream(mbsInputStream,8192);
    	// Order matters: loadSummary consumes the text lines through VAR_END, leaving the stream
    	// at the first transaction byte.
    	loadSummary(bis);
    	loadTransactions(bis);	      
    	mbsInputStream.close();
    	} // end try
    catch (Exception e1) {	    
			    	
		// Any failure in the first pass, including a missing VAR_START, reopens the file from the
		// start and reads everything as transactions. Summary records added before the failure
		// stay in the list. If this pass also fails, the first error is printed and the second is
		// thrown.
		try {
		    	System.out.println("Summary data missing...   Assuming TMP data file: ["+
			    	    mbsfilename+"]");
		    	FileInputStream mbsInputStream = new FileInputStream(mbsfile);
		    	BufferedInputStream bis = new BufferedInputStream(mbsInputStream,8192);
		    	loadTransactions(bis);	      
		    	mbsInputStream.close();	    	
		    	} // end try	    	
		catch (Exception e2) { 
			System.out.println("1st pass on file: "+e1);
			throw e2; 
			}
			    	
    	}// end catch
    
    }


public void saveAs(String newFileName, boolean overwrite) throws Exception {
    saveAs( (new File(newFileName)), overwrite);
    }

public void saveAs(File newFile, boolean overwrite) throws Exception {
    
    // First update the MBS file
	mbsfile = newFile;

	// Otherwise nothing is written and MbsFileExistsException is thrown, although mbsfile has
	// already been replaced.
	if (overwrite || !mbsfile.exists()) {

	    // Open a stream to the specified file.
	    // This method also deletes the files contents!
	    FileOutputStream mbsOutputStream;
	    mbsOutputStream = new FileOutputStream(mbsfile);
	    BufferedOutputStream bos = new BufferedOutputStream(mbsOutputStream,8192);
	    
	    // Mirrors what load reads: the start marker, the summary records, the end marker, the
	    // transactions and finally the end record.
	    bos.write(varstart.getBytes());
	    bos.write(mbsEOL);
	    
	    // Update the Parameter section
	    int sumsize = summary.size();
	    MbsSummaryRecord sr = null;
	    for (int i = 0; i < sumsize; i++) {
	        sr = (MbsSummaryRecord) summary.elementAt(i);
	        sr.write(bos);
	        }
	    
	    bos.write(varend.getBytes());
	    bos.write(mbsEOL);
	    
	    // Update the data section
	    int transize = trans.size();
	    MbsTransaction tr = null;
	    for (int i = 0; i < transize; i++) {
	        tr = (MbsTransaction) trans.elementAt(i);
	        tr.write(bos);
	        } // end for
	    bos.write(eof_transaction);
	    
	    bos.close();	
	    } // end if
		else
			throw MbsFileExistsException;
   }


/**
 * Returns the first record with a matching uid, whatever its index, or null if there is none.
 */
public MbsSummaryRecord getSummaryRecord(Integer uid) {

 	int size = summary.size();
 	MbsSummaryRecord sr=null;
 	boolean found=false;
 	
    for (int i=0; !found && i < size; i++) {
        sr = (MbsSummaryRecord)summary.elementAt(i);
        found  = sr.getUid().equals(uid);
        } // end for
	
    
    if (found) return sr; else return null;
    
    }    

public String getSummaryValue( int uid, int index ) {
    MbsSummaryRecord sr = getSummaryRecord( new Integer(uid),
            new Integer(index));
    // Returns the trimmed value, or null when no record matches.
    return sr != null ? sr.getValue().trim() : null;
    }               

/**
 * Returns 0 when no record matches. A non-integer value throws NumberFormatException.
 */
public int getSummaryInt( int uid, int index ) {
    MbsSummaryRecord sr;
    int val=0;
    
    if ((sr=getSummaryRecord(new Integer(uid), new Integer(index))) != null) 
	val=Integer.parseInt(sr.getValue().trim());
   
    return val;
    }               

/**
 * Returns 0 when no record matches. A non-numeric value throws NumberFormatException.
 */
public double getSummaryDouble( int uid, int index ) {
    MbsSummaryRecord sr;
    String s;
    double val=0;
    
    if ((sr=getSummaryRecord(new Integer(uid), new Integer(index))) != null) { 
    		s = sr.getValue().trim();
	    	val=Double.parseDouble(s);
		}
  
    return val;
    }      

public MbsSummaryRecord getSummaryRecord( int uid, int index ) {
    return getSummaryRecord( new Integer(uid), new Integer(index));
    }

public MbsSummaryRecord getSummaryRecord(Integer uid, Integer index) {

 	int size = summary.size();
 	MbsSummaryRecord sr=null;
 	boolean found=false;
 	
    for (int i=0; !found && i < size; i++) {
        sr = (MbsSummaryRecord)summary.elementAt(i);
 
        found    = sr.getUid().equals(uid) &&
	        		sr.getIndex().equals(index);
        } // end for
	
    if (found) return sr; else return null;
    
    }    

/**
 * Leaves the transactions unread and transactionsCompleteFlag unchanged, so a later
 * getAllTransactions runs a full load.
 */
public void loadSummaryOnly() throws Exception {

    mbsfile = new File(mbsfilename);
    
    try {
    	FileInputStream mbsInputStream = new FileInputStream(mbsfile);
    	BufferedInputStream bis = new BufferedInputStream(mbsInputStream,8192);
    	loadSummary(bis);
    	mbsInputStream.close();
    	} // end try
    	
    catch (Exception e) {	    

    	System.out.println("Error with Summary data: ["+mbsfilename+"]");
    	throw e ; 
    	}
    }


private void loadSummary(InputStream in) throws Exception {

try {
	int cnt=0;

	String s = getNextSummaryLine(in);
	cnt++;
	
	// An empty line ends the search, and so does the end of the stream, because getNextSummaryLine
	// then returns "". Either case falls through to the exception below.
	while (!s.equals(varstart) && s.length() > 0) { 
	        s = getNextSummaryLine(in);
	        cnt++;
	        } // end while

	
	if (s.equals(varstart) ) { 
	
		// First test date. Decide if it is pre or post April 1992	
		s=getNextSummaryLine(in);
		StringTokenizer st = new StringTokenizer(s.trim());
	    // True when the line does not have exactly four tokens and its first token is "1". A blank
	    // line has zero tokens, so nextToken throws NoSuchElementException.
	    pre19920428 = st.countTokens() != 4 && st.nextToken().equals("1");

		int lineCnt=1;
	    // The line just tested is also parsed as the first record. Blank lines are skipped.
	    while (!s.startsWith(varend)) {
	        if (s.trim().length() > 0) 
		        try {     
		        MbsSummaryRecord sr = new MbsSummaryRecord(s,pre19920428);
		        summary.addElement(sr);
		        } // end try 
		    catch (Exception e) {
		        System.out.println("Error with line "+lineCnt+" Summary format: '"+s+"' ");
		        throw e;
		        } // end catch
	        s = getNextSummaryLine(in);
		    lineCnt++;
	        } // end while
	    }
	else {
		System.out.println("["+cnt+"] <"+s+"> not equal to <"+varstart+">");
		throw new Exception("Not an MBS File. Must start with "+varstart);
	}
} // end try
catch (Exception e) { throw e; } 
}


public int getOutOfSequenceCount() { return outOfSequenceCnt; }

private void logMsg(String msg) { 
	logMsg+=msg;
	logMsg+="\n";	
	}

public String getLogMsg() { return logMsg; }

/**
 * Sequence check traced for the numbers 10, 11, 15: count is seeded to 10 and 10 passes, then 11
 * passes, then 15 fails against an expected 12. That failure raises outOfSequenceCnt to 1 and
 * resynchronises count to 15, so checking continues from there.
 */
private void loadTransactions(InputStream in) throws Exception {

    outOfSequenceCnt = 0;
	transactionsCompleteFlag=false;
	
	try {
			
		byte[] transbuf = new byte[TRANSLEN];
		boolean eof = false;
		int count = 0; 
		    
		while (!eof ) { 
				// In non-live mode, fewer than four remaining bytes are logged as an abnormal end
				// and the method returns. Live mode polls every 500 ms until a full record is
				// available.
				if  (in.available() < TRANSLEN) {
				if (!liveFlag) {
				    // Ran Dry!
				    logMsg("Abnormal End of transactions: "+mbsfilename);
				    return; // all done
				    } // end if
				while (in.available() < TRANSLEN) 	Thread.sleep(500);
				} // end if
		
			// Get the next transaction
			for (int i = 0; i < TRANSLEN; i++) transbuf[i] = (byte) in.read();
		
			// The constructor copies transbuf, so reusing the buffer for the next record is
			// harmless.
			MbsTransaction t = new MbsTransaction(transbuf);
				
			eof = t.isEndTransaction();
			
			if (!eof) { 
				// The first record's own number seeds the expected count. If that number is 0, the
				// next record seeds it again.
				if (count==0) count=t.getSequenceNumber();
			
				if (t.isSequenceBAD(count)) {  
	                outOfSequenceCnt++;
	                count = t.getSequenceNumber();
	                }
					
				trans.addElement(t);
				} // end if
			
			// This also runs after the end record, where it has no effect.
			count++;

		} // end while	

	}
	catch (Exception e) {
		throw e;
	}
	finally { 
		// Runs on normal end, early return and exception alike.
		transactionsCompleteFlag=true; 
		}

} // end loadTransactions


//----------------------------------------------------------
// Reads one summary line byte by byte, skipping carriage
// returns, up to a line feed or other control character.
//----------------------------------------------------------

private String getNextSummaryLine( InputStream in) throws Exception {

		int j=0;
		byte[] linebuf = new byte[4096];
		int max=linebuf.length, c;
		
		c = in.read();
        
        // Any byte below 32 other than CR ends the line, so LF, tab and end of stream (-1) all
        // stop it. At most 4096 bytes are kept.
        while ((c >= 32 || c==13) && c!=10 && j<max) { 
			if (c!=13) linebuf[j++]=(byte)c;
			c = in.read();
			}      	
		
		// The bytes are decoded with the platform default charset.
		return new String(linebuf,0,j);
	}
	
	
/**
 * Loads the file, prints the uid-3 summary record and saves a copy as Test.MTS without
 * overwriting. If there is no uid-3 record, the NullPointerException is caught and printed.
 */
public static void main(String[] arg) {

 System.out.println("MbsTransactionFile");

 if (arg.length !=1 ) {
     System.out.println("Usage: java MbsTransactionFile <Filename>");
     return;
     }
     
 System.out.println(arg[0]);
     
 try {
     MbsTransactionFile  mbs = new MbsTransactionFile(arg[0]);

     mbs.load();

     MbsSummaryRecord sr = mbs.getSummaryRecord(new Integer(3));
	 sr.println(System.out);     
     
     mbs.saveAs("Test.MTS" ,false);
  
     } 
 catch (Exception e) { e.printStackTrace(System.out); }
 }       
}
