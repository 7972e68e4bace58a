package NCTR.app.arraytrack.vs2;

import NCTR.util.AsyncAction;
import NCTR.util.swing.ProgressDialog;

/**
 * Abstract base for asynchronous tasks that load array data.
 * 
 */
public abstract class ArrayLoadingTask extends AsyncAction {
	/**
	 * Subclasses fill arrayData and, on failure, errorMsg. Both stay null until then. progDlg
	 * stays null unless setProgressDialog is called.
	 */
	protected ArrayData arrayData;
	protected String errorMsg;
	protected ProgressDialog progDlg;
	
	public ArrayLoadingTask() { }

	public ArrayData arrayData() { return arrayData; }
	
	/**
	 * If an error occurs, <i>errorMessage()</i> returns a string containing relevant
	 * information regarding the error.
	 * @return error message
	 */
	public String errorMessage() { return errorMsg; }
	
	public void setProgressDialog (ProgressDialog pdlg) { this.progDlg = pdlg; }
}
