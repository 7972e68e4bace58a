package NCTR.app.arraytrack.vs2.importing;

class AgilentFlagConverter implements FlagConverter {
	AgilentFlagConverter() {}

	/**
	 * Order matters because suffix tests follow exact matches. For example, "SL" ends with L and
	 * gives -30 before the S test is reached. Null or empty input gives 0, and any unmatched value
	 * throws.
	 */
	@Override public int flagFromString(String str) throws FlagConversionException {
		if (str == null || str.length() == 0)
			return 0;

		if (str.equals("P")) // P == Present
			return 0;
		
		if (str.equals("A") || str.endsWith("L")) // A == Absent
			return -30; // 30 (bad) points for ABSENT
		
		if (str.equals("M"))
			return -15; // 15 (caution) points for MARGINAL
		
		if (str.equals("F"))
			return -60;// 60 (failed) points for FLAGGED
		
		if (str.equals("G"))
			return 0;// 0 points for GOOD

		if (str.endsWith("S"))
			return -10;// 10 (doubt) points for SATURATED
		
		if (str.endsWith("I"))
			return -40; // 40 (bad) points for INEQUIVALENT
		
		if (str.equals("C"))
			return -200;  // nail the coffin
		
		throw new FlagConversionException("Unexpected Agilent flag: " + str);
	}
}
