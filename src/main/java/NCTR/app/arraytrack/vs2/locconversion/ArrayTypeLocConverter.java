/*
 * Defines the conversion contract that each array-type converter in this package fills in, plus a
 * reflection factory that picks a converter by name. Callers build a converter, pass its layout
 * numbers through the setParameters overload it uses, and then turn coordinates into a row/column
 * pair with getRowCol.
 */
package NCTR.app.arraytrack.vs2.locconversion;

/**
 * Base class for classes that convert sub-array coordinates to row/col indices.
 */

public abstract class ArrayTypeLocConverter {

	public abstract int[] getRowCol(String s) throws CoordsConversionException;

	/**
	 * These overloads do nothing here, so a caller can pass any layout form; a subclass overrides
	 * only the one it needs.
	 */
	public void setParameters(int width) {

	}

	public void setParameters(int rpb, int cpb) {

	}

	public void setParameters(int cb, int rpb, int cpb) {

	}

	public String[] getMfrCoordsLabels() {
		return null; // refer to columns by number
	}

	public String[] getDataCoordsLabels() {
		return null; // refer to columns by number
	}

	/**
	 * Throws an unchecked IllegalArgumentException, not CoordsConversionException, so subclasses
	 * that read several columns override this.
	 */
	public void getRowCol(String coords[], int[] row_col) throws CoordsConversionException {
		throw new IllegalArgumentException("Multi-column conversion requested: "
				+ "Converter class needs to override getRowCol(String[] coords, int[] row_col)");
	};

	/**
	 * factory method - instantiate subclass for the array type using reflection
	 */
	public static ArrayTypeLocConverter instanceForArrayType(String array_type_name)
			throws InstantiationException, ClassNotFoundException, IllegalAccessException {
		// Spaces and punctuation are stripped before the suffix is added, so "Phase1 Rat700" loads
		// Phase1Rat700LocConverter; underscores are kept. newInstance needs a public no-argument
		// constructor.
		Class coords_converter_class = Class
				.forName("NCTR.app.arraytrack.vs2.locconversion."
						+ removeIllegalChars(array_type_name) + "LocConverter");
		return (ArrayTypeLocConverter) coords_converter_class.newInstance();
	}

	public static ArrayTypeLocConverter instanceForConverter(String converter_name)
			throws InstantiationException, ClassNotFoundException, IllegalAccessException {
		System.out.println("looking for NCTR.app.arraytrack.vs2.locconversion." + converter_name
				+ "!!!");
		Class coords_converter_class = Class
				.forName("NCTR.app.arraytrack.vs2.locconversion." + converter_name);
		return (ArrayTypeLocConverter) coords_converter_class.newInstance();
	}

	protected static String removeIllegalChars(String array_type_name) {

		return array_type_name.replaceAll("[- +=:;.,`~!@#$%^&*(){}\"<>?/]", "");
	}

}
