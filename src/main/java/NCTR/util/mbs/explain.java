package NCTR.util.mbs;

import java.util.Vector;

/**
 * Prints a file's summary records and its transactions, or only one of the two.
 */
public class explain {

boolean parameters;
boolean transactions;

MbsTransactionFile mbs;
io_label constants;
Vector sum;

public explain(String file, boolean param, boolean trans) {

	parameters=param;
	transactions=trans;
	
	// Get the Panel ID
	try {
	mbs = new MbsTransactionFile(file);
	mbs.load();

	// Determine the panel ID code (100 and up is Rhesus)
	int panel_id = 100;
	sum = mbs.getAllSummaryRecords();
	
	// The panel ID is read from the eighth summary record by position, not by uid. With fewer than
	// eight records it stays 100 and the monkey labels are used.
	if (sum.size()>7) { 
		MbsSummaryRecord su = (MbsSummaryRecord)sum.elementAt(7);
	   	String s = su.getValue().trim();
		panel_id=Integer.parseInt(s);
		}
	else
		System.out.println("Panel ID and Panel Type unknown, assuming ID "+panel_id);

   	if (panel_id < 100) constants = new rat_io_label(); else
   						constants = new monkey_io_label();
   						
   	if (param) scan_param();
	}
	catch (Exception e) { e.printStackTrace(); }

	// Loop through each transaction
	try {
 		// This is a separate try, so transactions are still attempted after a failure in the
 		// parameter part.
 		if (trans) scan_trans();
	}
    catch (Exception e) {	e.printStackTrace();  }
}	


private void scan_param() throws Exception {

	for (int i=0; i < sum.size(); i++) { 
		MbsSummaryRecord su = (MbsSummaryRecord)sum.elementAt(i);
	
		System.out.println(su.displayString());
	}
}

private void scan_trans() throws Exception {

	int i, num, type;
	double time;
	boolean noise;
	
	int ticks=0; // absolute total of the ticks	
	noise = false;
	
	Vector tran = mbs.getAllTransactions();
	int transize = tran.size();

	MbsTransaction tr = null;
	for (i=0; i < transize; i++) {
		
		tr = (MbsTransaction)tran.elementAt(i);
		
		// Ticks are summed as an int in hundredths to avoid rounding drift. For example, 12345
		// ticks is 123.45 s.
		ticks+=tr.getTick();
		time = ((double)ticks/100.0);
			
		type = tr.getEventType();
		num  = tr.getEventNum();
		tr.getEventGrade();
	
	// Spot noise events such ON PU's...
	
	// Event type 3 on the dispenser ends the noise window
	if (type==3 &&
		num ==constants.DISPENSER)
		noise=false;


	// print out only outside the noise window
	if (!noise)	System.out.println(lpad(""+i,6)+" "+lpad(""+time,10)+"  "+tr+" "+
							constants.explain_event(tr));
		
	// Event type 4 on the dispenser starts the noise window
	if (type==4 &&
		num ==constants.DISPENSER) 
		noise=true;
		
} // end for

} // end scan_trans


private String lpad(String s, int len) {
return repeat(' ', len - s.length()) + s;
}
	
private String repeat(char c, int n) {
	if (n <= 0)  return "";
	else {
			StringBuffer s = new StringBuffer(n);
			for (int i = 0; i < n; i++) s.append(c);
			return s.toString();
		} // end else
	} // end repeat
 
public static void main(String[] arg) {


	boolean parameters=true;
	boolean transactions=true;

	if (arg.length>=1) {
        // A switch affects only the files named after it. An argument of "-" alone or an empty
        // argument makes charAt throw.
        for (int i=0; i<arg.length; i++) {
			if (arg[i].charAt(0)!='-')
	        new explain(arg[i],parameters,transactions);
	    	else
	    		switch (arg[i].charAt(1)) {
	    		case 'P' : transactions = false; break;
	    		case 'T' : parameters   = false; break;
	    		default	 : System.out.println("Unknown switch: "+arg[i]);
	    		}
		}
	}
	else {	
		System.out.println("Usage: java explain -[PT] <Filename1>");
		System.out.println("  -P \tParameters only ");
		System.out.println("  -T \tTransactions only ");
	}
	
} // end main  
} // end class explain
