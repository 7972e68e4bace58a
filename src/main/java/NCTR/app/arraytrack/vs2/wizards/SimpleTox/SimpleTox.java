/*
 * Holds a user name, an experiment, a spreadsheet built at construction, two paths and an
 * importing status with get and set access.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

public class SimpleTox {
	
	String UserName;
	
	Experiment Exp;
	SimpleToxSpreadSheet SpreadSheet;
	
	String templatePath;
	String dataFilePath;
	
	enum IMPORTING_STATUS{F,N,T};
	/**
	 * Starts at N until a caller sets it.
	 */
	private IMPORTING_STATUS isImportingDone=IMPORTING_STATUS.N;
	
	public SimpleTox() {
		 
		SpreadSheet=new SimpleToxSpreadSheet(null);
		
	}
	
	public IMPORTING_STATUS getIsImportingDone() {
		return isImportingDone;
	}

	public void setIsImportingDone(IMPORTING_STATUS isImportingDone) {
		this.isImportingDone = isImportingDone;
	}


}
