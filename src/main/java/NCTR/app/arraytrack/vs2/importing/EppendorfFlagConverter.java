package NCTR.app.arraytrack.vs2.importing;

/**
 * A FlagConverter for Eppendorf files
 */
class EppendorfFlagConverter implements FlagConverter {
	
	/**
	 * @param value
 	 * @throws FlagConversionException if conversion fails
	 * @return the database flag value
	 */
	public int flagFromString(String value) throws FlagConversionException
	{
		// Null, empty and "Quantitative" all map to 0. The two other known labels share -30.
		if (value == null || value.length() == 0 || value.equals("Quantitative"))
			return 0;
		if (value.equals("Not in linear range"))
			return -30;
		if (value.equals("Qualitative"))
			return -30;
		// Any other text throws, which lets an EitherFlagConverter fall back to its second
		// converter.
		throw new FlagConversionException("Unexpected Eppendorf flag: " + value);
	}
}
