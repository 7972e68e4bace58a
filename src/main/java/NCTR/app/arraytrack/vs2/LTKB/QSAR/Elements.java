/*
 * Converts between element symbols and atomic numbers through one array whose index is the atomic
 * number.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

/**
 * Element symbols and their ids, the id being the atomic number (H = 1).
 */
public class Elements {
	/**
	 * Slot 0 is null so that each symbol's index equals its atomic number.
	 */
	private static final String[] SYMBOLS = { null,
		"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
		"K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr",
		"Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe",
		"Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu",
		"Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn",
		"Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr",
		"Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og" };

	/**
	 * Returns -1 for a symbol that is no element.
	 */
	public static int symbolToId(String symbol) {
		// Starts at 1 to skip the null slot. The scan is linear and case-sensitive, so "cl" or
		// null gives -1.
		for (int i = 1; i < SYMBOLS.length; i++) {
			if (SYMBOLS[i].equals(symbol))
				return i;
		}
		return -1;
	}

	public static String idToSymbol(int id) {
		// Ids below 1 or past the last symbol give an empty string rather than an exception.
		if (id < 1 || id >= SYMBOLS.length)
			return "";
		return SYMBOLS[id];
	}
}
