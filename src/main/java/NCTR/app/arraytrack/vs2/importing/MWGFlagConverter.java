package NCTR.app.arraytrack.vs2.importing;

/**
 * MWG flag converter, which converts "low_signal" to low signal (-30) and "too_large" to too large (-100).
 * 
 *
 */
class MWGFlagConverter implements FlagConverter {

	@Override
	public int flagFromString(String flag) {	
		// Any other value maps to 0, and a null flag throws NullPointerException.
		if ( flag.toUpperCase().equals("LOW_SIGNAL") )
			return -30;
		else if ( flag.toUpperCase().equals("TOO_LARGE") )
			return -100;
		else
			return 0;  // No resolution was done, as far as we know.
	}
}
