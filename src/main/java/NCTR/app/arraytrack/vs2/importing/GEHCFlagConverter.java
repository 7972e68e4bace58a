package NCTR.app.arraytrack.vs2.importing;

/**
 * GE Healthcare CodeLink flag converter. Indeterminate flags starting with I
 * do not throw FlagConversionExceptions; they are converted to -40 ("I") or -41 (other I flags).
 *
 */
class GEHCFlagConverter implements FlagConverter {

	@Override
	public int flagFromString(String flag) throws FlagConversionException {
		// Null and empty flags count as good (0). These tests must come before the charAt(0)
		// checks below, which would throw on an empty string.
		if (flag == null || flag.equalsIgnoreCase("G") || flag.length() == 0)
			return 0;
		else if (flag.equalsIgnoreCase("L"))
			return -30;
		else if (flag.equalsIgnoreCase("S"))
			return -10;
		else if (flag.equalsIgnoreCase("M"))
			return -15;
		else if (flag.charAt(0) == 'C' || flag.charAt(0) == 'c') { // flag is Cs, C, Cl, or CL
			if (flag.equalsIgnoreCase("CL"))
				return -21;
			else if (flag.equalsIgnoreCase("CS"))
				return -22;
			// Any other flag starting with C, such as "Cx", falls back to -20.
			return -20;
		} else if (Character.toUpperCase(flag.charAt(0)) == 'I') { // flag is I or another I flag
			if (flag.equalsIgnoreCase("I"))
				return -40; // Should we do something other than ignore
							// indeterminate flags?
			return -41; // Should we do something other than ignore indeterminate
						// flags?
		} else if (flag.equalsIgnoreCase("U"))
			return -50;
	
		// Unknown flags such as "X" fail the conversion instead of defaulting to 0.
		throw new FlagConversionException("Unexpected GEHC flag: " + flag);
	}
}
