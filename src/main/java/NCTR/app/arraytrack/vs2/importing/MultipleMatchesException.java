package NCTR.app.arraytrack.vs2.importing;

/**
 * Thrown when a new Hyb matches to more than one old Hyb.
 * 
 */
class MultipleMatchesException extends Exception {
	
	/**
	 * Constructs an instance of
	 * <code>MultipleMatchesException</code> with the specified detail message.
	 * 
	 * @param msg the detail message.
	 */
	public MultipleMatchesException(String msg) {
		// The message is the only detail carried, and no cause is attached.
		super(msg);
	}
}
