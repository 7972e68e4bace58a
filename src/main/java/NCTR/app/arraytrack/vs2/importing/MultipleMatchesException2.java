package NCTR.app.arraytrack.vs2.importing;

/**
 * Second version of MultipleMatchesException.
 *
 */
class MultipleMatchesException2 extends Exception {
	
	/**
	 * Constructs an instance of
	 * <code>MultipleMatchesException2</code> with the specified detail message.
	 * 
	 * @param msg the detail message.
	 */
	public MultipleMatchesException2(String msg) {
		// The message is the only detail, and no cause is attached.
		super(msg);
	}
}
