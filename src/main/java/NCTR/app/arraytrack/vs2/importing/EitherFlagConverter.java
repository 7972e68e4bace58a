package NCTR.app.arraytrack.vs2.importing;

/**
 * A FlagConverter that tries a second converter when the first one fails.
 */
class EitherFlagConverter implements FlagConverter {
    FlagConverter flagConv1;
    FlagConverter flagConv2;
    
    
    public EitherFlagConverter(FlagConverter conv1, FlagConverter conv2)
    {
    	flagConv1 = conv1;
    	flagConv2 = conv2;
    }
 
	/**
	 * @param value
 	 * @throws FlagConversionException if both conversions fail
	 * @return the database flag value
	 */
	public int flagFromString(String value) throws FlagConversionException
	{
		// The second converter is tried only when the first throws FlagConversionException; other
		// exceptions pass through unchanged.
		try
		{
			return(flagConv1.flagFromString(value));
		}
		catch(FlagConversionException fce)
		{
			try
			{
				return(flagConv2.flagFromString(value));
			}
			catch(FlagConversionException fce2)
			{
				// The thrown message carries both failure messages, first converter first.
				throw new FlagConversionException("Flag conversion error: attempt 1 -> " + fce.getMessage()
				  + ", attempt 2 -> " + fce2.getMessage());
			}	
		}
	}
}
