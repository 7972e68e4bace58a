package NCTR.app.arraytrack.vs2.importing;

/**
 * Illumina flag converter. Converts P Value flags < 0.99 to low signal (-30).
 * 
 *
 */
class IlluminaFlagConverter implements FlagConverter {

	@Override
	public int flagFromString(String flag) throws FlagConversionException {
		try{
			float f = Float.parseFloat(flag);
			// Values below 0.99 are low signal: "0.95" gives -30 and "0.99" gives 0.
			if ( f < 0.99 )
				return  -30;
			else
				return 0; // OK
		}catch(NumberFormatException nfe){
			throw new FlagConversionException(nfe.getMessage());
		}
	}
}
