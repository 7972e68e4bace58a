package NCTR.compchem.calculateStructureParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Structure parameters of a molecule for the substructure search, read from an MDL molfile: the
 * atom list, the two atoms and the type of every bond, the atom and bond counts, and a topological
 * index (the ring count, bonds - atoms + connected parts), which never exceeds that of a
 * structure containing the molecule. These are the NATOM, NBOND, ATOMLIST, BOND1_ATOM,
 * BOND2_ATOM, BOND_TYPE and TOPOINDEX values of a compound table; lists are comma separated and
 * atoms numbered from 1 in molfile order.
 */
public class substructureparameters {

	/**
	 * Prints the parameters tab separated (natom, nbond, atomlist, bond1_atom, bond2_atom,
	 * bond_type, topoindex) on the line the fingerprint tool is writing, and returns them in the
	 * order of getParameters.
	 */
	public static Object[] getMolStructure(String molfile) throws IOException {
		Object[] p = getParameters(molfile);
		String line = p[5] + "\t" + p[4] + "\t" + p[0] + "\t" + p[1] + "\t" + p[2] + "\t" + p[3] + "\t" + p[6];
		System.out.print(line);
		tkbupdateFingerprintInDatabase.writeToBufFile(line);
		return p;
	}

	/**
	 * Returns Strings: [0] atom list, [1] first atoms of the bonds, [2] second atoms, [3] bond
	 * types, [4] bond count, [5] atom count, [6] topological index.
	 */
	public static Object[] getParameters(String molfile) throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(molfile));
		for (int i = 0; i < 3; i++)
			in.readLine();
		String counts = in.readLine();
		if (counts == null || counts.length() < 6)
			throw new IOException("No counts line in the molfile.");
		int natom = Integer.parseInt(counts.substring(0, 3).trim());
		int nbond = Integer.parseInt(counts.substring(3, 6).trim());
		StringBuilder atoms = new StringBuilder();
		for (int i = 0; i < natom; i++) {
			String l = in.readLine();
			if (i > 0)
				atoms.append(',');
			atoms.append(l.substring(31, Math.min(34, l.length())).trim());
		}
		StringBuilder b1 = new StringBuilder(), b2 = new StringBuilder(), bt = new StringBuilder();
		int[] part = new int[natom + 1];
		for (int i = 1; i <= natom; i++)
			part[i] = i;
		int parts = natom;
		for (int i = 0; i < nbond; i++) {
			String l = in.readLine();
			int a1 = Integer.parseInt(l.substring(0, 3).trim());
			int a2 = Integer.parseInt(l.substring(3, 6).trim());
			int type = Integer.parseInt(l.substring(6, 9).trim());
			if (i > 0) {
				b1.append(',');
				b2.append(',');
				bt.append(',');
			}
			b1.append(a1);
			b2.append(a2);
			bt.append(type);
			int r1 = root(part, a1), r2 = root(part, a2);
			if (r1 != r2) {
				part[r1] = r2;
				parts--;
			}
		}
		int topoindex = nbond - natom + parts;
		return new Object[] { atoms.toString(), b1.toString(), b2.toString(), bt.toString(), String.valueOf(nbond),
				String.valueOf(natom), String.valueOf(topoindex) };
	}

	private static int root(int[] part, int a) {
		while (part[a] != a)
			a = part[a];
		return a;
	}
}
