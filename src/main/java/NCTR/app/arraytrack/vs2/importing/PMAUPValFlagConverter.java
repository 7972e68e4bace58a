/*
 * Maps a call letter or a p-value string to a flag code: P or a value below 0.04 gives 0, M or
 * 0.04 to 0.06 gives -15, A or a value above 0.06 gives -30, and U gives -50.
 */
package NCTR.app.arraytrack.vs2.importing;

/**
 *  P/M/A/U call and p-value flag conversion.
 *  
 *
 */
class PMAUPValFlagConverter implements FlagConverter {

	@Override
	public int flagFromString(String flag) throws FlagConversionException {
		if ( flag.equalsIgnoreCase("P"))
			return 0; // OK
		else if ( flag.equalsIgnoreCase("M"))
			return -15;
		else if ( flag.equalsIgnoreCase("A"))
			return -30;
		else if ( flag.equalsIgnoreCase("U"))
			return -50;
		// For example "0.05" gives -15. NaN fails all three comparisons and reaches the final
		// throw.
		try{
			float f = Float.parseFloat(flag);
			if ( f < 0.04 )
				return 0; // OK 
			else if ( f > 0.06 )
				return -30; 
			else if ( f >= 0.04 && f <= 0.06 )
				return -15;
			else
				throw new FlagConversionException("Expected P,M,A,U or number between 0 and 1"); // bad string value
		}catch(NumberFormatException nfe){
			throw new FlagConversionException("Expected P,M,A,U or number between 0 and 1"); // bad string value
		}
	}
}
