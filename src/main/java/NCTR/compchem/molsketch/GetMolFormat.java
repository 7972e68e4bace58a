package NCTR.compchem.molsketch;

import java.io.StringWriter;

import org.openscience.cdk.Bond;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.io.MDLWriter;
import org.openscience.cdk.smiles.SmilesParser;

import NCTR.compchem.calculateStructureParameters.substructureparameters;

/**
 * The substructure search description of a query SMILES, made the way the fingerprint tool
 * (tkbupdateFingerprintInDatabase) makes it for the stored compounds: aromatic bonds get type 4,
 * the molecule is written as an MDL molfile and its parameters are read from that.
 */
public class GetMolFormat {

	/**
	 * Returns the Strings of substructureparameters.getParameters: [0] atom list, [1] and [2] the
	 * atoms of the bonds, [3] bond types, [4] bond count, [5] atom count, [6] topological index.
	 */
	public static Object[] getMolStructure(String smiles) {
		try {
			Molecule m = new SmilesParser().parseSmiles(smiles);
			Bond[] bonds = m.getBonds();
			for (int i = 0; i < bonds.length; i++) {
				if (bonds[i].getFlag(4)) {
					bonds[i].setOrder(4.0);
				}
			}
			StringWriter sw = new StringWriter();
			MDLWriter mdlWriter = new MDLWriter(sw);
			mdlWriter.writeMolecule(m);
			mdlWriter.close();
			return substructureparameters.getParameters(sw.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the query structure " + smiles + ": " + e.getMessage(), e);
		}
	}
}
