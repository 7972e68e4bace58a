/*
 * Turns a flag string straight into its integer value, e.g. "-30" gives -30.
 */
package NCTR.app.arraytrack.vs2.importing;

/**
 * FlagConverter that parses Integer from string.
 * 
 *
 */
class IntParsingFlagConverter implements FlagConverter {
	
	@Override
	public int flagFromString(String flag) throws FlagConversionException {	
		try{
			return Integer.parseInt(flag);
		}catch(NumberFormatException nfe){
			// Unparsable text, including null, becomes a FlagConversionException with the parser's
			// message.
			throw new FlagConversionException(nfe.getMessage());
		}
	}
}
