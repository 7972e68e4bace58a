package NCTR.app.arraytrack.vs2.importing;

/** 
 * Treats every flag value as neutral, giving it a score of 0.
 */
class AllZeroFlagConverter implements FlagConverter {
	AllZeroFlagConverter() {}

	/**
	 * Never throws, and the input is never read, so null is accepted.
	 */
	@Override public int flagFromString(String str) throws FlagConversionException {
		return 0; // Ignore whatever is passed in.
	}
}
