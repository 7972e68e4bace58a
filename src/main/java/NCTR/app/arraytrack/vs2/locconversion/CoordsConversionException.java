package NCTR.app.arraytrack.vs2.locconversion;

/**
 * Exception generated in coordinate conversion - captures the coordinates and provides descriptive error message
 */

public class CoordsConversionException extends Exception {
	String coordsString;
	/**
	 * Every constructor sets message except the one taking only the array, which leaves it null.
	 */
	String message;

	public CoordsConversionException(String[] coords, String msg) {
		this(coords);
		message = msg;
	}

	/**
	 * Formats coordinates as "1","2","3"; a null element is written as null inside the quotes.
	 */
	public CoordsConversionException(String[] coords) {
		StringBuilder buf = new StringBuilder();
		for (int ix = 0; ix < coords.length; ix++) {
			if (ix != 0) {
				buf.append(',');
			}
			buf.append('\"');
			buf.append(coords[ix]);
			buf.append('\"');
		}
		coordsString = buf.toString();
	}

	public CoordsConversionException(String coords_string, String msg) {
		coordsString = coords_string;
		message = msg;
	}

	/** returns the offending coordinates as a string. Individual coordinates are enclosed in quotes and separated by comma. */
	public String getCoords() {
		return coordsString;
	}

	/** gets error message */
	public String getMessage() {
		// Returns this class's own field rather than anything held by Throwable.
		return message;
	}

}
