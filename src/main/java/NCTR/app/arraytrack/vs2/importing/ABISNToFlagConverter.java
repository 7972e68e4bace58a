/*
 * Maps a signal-to-noise text value to a flag: below 3 gives -30, otherwise 0; non-numeric text
 * raises FlagConversionException.
 */
package NCTR.app.arraytrack.vs2.importing;

/**
 * For converting ABISN signal-to-noise values into MicroArray flags.
 */
class ABISNToFlagConverter implements FlagConverter {
	ABISNToFlagConverter() {}

	@Override public int flagFromString(String str) throws FlagConversionException {
		try {
			float snr = Float.parseFloat(str);
			return snr < 3.0f ? -30 : 0;
		} catch (NumberFormatException nfe) {
			throw new FlagConversionException(nfe.getMessage());
		}
	}
}
